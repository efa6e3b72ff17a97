// Stand-in for the platform's change times com.cyteto.v20.application.timestamp.Timestamps (the platform
// is not available here).
package com.cyteto.v20.application.timestamp;

import com.cyteto.v20.datastore.event.DatastoreEventManager;

public class Timestamps {

   /**
    * When a document of the type in the named datastore was last stored, changed or deleted (0: not
    * since the start).
    */
   public static long getDatastoreTimestamp( String datastoreName, String type ) {
      return DatastoreEventManager.getInstance().getLastChange( datastoreName, type );
   }

}
