// Stand-in for the platform's data view service com.cyteto.v20.datastore.views.DataViewServiceImpl
// (the platform is not available here). The stand-in host runs no data views, so the service is
// never globally active.
package com.cyteto.v20.datastore.views;

public class DataViewServiceImpl {

   /** Set while documents are moved out of the data view storage into their own tables. */
   public static boolean MIGRATION = false;

   private static boolean active = false;

   /** Whether the data views (virtual documents built from others) are active for all clients. */
   public static boolean isGloballyActive() {
      return active;
   }

   /** Switches the data views off for all clients (they stay off until the next start). */
   public static void deactivateGlobally( com.cyteto.v20.application.Application application ) {
      active = false;
   }

}
