// Stand-in for com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.protocol.Reply;

/**
 * The team calendar view over a backend: it is told of the entries changed through it and then
 * has the backend pick up the changes.
 */
public class TeamCalendar extends View {

   private final TeamCalendarBackend backend;

   public TeamCalendar( TeamCalendarBackend backend ) {
      this.backend = backend;
      backend.setTeamCalendar( this );
   }

   public void beforeUpdateChanges() {
      backend.beforeUpdateChanges();
   }

   public void entryChanged( Document oldEntry, Document entry, Reply reply ) {
      backend.updateChanges();
   }

   public void entrySaved( Document oldEntry, Document entry, Reply reply ) {
      backend.updateChanges();
   }

   public void entryDeleted( Document entry, Reply reply ) {
      backend.updateChanges();
   }

   /** Loads all entries again. */
   public void reloadAll( Reply reply ) {
      backend.reload();
   }

}
