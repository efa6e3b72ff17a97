// Stand-in for the platform's named queries com.cyteto.v20.datastore.QueryManager (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * The queries stored under a name: each is a "StoredQuery" document in the application's default
 * datastore with the fields "Name" and "DocumentType" (the query finds the documents of that type).
 */
public class QueryManager {

   private final Application application;

   public QueryManager( Application application ) {
      this.application = application;
   }

   /**
    * A new query stored under that name, or null where none is.
    */
   public Query getQuery( String clientId, String name ) {
      Query find = Query.create( false, "StoredQuery" );
      find.setAccessControl( false );
      find.add( Query.exp( "Name", "=", new Value( name ) ) );
      CollectionDocument stored = application.performQuery( find );
      if( stored.getDocumentCount() == 0 ) {
         return null;
      }
      return Query.create( false, stored.getDocument( 0 ).stringValue( "DocumentType" ) );
   }

   /**
    * The documents the query stored under that name finds, or null where none is stored.
    */
   public CollectionDocument getQueryResult( Application application, String name, boolean useAccessControl, Document context ) {
      Query query = getQuery( application.getClientId(), name );
      if( query == null ) {
         return null;
      }
      query.setAccessControl( useAccessControl );
      return application.performQuery( query );
   }

}
