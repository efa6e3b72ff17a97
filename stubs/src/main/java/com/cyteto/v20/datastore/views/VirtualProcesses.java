// Stand-in for the platform's com.cyteto.v20.datastore.views.VirtualProcesses (the platform is not
// available here): the switch telling whether processes are built from their jobs alone instead of
// being stored as Process documents. Holds only the members the project calls.
package com.cyteto.v20.datastore.views;

public class VirtualProcesses {

   private VirtualProcesses() {
   }

   /**
    * Whether processes are virtual; set by the system property "cyteto.virtualProcesses".
    */
   public static boolean active() {
      return Boolean.getBoolean( "cyteto.virtualProcesses" );
   }

}
