/*
 * Each test runs on the TestServer as a named user, stores an employee, a job of that employee and
 * time bits, then opens a CopyDayView on a TimeTrackerBase wrapped in a TimeTrackerBasedModel with
 * 0. It performs "Confirm" and counts the stored time bits with a query. The first test leaves the
 * day choice to the view; the second chooses two days itself.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Copying a tracked day in a signed-in employee's time tracker of the week: the day's bookings are
 * stored again on the chosen days (the working days without bookings), a day without holiday too.
 */
class CopyDayViewTest {

   @Test
   void theBookingsOfTheDayAreCopiedToTheOtherWorkingDaysOfTheWeek() throws Exception {
      // The first argument is numeric and the second is the user name; each test uses its own
      // pair, 7371 "cara" here and 7372 "cora" below.
      TestServer.runAs( 7371, "cara", application -> {
         Document cara = stored( application, "Employee", "cara" );
         Document job = stored( application, "Job", "J1", "Employee", cara );
         // 16 November 2026 is a Monday, so monday to friday spans one working week of five days.
         DateTime monday = new DateTime( 2026, Calendar.NOVEMBER, 16 );
         DateTime friday = new DateTime( 2026, Calendar.NOVEMBER, 20 );
         // The only booking of the week: Monday 08:00 to 10:00, 2 hours.
         stored( application, "TimeBit", null, "Job", job, "Date", monday, "Start", "0800", "End", "1000", "Time", 2.0 );

         Projectile projectile = application.getComponentOfType( Projectile.class );
         TimeTrackerBase tracker = new TimeTrackerBase( application, cara, monday, friday, true,
            application.getComponentOfType( TTConfigAdapter.class ), projectile );
         CopyDayView view = new CopyDayView( application, new TimeTrackerBasedModel( tracker, 0 ) );
         application.performViewAction( view, "Confirm" );

         Query copies = Query.create( false, "TimeBit" );
         copies.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
         // Five time bits for the job: the Monday original plus one copy on each of Tuesday to
         // Friday, the working days without bookings.
         assertEquals( 5, application.performQuery( copies ).getDocumentCount() );
      } );
   }

   @Test
   void aDayThatMayNotBeWrittenKeepsItsBookingsWhenChosen() throws Exception {
      TestServer.runAs( 7372, "cora", application -> {
         Document cora = stored( application, "Employee", "cora" );
         Document job = stored( application, "Job", "J1", "Employee", cora );
         DateTime today = new DateTime();
         today.setMidnight( false );
         DateTime before = new DateTime( today );
         // before lies two days ahead of today, so the tracker's range covers three days.
         before.add( Calendar.DATE, -2 );
         // copied to today, the booking before midnight would lie in the future
         stored( application, "TimeBit", null, "Job", job, "Date", before, "Start", "2358", "End", "2359", "Time", 0.02 );
         // Today already holds a booking of its own, from 00:00 to 00:01.
         stored( application, "TimeBit", null, "Job", job, "Date", today, "Start", "0000", "End", "0001", "Time", 0.02 );

         Projectile projectile = application.getComponentOfType( Projectile.class );
         TimeTrackerBase tracker = new TimeTrackerBase( application, cora, before, today, true,
            application.getComponentOfType( TTConfigAdapter.class ), projectile );
         CopyDayView view = new CopyDayView( application, new TimeTrackerBasedModel( tracker, 0 ) );
         // Both day selections are set by hand before Confirm instead of leaving the choice to the
         // view.
         view.getDocument().setValue( "DaySelected_0", new Value( true ) );
         view.getDocument().setValue( "DaySelected_1", new Value( true ) );
         application.performViewAction( view, "Confirm" );

         Query onToday = Query.create( false, "TimeBit" );
         onToday.add( Query.exp( "Date", "=", new Value( today ) ) );
         // Today still holds exactly one time bit, its own, so no copy was stored there.
         assertEquals( 1, application.performQuery( onToday ).getDocumentCount() );
         Query copies = Query.create( false, "TimeBit" );
         copies.add( Query.exp( "Start", "=", new Value( "2358" ) ) );
         // Two time bits start at 23:58: the original and one copy, which landed on a day other
         // than today.
         assertEquals( 2, application.performQuery( copies ).getDocumentCount() );
      } );
   }

}
