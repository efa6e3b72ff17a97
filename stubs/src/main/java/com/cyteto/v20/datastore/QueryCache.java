// Stand-in for the platform's cache of named queries com.cyteto.v20.datastore.QueryCache (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the result of each named query of an application. The stand-in knows the queries that
 * list all documents of a type, named by the plural of the type (e.g. "ModuleVersions").
 */
public class QueryCache {

   private final Application application;
   private final Map<String, CollectionDocument> results = new HashMap<String, CollectionDocument>();

   public QueryCache( Application application ) {
      this.application = application;
   }

   /**
    * The result of the named query, run again when asked to refresh or not yet run; empty for a
    * name that names no document type.
    */
   public synchronized CollectionDocument get( String name, boolean refresh, Document context ) {
      CollectionDocument result = results.get( name );
      if( result == null || refresh ) {
         if( !name.endsWith( "s" ) || application.getTemplate( name.substring( 0, name.length() - 1 ) ) == null ) {
            return new CollectionDocument( application );
         }
         result = application.performQuery( Query.create( true, name.substring( 0, name.length() - 1 ) ) );
         results.put( name, result );
      }
      return result;
   }

}
