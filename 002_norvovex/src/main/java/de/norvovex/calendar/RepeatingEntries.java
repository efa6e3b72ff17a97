/*
 * Builds a form preset with now, the current user and two weekly repeats. On Create it reads the
 * form back and saves Count TimeEntry documents, the i-th with Date and DateEnd moved i intervals
 * forward, then closes the form and refreshes the controller's calendar. INTERVALS and FIELDS are
 * matched by index, so the chosen interval name picks the Calendar field to add to.
 */
package de.norvovex.calendar;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Dialog of the team calendar that enters an appointment (TimeEntry) several times: the first
 * appointment (Name, Date, DateEnd, Users) is repeated Count times in all, each Interval (Day,
 * Week, Month, Year) after the one before; the calendar is refreshed afterwards.
 */
public class RepeatingEntries extends View {

   public static final String[] INTERVALS = { "Day", "Week", "Month", "Year" };

   /**
    * Calendar field for each entry of INTERVALS at the same index, so both arrays must keep the
    * same order and length.
    */
   private static final int[] FIELDS = { Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

   private final TeamCalendarController controller;

   public RepeatingEntries( Projectile projectile, TeamCalendarController controller ) {
      super( projectile.getApplication() );
      this.controller = controller;
      setCaption( application.getCaption( "TeamCalendar", "Repeating appointments" ) );
      Document document = getDocument( true );
      DateTime start = application.now();
      document.setValue( "Name", new Value( Value.TYPE_STRING ) );
      document.setValue( "Date", new Value( start ) );
      // Both ends start at the same moment, so if left unchanged they give appointments of no
      // length.
      document.setValue( "DateEnd", new Value( start ) );
      ValueList users = new ValueList();
      users.add( new Value( projectile.getUser().createDocumentLink() ) );
      document.setValue( "Users", new Value( users ) );
      document.setProperty( "Users", "AllowedDocumentType", "Employee" );
      document.setValue( "Interval", new Value( "Week" ) );
      document.setValue( "Count", new Value( 2 ) );
      Geometry g = new Geometry( 1, 1, 0, 0 );
      // One field per row: newLine moves the geometry down after each field, and the Create button
      // takes the row after the last one.
      for ( String field : new String[] { "Name", "Date", "DateEnd", "Users", "Interval", "Count" } ) {
         addField( g, field );
         g = g.newLine();
      }
      addButton( g, application.getCaption( "System", "Create" ), null, null, "actionEvent:Create", (String) null );
      setActionListener( new ActionListenerHelper( this ) );
   }

   /**
    * Saves the appointments and closes the dialog; a save that fails stops and is shown.
    */
   public void create( ActionEvent event, View view ) throws Exception {
      Document document = getDocument();
      // An Interval outside INTERVALS, null included, throws here before any entry is saved.
      int field = FIELDS[intervalIndex( document.stringValue( "Interval" ) )];
      // i starts at 0, so the first entry keeps the form's own dates: Count 2 with Week gives Date
      // and then Date plus one week. A Count of 0 or less saves nothing but still closes the form
      // and refreshes.
      for ( int i = 0; i < document.intValue( "Count" ); i++ ) {
         Document entry = application.create( "TimeEntry" );
         entry.setValue( "Name", document.getValue( "Name" ) );
         // Each shift starts again from the form's date with amount i, so the offsets do not build
         // on one another.
         entry.setValue( "Date", new Value( shifted( document.dateTimeValue( "Date" ), field, i ) ) );
         entry.setValue( "DateEnd", new Value( shifted( document.dateTimeValue( "DateEnd" ), field, i ) ) );
         // Each entry gets its own list of the form's users.
         entry.setValue( "Users", new Value( new ValueList( document.collectionValue( "Users" ) ) ) );
         entry.save();
      }
      application.close( this );
      controller.refresh();
   }

   private static int intervalIndex( String interval ) {
      for ( int i = 0; i < INTERVALS.length; i++ ) {
         if ( INTERVALS[i].equals( interval ) ) {
            return i;
         }
      }
      throw new IllegalArgumentException( "No repeat interval " + interval );
   }

   private static DateTime shifted( DateTime date, int field, int amount ) {
      DateTime result = new DateTime( date );
      result.add( field, amount );
      return result;
   }

}
