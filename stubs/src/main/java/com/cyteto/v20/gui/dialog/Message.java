// Stand-in for the platform GUI's com.cyteto.v20.gui.dialog.Message (the renderer is not rebuilt here): a
// message a view shows the user (severity, text, how long). Holds only the members the project calls.
package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

public class Message {

   private final Severity severity;
   private final String text;
   private final DisplayDuration duration;

   public Message( Severity severity, String text, DisplayDuration duration ) {
      this.severity = severity;
      this.text = text;
      this.duration = duration;
   }

   public Message( Severity severity, String text ) {
      this( severity, text, null );
   }

   public Message( Severity severity, LocalizedString text, DisplayDuration duration ) {
      this( severity, String.valueOf( text ), duration );
   }

   public Message( Severity severity, LocalizedString text ) {
      this( severity, text, null );
   }

   /** Shows the message on the view (nothing if there is no view). */
   public static void show( View view, Message message ) {
      if( view != null ) {
         view.show( message );
      }
   }

   public Severity getSeverity() {
      return severity;
   }

   public String getText() {
      return text;
   }

   public DisplayDuration getDuration() {
      return duration;
   }

   public String toString() {
      return severity + ": " + text;
   }

}
