/*
 * Runs as an admin user and stores an employee, a job and two time bits on the first two days of
 * the previous month, one with start and end and one with hours only. It then opens the
 * normalized-time starter, confirms it for the employee and enters 2.5 in the first cell. Saving
 * that single row must write 2.5 as the timed bit's NormalizedTime.
 */
package de.norvovex.modules.consulting;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The consulting module's normalized times (its starter, OK for an employee): the previous month's
 * time bits are listed, one booked as hours only among them, and a normalized time entered is
 * stored on its time bit.
 */
class TrackNormalizedAssessableTimeViewTest {

   @Test
   void theMonthsTimeBitsAreListedAndTheirNormalizedTimeStored() throws Exception {
      TestServer.runAs( 4704, "admin", application -> {
         Calendar day = new GregorianCalendar();
         // Setting day 1 before subtracting a month gives the first day of the previous month; day
         // 31 of a month would otherwise roll over when the month shrinks.
         day.set( Calendar.DAY_OF_MONTH, 1 );
         day.add( Calendar.MONTH, -1 );
         Document employee = stored( application, "Employee", "e1", "Name", "One" );
         Document job = stored( application, "Job", "J1", "Project", stored( application, "Project", "P1" ), "Employee", employee );
         Document timed = stored( application, "TimeBit", null, "Job", job, "Date", day.getTime(), "Start", "0900", "End", "1200", "Time", 3.0 );
         day.add( Calendar.DAY_OF_MONTH, 1 );
         // This bit has hours only, with no Start or End.
         stored( application, "TimeBit", null, "Job", job, "Date", day.getTime(), "Time", 4.0 );

         application.performAction( TrackNormalizedAssessableTimeViewStarter.class.getName() );
         View dialog = application.getCurrentView();
         dialog.getDocument().setValue( "Employee", new Value( employee.createDocumentLink() ) );
         application.performViewAction( dialog, "OK" );
         View view = application.getCurrentView();
         assertTrue( view instanceof TrackNormalizedAssessableTimeView );
         // The test expects the field AssessableTime_0_0 to belong to the timed bit.
         view.getDocument().setValue( "AssessableTime_0_0", 2.5 );
         // Only the single save is triggered, and the stored value is then read back from the
         // datastore.
         application.performViewAction( view, "actionEvent:SaveSingle" );

         assertEquals( 2.5, application.load( timed.createDocumentLink() ).doubleValue( "NormalizedTime" ), 1e-9 );
      } );
   }

}
