// Stand-in for the platform's query callback com.cyteto.v20.datastore.Counter (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * Counts the documents a query hands to it (Datastore.query( Query, QueryIterator )).
 */
public class Counter implements QueryIterator {

   private long counter;

   @Override
   public boolean iterate( Document document, boolean useAccessControl ) {
      counter++;
      return true;
   }

   public long getCounter() {
      return counter;
   }

}
