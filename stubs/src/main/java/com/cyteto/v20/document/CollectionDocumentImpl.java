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

   /** The documents of the links in the list. */
   public CollectionDocumentImpl( Application application, String name, ValueList links ) {
      super( application, name );
      for( Value link : links ) {
         addDocumentLink( link.documentLinkValue() );
      }
   }

}
