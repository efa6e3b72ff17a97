// Stand-in for the platform's data view service com.cyteto.v20.datastore.views.DataViewServiceImpl
// (the platform is not available here). The stand-in host runs no data views, so the service is
// never globally active.
package com.cyteto.v20.datastore.views;

public class DataViewServiceImpl {

   /** Whether the data views (virtual documents built from others) are active for all clients. */
   public static boolean isGloballyActive() {
      return false;
   }

}
