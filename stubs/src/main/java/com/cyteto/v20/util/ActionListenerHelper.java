// Stand-in for the platform's com.cyteto.v20.util.ActionListenerHelper (the platform GUI is not available
// here): hands the actions of a view to methods of a target object by name. The command "OkFind" runs the
// target's okFind( ActionEvent, &lt;source&gt; ) (first letter lower case) with the event's source (the view),
// "Open_3" its open( ActionEvent, &lt;source&gt;, "3" ) when it has no two-parameter method of the whole command;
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
      return invoke( event, name, null ) || name.indexOf( '_' ) > 0
         && invoke( event, name.substring( 0, name.indexOf( '_' ) ), name.substring( name.indexOf( '_' ) + 1 ) );
   }

   /**
    * Runs the target's method of that name with the event and its source, and the parameter when
    * one is given; false if it has none.
    */
   private boolean invoke( ActionEvent event, String name, String parameter ) throws Exception {
      Object source = event.getSource();
      int count = parameter == null ? 2 : 3;
      for( Method method : target.getClass().getMethods() ) {
         Class<?>[] types = method.getParameterTypes();
         if( method.getName().equals( name ) && types.length == count && types[0] == ActionEvent.class
            && ( source == null || types[1].isInstance( source ) ) && ( parameter == null || types[2] == String.class ) ) {
            try {
               if( parameter == null ) {
                  method.invoke( target, event, source );
               } else {
                  method.invoke( target, event, source, parameter );
               }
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
