// Stand-in for the platform's com.cyteto.v20.action.listener.DefaultTemplateActionListener (the platform
// action layer is not available here): the base of the listeners of a document template. The host raises
// an event on a document (command "AfterCreate", "ValidityChecking", "BeforeUpdate", "OnChange_<Field>"
// ...); actionPerformed runs the listener's method of that name (first letter lower case) that takes the
// event and the document. Holds only the members the project calls.
package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultTemplateActionListener implements ExtendedActionListener {

   /**
    * Runs the method named by the event's command with the event and its source (a document, or what
    * the host handed in) and returns its result; null if the listener has no such method.
    */
   static Object dispatch( Object listener, ActionEvent event ) throws Exception {
      String command = event.getActionCommand();
      if( command == null || command.isEmpty() ) {
         return null;
      }
      String name = Character.toLowerCase( command.charAt( 0 ) ) + command.substring( 1 );
      Object source = event.getSource();
      for( Method method : listener.getClass().getMethods() ) {
         Class<?>[] types = method.getParameterTypes();
         if( method.getName().equals( name ) && types.length == 2 && types[0] == ActionEvent.class
            && ( source == null || types[1].isInstance( source ) ) ) {
            try {
               return method.invoke( listener, event, source );
            } catch( InvocationTargetException e ) {
               Throwable cause = e.getCause();
               throw cause instanceof Exception ? (Exception) cause : new RuntimeException( cause );
            }
         }
      }
      return null;
   }

   public void actionPerformed( ActionEvent event ) throws Exception {
      dispatch( this, event );
   }

   /**
    * Checks the document before it is saved; the base adds no rule of its own.
    */
   public boolean validityChecking( ActionEvent event, Document document ) {
      return true;
   }

   /** Raised when a new document of the template is made ("AfterCreate"); nothing by default. */
   public void afterCreate( ActionEvent event, Document document ) throws Exception {
   }

   /** Raised before a new document is stored ("BeforeInsert"); nothing by default. */
   public void beforeInsert( ActionEvent event, Document document ) throws Exception {
   }

   /** Raised after a new document is stored ("AfterInsert"); nothing by default. */
   public void afterInsert( ActionEvent event, Document document ) throws Exception {
   }

   /** Raised before a stored document is saved again ("BeforeUpdate"); nothing by default. */
   public void beforeUpdate( ActionEvent event, Document document ) throws Exception {
   }

   /** Raised after a stored document is saved again ("AfterUpdate"); nothing by default. */
   public void afterUpdate( ActionEvent event, Document document ) throws Exception {
   }

   /** Runs after the document is deleted; the base does nothing. */
   public void afterDelete( ActionEvent event, Document document ) throws Exception {
   }

}
