/*
 * Runs the time-tracking lock starter on a fresh in-memory H2 datastore with three saved
 * employees, then drives the opened view's action listener twice. With no employee chosen the
 * perform must raise a dialog and store nothing. With two employees chosen it must store the
 * view's TrackingRestriction date on exactly those two, while the third keeps a null value.
 */
package de.norvovex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * "Lock time tracking" of the intro page sets the date before which the chosen employees can no
 * longer change their tracked times.
 */
class TimeTrackerRestriction_ViewStarterTest {

   /**
    * Saves an Employee keyed by the given string, so its link can later be loaded back or put into
    * the view's Employees collection.
    */
   private static Document employee( Application application, String key ) throws Exception {
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( key ) );
      employee.save();
      return employee;
   }

   @Test
   void locksTheTrackingOfTheChosenEmployees() throws Exception {
      Application application = new Application();
      // The nanoTime suffix gives each run its own in-memory database, so no employees from
      // another run are seen.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:restriction" + System.nanoTime() ) );
      Document first = employee( application, "E1" );
      Document second = employee( application, "E2" );
      Document other = employee( application, "E3" );

      new SimpleAction( TimeTrackerRestriction_ViewStarter.class ).perform( application );
      View view = application.getCurrentView();
      Document data = view.getDocument();
      DateTime restriction = data.dateTimeValue( "TrackingRestriction" );
      // by default the last day of the previous month
      DateTime lastMonthEnd = new DateTime();
      // Moving to day 1 and then back one day gives the preceding month's last day: on the 17th of
      // any month the result is the last day of the month before.
      lastMonthEnd.set( Calendar.DAY_OF_MONTH, 1 );
      lastMonthEnd.add( Calendar.DAY_OF_MONTH, -1 );
      // Only the date strings are compared, so different times of day on the two values do not
      // fail the check.
      assertEquals( lastMonthEnd.getDateString(), restriction.getDateString() );

      // no employee chosen: an error is shown and nothing is locked
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "perform" ) );
      assertNotNull( view.getDialog() );
      // Loading by link reads the stored document, so this checks what was persisted rather than
      // the in-memory employee.
      assertTrue( application.load( first.createDocumentLink() ).getValue( "TrackingRestriction" ).isNull() );

      // Removing the error dialog first lets the later assertNull show that the second perform
      // raised no dialog of its own.
      view.removeDialog();
      data.collectionValue( "Employees" ).add( new Value( first.createDocumentLink() ) );
      data.collectionValue( "Employees" ).add( new Value( second.createDocumentLink() ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "perform" ) );
      assertNull( view.getDialog() );
      for ( Document employee : new Document[] { first, second } ) {
         DateTime locked = application.load( employee.createDocumentLink() ).dateTimeValue( "TrackingRestriction" );
         assertEquals( restriction.getDateString(), locked.getDateString() );
      }
      // The third employee was never added to the collection and must stay unlocked.
      assertTrue( application.load( other.createDocumentLink() ).getValue( "TrackingRestriction" ).isNull() );
   }

}
