// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.Gui5Application (the renderer is not rebuilt
// here): the application of a user of the web GUI (a WebBasedApplication), with the reply being built,
// the views not yet committed and the views it shows. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

public abstract class Gui5Application extends WebBasedApplication {

   /** The settings of the application's user. */
   public com.cyteto.v20.userpref.UserPreferences getUserPreferences() {
      return com.cyteto.v20.userpref.UserPreferences.getInstance( this );
   }

   /** The reply to the web GUI request being handled. */
   public abstract Reply getCurrentTransaction();

   public abstract CommitBuffer getCommitBuffer();

   /** Shows the message to the user as a bubble; clicking it runs the action. */
   public abstract void bubble( com.cyteto.v20.ajax.Severity severity, com.cyteto.v20.locale.LocalizeableObject message,
      com.cyteto.v20.gui.gui5.action.ActionString action );

   /** A view showing only the message. */
   public abstract Gui5EnabledView createMessageView( com.cyteto.v20.locale.LocalizeableObject message );

   /** The view of that reference (created if create and it is not open); null if none. */
   public abstract Gui5EnabledView getView( Gui5Ref ref, boolean create );

   public abstract void show( Gui5EnabledView view );

   /** Shows the documents as a list in the reply (the web GUI renders it; nothing is rendered here). */
   public void showListDocument( Reply reply, com.cyteto.v20.document.CollectionDocument list, Gui5Ref parent ) {
   }

   /** Sends the options of the view's drop-down field again. */
   public abstract void reloadDropdowns( Gui5EnabledView view, String field );

   public abstract void updateDropdown( Gui5EnabledView view, String field );

   /** A view showing the message (with the fault that caused it). */
   public abstract Gui5EnabledView createMessageView( Exception exception, String message );

   public abstract Gui5EnabledView createMessageView( com.cyteto.v20.locale.LocalizedString message );

   /** The team calendar view of that id. */
   public abstract com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar getTeamCalendar( String id );

}
