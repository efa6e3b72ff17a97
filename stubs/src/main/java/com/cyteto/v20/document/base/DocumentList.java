// Stand-in for the platform's document list (not in this repository): the documents a report is made of.
package com.cyteto.v20.document.base;

import com.cyteto.v20.document.CollectionDocument;

public class DocumentList {

   private final CollectionDocument documents;

   public DocumentList( CollectionDocument documents ) {
      this.documents = documents;
   }

   public CollectionDocument getDocuments() {
      return documents;
   }
}
