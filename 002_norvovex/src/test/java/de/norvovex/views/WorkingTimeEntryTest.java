/*
 * Checks a working-time view through its bound listener in a user application with its own H2
 * datastores and registered components. plannedFor builds an unsaved working time with a duration
 * of -1.0, fires OnConfirm_Employee and returns the duration afterwards; -1.0 then means the
 * listener left it alone. The first test also opens the holiday dialog. The second test calls
 * Employee.isFullTimeEmployee directly: a contract running today decides, not the employee's own
 * WorkTime. application() makes a fresh client on each call, so the two tests share no documents.
 */
package de.norvovex.views;

import static de.norvovex.charts.ChartTestServer.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.project.Employee;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.util.EnterWorkingTimes_Dialog;

import java.awt.event.ActionEvent;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * The view of a working time: choosing the employee plans the day's hours of a full-time
 * employee; the holiday entry opens the absence form.
 */
class WorkingTimeEntryTest {

   private static double plannedFor( Application application, Document employee ) throws Exception {
      Document workingTime = application.create( "WorkingTime" );
      // An empty document link stands for "no employee chosen".
      workingTime.setValue( "Employee", employee == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( employee.createDocumentLink() ) );
      // a Monday
      workingTime.setValue( "Date", new Value( new DateTime( 2026, 3, 2 ) ) );
      // The preset -1.0 tells an untouched duration apart from a planned 0.0.
      workingTime.setValue( "Duration", new Value( -1.0 ) );
      View view = application.createDocumentView( workingTime );
      view.getActionListener().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "OnConfirm_Employee" ) );
      return workingTime.doubleValue( "Duration" );
   }

   private static Application application() throws Exception {
      // The nano-time suffix gives each call its own in-memory databases.
      String clientId = "workingtimes" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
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
      TemplateListeners.addListenerPackage( "de.norvovex.views" );
      // The stored employee's key alice matches the user's login.
      store( application, "Employee", "Employee", new Value( "alice" ) );
      return application;
   }

   @Test
   void theEmployeesHoursArePlannedOnlyForFullTimeEmployees() throws Exception {
      Application application = application();
      // Calendar Standard has 5 working days of 8 hours; the employees below refer to it through
      // Filiale.
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "WorkingDaysWeek", new Value( 5.0 ),
         "WorkingHoursDay", new Value( 8.0 ) );
      Document full = store( application, "Employee", "Employee", new Value( "E1" ), "Filiale", new Value( "Standard" ),
         "WorkTime", new Value( 100.0 ), "Active", new Value( true ) );
      Document half = store( application, "Employee", "Employee", new Value( "E2" ), "Filiale", new Value( "Standard" ),
         "WorkTime", new Value( 50.0 ), "Active", new Value( true ) );

      // E1 works 100 percent on Standard, so the working day gets 8.0 hours; E2 at 50 percent gets
      // 0.0, not 4.0, since only full-time employees are planned.
      assertEquals( 8.0, plannedFor( application, full ) );
      assertEquals( 0.0, plannedFor( application, half ) );
      // no employee chosen: the duration stays
      assertEquals( -1.0, plannedFor( application, null ) );

      Document workingTime = application.create( "WorkingTime" );
      View view = application.createDocumentView( workingTime );
      // EnterHolidays leaves the application's current view on the absence dialog.
      view.getActionListener().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "EnterHolidays" ) );
      assertTrue( application.getCurrentView() instanceof EnterWorkingTimes_Dialog );
   }

   @Test
   void fullTimeIsTheWorkTimeOfTheContractOfToday() throws Exception {
      Application application = application();
      // Dates are relative to today so that C1 ended yesterday and is over now, whenever the test
      // runs.
      DateTime lastYear = new DateTime();
      lastYear.add( java.util.Calendar.YEAR, -1 );
      DateTime yesterday = new DateTime();
      yesterday.add( java.util.Calendar.DAY_OF_YEAR, -1 );
      Document past = store( application, "EmployeeContract", "EmployeeContract", new Value( "C1" ), "ContractBegin", new Value( lastYear ),
         "ContractEnd", new Value( yesterday ), "WorkTime", new Value( 100.0 ) );
      // C2 has no begin or end, and the assertions below show it counts as the contract of today;
      // its 80 keeps the employee from full time.
      Document current = store( application, "EmployeeContract", "EmployeeContract", new Value( "C2" ), "WorkTime", new Value( 80.0 ) );
      Document employee = store( application, "Employee", "Employee", new Value( "E3" ), "WorkTime", new Value( 100.0 ),
         "Contracts", new Value( java.util.Arrays.asList( past.createDocumentLink() ) ) );
      // the contracts decide, not the employee's own share: only a past full-time one
      assertFalse( new Employee( employee ).isFullTimeEmployee() );
      employee.setValue( "Contracts", new Value( java.util.Arrays.asList( past.createDocumentLink(), current.createDocumentLink() ) ) );
      // Adding C2 at 80 keeps the result false.
      assertFalse( new Employee( employee ).isFullTimeEmployee() );
      // C2 is saved at 100 before the check, so the contract read through the link carries the new
      // share.
      current.setValue( "WorkTime", new Value( 100.0 ) );
      current.save();
      assertTrue( new Employee( employee ).isFullTimeEmployee() );
   }

}
