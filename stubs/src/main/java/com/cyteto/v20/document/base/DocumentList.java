// Stand-in for the platform's document list (not in this repository): the documents a report is made of.
package com.cyteto.v20.document.base;

import com.cyteto.v20.document.CollectionDocument;

public class DocumentList {

   private final CollectionDocument documents;

   public DocumentList( CollectionDocument documents ) {
      this.documents = documents;
   }

   /** The documents the links of the list name (links to missing documents are left out). */
   public DocumentList( com.cyteto.v20.application.Application application, com.cyteto.v20.document.ValueList links ) {
      this( new CollectionDocument( application ) );
      for( com.cyteto.v20.document.Value link : links ) {
         com.cyteto.v20.document.Document document = link.documentLinkValue() == null ? null : link.documentLinkValue().checkDocument();
         if( document != null ) {
            documents.addDocument( document );
         }
      }
   }

   public CollectionDocument getDocuments() {
      return documents;
   }
}
