// Stand-in for the platform's query callback com.cyteto.v20.datastore.QueryIterator (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * Receives the documents a query finds one by one (Datastore.query( Query, QueryIterator )).
 */
public interface QueryIterator {

   /**
    * Handles one found document; false stops the iteration.
    */
   public boolean iterate( Document document, boolean useAccessControl );

}
