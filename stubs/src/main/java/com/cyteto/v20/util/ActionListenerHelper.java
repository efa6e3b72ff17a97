// Stand-in for the platform's com.cyteto.v20.util.ActionListenerHelper (the platform GUI is not available
// here): hands the actions of a view to methods of a target object by name. The command "OkFind" runs the
// target's okFind( ActionEvent, &lt;source&gt; ) (first letter lower case) with the event's source (the view);
// a command the target has no method for is left alone. Holds only the members the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.application.ExtendedActionListener;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActionListenerHelper implements ExtendedActionListener {

   private final Object target;

   public ActionListenerHelper( Object target ) {
      this.target = target;
   }

   public void actionPerformed( ActionEvent event ) throws Exception {
      handle( event );
   }

   /**
    * Runs the target's method of the event's command; false if it has none.
    */
   public boolean handle( ActionEvent event ) throws Exception {
      String command = event.getActionCommand();
      if( command == null || command.isEmpty() ) {
         return false;
      }
      String name = Character.toLowerCase( command.charAt( 0 ) ) + command.substring( 1 );
      Object source = event.getSource();
      for( Method method : target.getClass().getMethods() ) {
         Class<?>[] types = method.getParameterTypes();
         if( method.getName().equals( name ) && types.length == 2 && types[0] == ActionEvent.class
            && ( source == null || types[1].isInstance( source ) ) ) {
            try {
               method.invoke( target, event, source );
            } catch( InvocationTargetException e ) {
               Throwable cause = e.getCause();
               throw cause instanceof Exception ? (Exception) cause : new RuntimeException( cause );
            }
            return true;
         }
      }
      return false;
   }

}
