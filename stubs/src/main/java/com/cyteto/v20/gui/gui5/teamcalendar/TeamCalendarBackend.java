// Stand-in for com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendarBackend of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.List;

/**
 * What the team calendar view reads and changes: its settings (users, view mode, interval, entry
 * types, view configuration), the entries and holidays of a period, and the edits of entries.
 */
public interface TeamCalendarBackend {

   public DocumentLink getMainUser();

   public ValueList getUsers();

   public void setUsers( ValueList users );

   public DocumentLink getViewConfig();

   public boolean getRowsAreDays();

   public void setRowsAreDays( Boolean rowsAreDays );

   public void setViewConfig( DocumentLink viewConfig );

   public void setUser( DocumentLink user );

   public String getViewMode();

   public void setViewMode( Value viewMode );

   public ValueList getViewModes();

   public String getInterval();

   public void setInterval( String interval );

   public String getPeriod();

   public ValueList getEntryTypes();

   public void setEntryTypes( ValueList types );

   public boolean getFromNow();

   public boolean getCompactView();

   public DateTime getStart();

   /** Called before the calendar's own changes are saved. */
   public void beforeUpdateChanges();

   /** Called after changes: reloads what others changed. */
   public void updateChanges();

   /** The entries (documents) of the employees from start to end. */
   public ValueList getEntries( ValueList employees, DateTime start, DateTime end );

   public List<Holiday> getHoliday( DateTime start, DateTime end );

   public Gui5EnabledView createEditView( String entryRef );

   public Gui5EnabledView createCreateView( Date start, Date end, ValueList user );

   public void move( DocumentLink entryLink, DateTime target, ValueList newUsers, Reply reply );

   public void resize( DocumentLink entryLink, int size, boolean changeEnd, ValueList newUsers, Reply reply );

   public void setTeamCalendar( TeamCalendar teamCalendar );

   public String getCollectionNameViewConfigs();

   public String getViewConfigTemplate();

   public String getTypeTemplate();

   public void createViewConfig( String viewMode, String interval, boolean rowsAreDays, ValueList types,
                                 ValueList employees, DocumentLink user );

   public void reload();

}
