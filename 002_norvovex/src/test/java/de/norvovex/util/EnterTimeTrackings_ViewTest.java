/*
 * Sets up a UserApplication for one user with four registered component classes, an H2 datastore,
 * and a clients datastore added both as datastore and as component. It stores an employee whose
 * work start is 9:30 and a job of that employee. The test builds a request for one day three days
 * back, opens EnterTimeTrackings_View on it, fills one grid cell with a job and 2.5 hours and
 * fires "Save". A TimeTrackerBase then reads back the stored period for that day.
 */
package de.norvovex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.awt.event.ActionEvent;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * Hours entered for a job in the grid are saved as a period that starts at the employee's work
 * start.
 */
class EnterTimeTrackings_ViewTest {

   @Test
   void hoursEnteredForAJobAreSavedFromTheEmployeesWorkStart() throws Exception {
      // The nanoTime suffix makes the client id, and with it both database names, unique per run.
      String clientId = "entertt" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               ProjectileClients.class, PMEntityRealm.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      // A "Presence" collection with the single value "Vacation" is set before the view is built.
      ValueList presences = new ValueList();
      presences.add( "Vacation" );
      application.getCollectionManager().setCollection( "Presence", presences );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( "E1" ) );
      // Only hour and minute are set, so WorkStart keeps today's date at 09:30.
      DateTime workStart = new DateTime();
      workStart.set( Calendar.HOUR_OF_DAY, 9 );
      workStart.set( Calendar.MINUTE, 30 );
      employee.setValue( "WorkStart", new Value( workStart ) );
      employee.save();
      Document job = application.create( "Job" );
      job.setValue( "Job", new Value( "J1" ) );
      job.setValue( "Employee", new Value( employee.createDocumentLink() ) );
      job.save();

      // The single day entered, three days back, serves as both Begin and End of the request.
      DateTime day = new DateTime();
      day.add( Calendar.DAY_OF_MONTH, -3 );
      day.setMidnight( false );
      Document request = new Document( application );
      ValueList employees = new ValueListImpl( application );
      employees.add( new Value( employee.createDocumentLink() ) );
      request.setValue( "Employees", new Value( employees ) );
      // Units gets an empty list, so only the one employee in Employees shapes the grid.
      request.setValue( "Units", new Value( new ValueListImpl( application ) ) );
      request.setValue( "Begin", new Value( day ) );
      request.setValue( "End", new Value( day ) );

      EnterTimeTrackings_View view = new EnterTimeTrackings_View( request );
      // The grid cell with suffix _0_1 gets the job's link as text, and the matching Times cell
      // gets 2.5 hours.
      view.getDocument().setValue( "Jobs_0_1", new Value( job.createDocumentLink().toString() ) );
      view.getDocument().setValue( "Times_0_1", new Value( 2.5 ) );
      // The Save command goes through the view's action listener, as a button would send it.
      view.getActionListener().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "Save" ) );

      // A new tracker for the same employee and day reads the saved data back.
      TimeTrackerBase stored = new TimeTrackerBase( application, employee, day, day, true );
      assertEquals( 1, stored.periodCount( 0, -2, true, true ) );
      // The period starts at the work start, 09:30, and ends 2.5 hours later at 12:00. Only the
      // first 11 characters of its text are compared.
      assertEquals( "09:30-12:00", stored.getPeriod( 0, 0, -2, true, true ).toString().substring( 0, 11 ) );
   }

}
