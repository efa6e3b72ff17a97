// Stand-in for the platform's "no such document" failure
// com.cyteto.v20.datastore.DataNotFoundException (the platform is not available here).
package com.cyteto.v20.datastore;

public class DataNotFoundException extends DatastoreException {

   public DataNotFoundException( String message ) {
      super( message );
   }

}
