// Stand-in for the platform's com.cyteto.v20.application.GeneralAction (host program not in this
// repository): an action the menu or an action string ("java:class") runs by class name. Holds only
// the members the project calls.
package com.cyteto.v20.application;

/**
 * Created by its class name, handed the application by init, then performed.
 */
public abstract class GeneralAction {

   protected Application application;

   public void init( Application application ) {
      this.application = application;
   }

   public abstract void perform( Object source ) throws Exception;

}
