/*
 * Tests the timesheet view. Each test builds TimesheetView over a TimesheetModelImpl with the
 * application's TTConfigAdapter, or gets it from the Timesheet module, inside TestServer.runAs. It
 * sets Start, End and possibly Employees on the view's document, performs "reload", and counts the
 * view's LABEL elements named "SHEET". The asserted counts are one per day, or 2 + 3 for two
 * chosen employees over three days. The module's entry factory, cast to TimesheetModel, is checked
 * on its own for the stored durations.
 */
package de.norvovex.modules.timesheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.modules.timesheet.model.TimesheetModelImpl;
import de.norvovex.modules.timesheet.view.TimesheetView;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The timesheet of a signed-in user, made as the module makes it: it opens without a period (on
 * today) and shows a row for each day of the period loaded from its filter.
 */
class TimesheetViewTest {

   @Test
   void theSheetOpensOnTodayAndShowsTheDaysOfTheLoadedPeriod() throws Exception {
      TestServer.runAs( 7372, "tom", application -> {
         TimesheetView view = new TimesheetView( application,
            new TimesheetModelImpl( application, application.getComponentOfType( TTConfigAdapter.class ) ) );
         // Before any reload there is exactly one SHEET label, the one for today.
         assertEquals( 1, view.getAll( View.LABEL, "SHEET" ).size() );

         view.getDocument().setValue( "Start", new Value( new DateTime( 2026, Calendar.JANUARY, 5 ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( 2026, Calendar.JANUARY, 9 ) ) );
         // The period 5 to 9 January is inclusive, giving 5 days and so 5 SHEET labels.
         application.performViewAction( view, "reload" );
         assertEquals( 5, view.getAll( View.LABEL, "SHEET" ).size() );
      } );
   }

   /** A shorter period loaded after a longer one shows only its own days. */
   @Test
   void aShorterPeriodLoadedShowsOnlyItsDays() throws Exception {
      TestServer.runAs( 7375, "g4tom", application -> {
         TimesheetView view = new TimesheetView( application,
            new TimesheetModelImpl( application, application.getComponentOfType( TTConfigAdapter.class ) ) );
         view.getDocument().setValue( "Start", new Value( new DateTime( 2026, Calendar.JANUARY, 5 ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( 2026, Calendar.JANUARY, 9 ) ) );
         application.performViewAction( view, "reload" );

         // Shortening the period to 5 and 6 January must drop the rows of the longer period,
         // leaving 2 labels and not 5.
         view.getDocument().setValue( "End", new Value( new DateTime( 2026, Calendar.JANUARY, 6 ) ) );
         application.performViewAction( view, "reload" );
         assertEquals( 2, view.getAll( View.LABEL, "SHEET" ).size() );
      } );
   }

   /** The module of a signed-in user's application: the sheet of two employees over three days and their bookings. */
   @Test
   void theModulesSheetListsTheBookingsOfTheChosenEmployees() throws Exception {
      TestServer.runAs( 7373, "tina", application -> {
         TimesheetModule module = (TimesheetModule) application.getModule( "Timesheet" );
         View view = module.createView();
         ValueList chosen = new ValueList();
         Document[] employees = { TestServer.stored( application, "Employee", "ed" ), TestServer.stored( application, "Employee", "eve" ) };
         for( int e = 0; e < 2; e++ ) {
            chosen.add( new Value( employees[e].createDocumentLink() ) );
            for( int d = 5; d <= 7; d++ ) {
               // Duration 4.0 + e + d differs for each employee and day. For example, eve (e = 1)
               // on the 7th gets 4 + 1 + 7 = 12 hours.
               TestServer.stored( application, "WorkingTime", null, "Employee", employees[e], "Date",
                  new DateTime( 2026, Calendar.JANUARY, d ).getTime(), "Presence", "Present", "Duration", 4.0 + e + d );
            }
         }
         view.getDocument().setValue( "Start", new Value( new DateTime( 2026, Calendar.JANUARY, 5 ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( 2026, Calendar.JANUARY, 7 ) ) );
         view.getDocument().setValue( "Employees", new Value( chosen ) );
         application.performViewAction( view, "reload" );
         assertEquals( 2 + 3, view.getAll( View.LABEL, "SHEET" ).size() );
         // This model is separate from the view's. It needs setStart, setEnd and addEmployee
         // before getEntries can return a day's entries.
         TimesheetModel model = (TimesheetModel) module.createTimesheetEntryFactory();
         model.setStart( new DateTime( 2026, Calendar.JANUARY, 5 ) );
         model.setEnd( new DateTime( 2026, Calendar.JANUARY, 7 ) );
         for( int e = 0; e < 2; e++ ) {
            model.addEmployee( employees[e] );
            for( int d = 5; d <= 7; d++ ) {
               List<?> entries = model.getEntries( new DateTime( 2026, Calendar.JANUARY, d ), employees[e] );
               // The first entry of each day and employee must carry the duration stored for that
               // pair.
               assertEquals( 4.0 + e + d, ( (TimesheetEntry) entries.get( 0 ) ).getDuration() );
            }
         }
      } );
   }

   /** An employee taken off the filter leaves the sheet's model at the next reload. */
   @Test
   void anEmployeeRemovedFromTheFilterLeavesTheSheet() throws Exception {
      TestServer.runAs( 7374, "g2tim", application -> {
         // The model is kept in a variable so its employee set can be checked after each reload.
         TimesheetModel model = new TimesheetModelImpl( application, application.getComponentOfType( TTConfigAdapter.class ) );
         TimesheetView view = new TimesheetView( application, model );
         Document ed = TestServer.stored( application, "Employee", "g2ed" );
         ValueList chosen = new ValueList();
         chosen.add( new Value( ed.createDocumentLink() ) );
         chosen.add( new Value( TestServer.stored( application, "Employee", "g2eve" ).createDocumentLink() ) );
         view.getDocument().setValue( "Start", new Value( new DateTime( 2026, Calendar.JANUARY, 5 ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( 2026, Calendar.JANUARY, 7 ) ) );
         view.getDocument().setValue( "Employees", new Value( chosen ) );
         application.performViewAction( view, "reload" );
         assertEquals( 2, model.getEmployees().size() );

         ValueList edOnly = new ValueList();
         edOnly.add( new Value( ed.createDocumentLink() ) );
         view.getDocument().setValue( "Employees", new Value( edOnly ) );
         application.performViewAction( view, "reload" );
         assertEquals( 1, model.getEmployees().size() );
         // The remaining employee is matched by document link, because the model holds Document
         // objects.
         assertEquals( ed.createDocumentLink(), ( (Document) model.getEmployees().iterator().next() ).createDocumentLink() );
      } );
   }

}
