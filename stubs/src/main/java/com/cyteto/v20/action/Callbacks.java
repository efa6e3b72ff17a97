// Stand-in for the platform's com.cyteto.v20.action.Callbacks (the platform action layer is not available
// here): binds a callback to an action event of a view. Holds only the members the project calls.
package com.cyteto.v20.action;

import com.cyteto.v20.gui.View;

import java.util.concurrent.atomic.AtomicLong;

public class Callbacks {

   private static final AtomicLong ids = new AtomicLong();

   /**
    * Keeps the callback on the view and returns the action event that runs it (see run).
    */
   public static String format( View view, Callback callback ) {
      String id = "Callback_" + ids.incrementAndGet();
      view.putData( id, callback );
      return "actionEvent:" + id;
   }

   /**
    * Runs the callback the action event was formatted for; false if the view holds none.
    */
   public static boolean run( View view, String actionEvent ) {
      String id = actionEvent.startsWith( "actionEvent:" ) ? actionEvent.substring( 12 ) : actionEvent;
      Object callback = view.getData( id );
      if( !( callback instanceof Callback ) ) {
         return false;
      }
      ( (Callback) callback ).callback();
      return true;
   }

}
