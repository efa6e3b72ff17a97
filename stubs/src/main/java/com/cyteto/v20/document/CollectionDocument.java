// Stand-in for the platform's list of documents com.cyteto.v20.document.CollectionDocument (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of documents, as a query returns them.
 */
public class CollectionDocument extends Document {

   private final List documents = new ArrayList();

   public CollectionDocument( Application application ) {
      super( application );
   }

   public int getDocumentCount() {
      return documents.size();
   }

   public Document getDocument( int index ) {
      return (Document) documents.get( index );
   }

   public void addDocument( Document document ) {
      documents.add( document );
   }

}
