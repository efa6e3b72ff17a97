// Stand-in for the platform's query callback com.cyteto.v20.datastore.QueryResultIterator (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * A query callback for one application and query; subclasses handle each document in iterateImpl.
 */
public abstract class QueryResultIterator implements QueryIterator {

   protected Application application;

   protected Query query;

   public QueryResultIterator( Application application, Query query ) {
      this.application = application;
      this.query = query;
   }

   /**
    * A callback for the application, with or without access control (not checked in this stand-in).
    */
   public QueryResultIterator( Application application, boolean accessControl ) {
      this( application, (Query) null );
   }

   public boolean iterate( Document document, boolean useAccessControl ) {
      return iterateImpl( document );
   }

   /**
    * Handles one found document; false stops the iteration.
    */
   public abstract boolean iterateImpl( Document document );

}
