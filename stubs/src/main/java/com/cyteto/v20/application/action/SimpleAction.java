// Stand-in for the platform's com.cyteto.v20.application.action.SimpleAction (host program not in this
// repository). Holds only the members the project calls.
package com.cyteto.v20.application.action;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GeneralAction;

/**
 * Runs a GeneralAction class (creates it, hands it the application and performs it) or a
 * BeanShell script that sees the application as "application".
 */
public class SimpleAction {

   private final Class<?> actionClass;
   private final String script;

   public SimpleAction( Class<?> actionClass ) {
      this.actionClass = actionClass;
      this.script = null;
   }

   public SimpleAction( String script ) {
      this.actionClass = null;
      this.script = script;
   }

   public void perform( Application application ) throws Exception {
      if( actionClass != null ) {
         GeneralAction action = (GeneralAction) actionClass.newInstance();
         action.init( application );
         action.perform( null );
      }
      else {
         bsh.Interpreter interpreter = new bsh.Interpreter();
         interpreter.set( "application", application );
         interpreter.eval( script );
      }
   }

}
