// Stand-in for the platform's query callback com.cyteto.v20.datastore.QueryIterator (the platform
// is not available here).
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * Receives the documents a query finds, one by one.
 */
public interface QueryIterator {

   /**
    * @return false to stop the query
    */
   public boolean iterate( Document document, boolean useAccessControl );

}
