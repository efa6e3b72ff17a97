// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.Gui5Application (the renderer is not rebuilt
// here): an application shown through the web GUI, with the reply being built, the views not yet
// committed and the views it shows. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

public interface Gui5Application {

   <T> T getComponentOfType( Class<T> type );

   Document load( DocumentLink link ) throws DataNotFoundException;

   Document getDocument( DocumentLink link ) throws AccessException, DataNotFoundException;

   /** The reply to the web GUI request being handled. */
   Reply getCurrentTransaction();

   CommitBuffer getCommitBuffer();

   /** Shows the message to the user as a bubble; clicking it runs the action. */
   void bubble( com.cyteto.v20.ajax.Severity severity, com.cyteto.v20.locale.LocalizeableObject message,
      com.cyteto.v20.gui.gui5.action.ActionString action );

   com.cyteto.v20.access.AccessManager getAccessManager();

   /** A view showing only the message. */
   Gui5EnabledView createMessageView( com.cyteto.v20.locale.LocalizeableObject message );

   /** The view of that reference (created if create and it is not open); null if none. */
   Gui5EnabledView getView( Gui5Ref ref, boolean create );

   void show( Gui5EnabledView view );

   /** Sends the options of the view's drop-down field again. */
   void reloadDropdowns( Gui5EnabledView view, String field );

   void updateDropdown( Gui5EnabledView view, String field );

   /** The team calendar view of that id. */
   com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar getTeamCalendar( String id );

}
