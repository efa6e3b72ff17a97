// Stand-in for the platform's query manager component com.cyteto.v20.datastore.idql.IdqlQueryManager (the
// platform's stored queries are not available here): a plain stand-in that lets the project's code run.
package com.cyteto.v20.datastore.idql;

public class IdqlQueryManager {

   /**
    * The application's query manager component, else a manager without stored queries.
    */
   public static IdqlQueryManager getInstance( com.cyteto.v20.application.Application application ) {
      IdqlQueryManager manager = application.getComponentOfType( IdqlQueryManager.class );
      return manager != null ? manager : new IdqlQueryManager();
   }

   /**
    * The stored query of the name; null when there is none (no queries are stored here).
    */
   public com.cyteto.v20.datastore.DocumentFinder get( String name ) throws com.cyteto.v20.parser.query.ParseException {
      return null;
   }

}
