// Stand-in for the platform's list of documents com.cyteto.v20.document.CollectionDocumentImpl
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public class CollectionDocumentImpl extends CollectionDocument {

   public CollectionDocumentImpl( Application application ) {
      super( application );
   }

   public CollectionDocumentImpl( Application application, boolean unused ) {
      super( application );
   }

   public CollectionDocumentImpl( Application application, String name ) {
      super( application, name );
   }

   public CollectionDocumentImpl( Application application, String name, boolean unused ) {
      super( application, name );
   }

   /** A list of the same name holding the other's documents. */
   public CollectionDocumentImpl( CollectionDocument other ) {
      super( other.getApplication(), other.getType() );
      for( Document document : other ) {
         addDocument( document );
      }
   }

   /** The documents the links of the list name (links to missing documents are left out). */
   public CollectionDocumentImpl( Application application, String name, ValueList links ) {
      super( application, name );
      for( Value link : links ) {
         Document document = link.documentLinkValue() == null ? null : link.documentLinkValue().checkDocument();
         if( document != null ) {
            addDocument( document );
         }
      }
   }

}
