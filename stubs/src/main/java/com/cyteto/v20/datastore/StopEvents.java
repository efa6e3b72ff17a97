// Stand-in for the platform's pause of datastore events com.cyteto.v20.datastore.StopEvents (the
// platform is not available here).
package com.cyteto.v20.datastore;

/**
 * Handed out by Datastore.stopEvents: the datastore's actions are off until restart.
 */
public class StopEvents {

   private final Datastore datastore;
   private final boolean wasActive;

   public StopEvents( Datastore datastore ) {
      this.datastore = datastore;
      this.wasActive = datastore.actionsActivated();
      datastore.activateActions( false );
   }

   /**
    * Turns the actions on again if they were on before.
    */
   public void restart() {
      datastore.activateActions( wasActive );
   }

}
