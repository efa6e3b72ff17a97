// Stand-in for the platform's datastore factory com.cyteto.v20.datastore.DatastoreFactory (the
// platform is not available here): opens a further datastore by the settings of one.
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;

public class DatastoreFactory implements ServerComponent {

   private int opened;

   /**
    * A new datastore over the database of the settings (a store of its own name, e.g. for a
    * consolidation that reads beside the default store).
    */
   public synchronized Datastore createDatastore( DatastoreConfig config, Application application ) throws DatastoreException {
      if( config.getUrl() == null ) {
         throw new DatastoreException( "No database in the datastore settings" );
      }
      return new SQLDatastore( application, "Secondary" + ( ++opened ), config.getUrl() );
   }

   public void reload() {
   }
}
