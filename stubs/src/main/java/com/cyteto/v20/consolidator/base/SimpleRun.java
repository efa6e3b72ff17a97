// Stand-in for the platform's consolidator (not in this repository): a run over all documents of
// one type in a datastore.
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.datastore.Datastore;

import java.util.HashSet;
import java.util.Set;

public class SimpleRun implements Run {

   private final Datastore datastore;
   private final String documentType;
   /** The document order the platform runs in (kept as given). */
   private final Object order;
   private final Set<Object> loadedFields = new HashSet<>();

   public SimpleRun( Datastore datastore, String documentType, Object order ) {
      this.datastore = datastore;
      this.documentType = documentType;
      this.order = order;
   }

   public Datastore getDatastore() {
      return datastore;
   }

   /** The order its documents run in (a Comparator of documents sorts them). */
   public Object getOrder() {
      return order;
   }

   public String getDocumentType() {
      return documentType;
   }

   public void setLoadedFields( Set fields ) {
      loadedFields.clear();
      if( fields != null ) {
         loadedFields.addAll( fields );
      }
   }
}
