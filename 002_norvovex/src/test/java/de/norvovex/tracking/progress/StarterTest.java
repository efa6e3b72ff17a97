package de.norvovex.tracking.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * "Progress" of the intro page lists the open jobs of the logged-in employee for a new estimation.
 */
class StarterTest {

   /**
    * The key goes into the field named like the type; values that are no Value are wrapped by
    * Value.create.
    */
   private static Document store( Application application, String type, String key, Object... values ) throws Exception {
      Document document = application.create( type );
      document.setValue( type, new Value( key ) );
      for ( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Value ? (Value) values[i + 1] : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   @Test
   void listsTheOpenJobsOfTheEmployee() throws Exception {
      // A client id unique to each run names both in-memory H2 databases, so the tests share no
      // data.
      String clientId = "progress" + System.nanoTime();
      // The logged-in user is alice, whose jobs the starter lists.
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
      // With job detail switched on, the rows are jobs, numbered Job_0, Job_1 and so on.
      store( application, ProjectileDefault.DOCUMENT_TYPE, ProjectileDefault.DOCUMENT_NAME, "JobDetailInProgressTracker", true );
      store( application, "Config", "Config", "Filiale", "Berlin" );
      Document alice = store( application, "Employee", "alice" );
      Document bob = store( application, "Employee", "bob" );
      Document project = store( application, "Project", "P1" );
      store( application, "Job", "J1", "Employee", alice.createDocumentLink(), "Project", project.createDocumentLink(), "EstimatedTime", 10d );
      store( application, "Job", "J2", "Employee", alice.createDocumentLink(), "Project", project.createDocumentLink(), "EstimatedTime", 20d );
      // This job belongs to bob and must not appear in alice's list.
      store( application, "Job", "J3", "Employee", bob.createDocumentLink(), "Project", project.createDocumentLink(), "EstimatedTime", 5d );

      new SimpleAction( Starter.class ).perform( application );
      View view = application.getCurrentView();
      Document rows = view.getDocument();
      // The rows follow the order J1, J2.
      assertEquals( "J1", rows.getValue( "Job_0" ).documentLinkValue().getKey().stringValue() );
      assertEquals( "J2", rows.getValue( "Job_1" ).documentLinkValue().getKey().stringValue() );
      // Only two rows, since J3 is bob's.
      assertEquals( false, rows.hasValue( "Job_2" ) );
   }

   /** Without job detail the rows are the processes of the employee's open jobs, linked by their key, with their planned time. */
   @Test
   void listsTheProcessesOfTheEmployeesJobs() throws Exception {
      // Job detail is not set here, so the rows are processes; the admin's Employee document is
      // loaded by link, not stored.
      de.norvovex.TestServer.runAs( 4308, "admin", application -> {
         Document project = de.norvovex.TestServer.stored( application, "Project", "P1" );
         Document process = de.norvovex.TestServer.stored( application, "Process", null, "ProcessId", "PR1", "Project", project );
         de.norvovex.TestServer.stored( application, "Job", "J1", "Employee",
            application.load( new com.cyteto.v20.document.DocumentLink( "Default", "Employee", new Value( "admin" ) ) ),
            "Project", project, "Process", process, "EstimatedTime", 10.0 );

         new SimpleAction( Starter.class ).perform( application );
         Document rows = application.getCurrentView().getDocument();
         // The row links the process itself, not the job.
         assertEquals( process.createDocumentLink(), rows.getValue( "Process_0" ).documentLinkValue() );
         // The planned time is the job's estimated 10 hours.
         assertEquals( 10.0, rows.doubleValue( "PlannedTime_0" ), 1e-9 );
      } );
   }

   @Test
   void anEstimationMovedIntoAClosedBookingPeriodIsNotSaved() throws Exception {
      String clientId = "progressclosed" + System.nanoTime();
      User user = new User( 1, clientId, "erin" );
      Application application = new UserApplication( user ) {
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
      // Unlike the first test, the user is also added to the access manager.
      application.getAccessManager().addUser( user );
      store( application, ProjectileDefault.DOCUMENT_TYPE, ProjectileDefault.DOCUMENT_NAME, "JobDetailInProgressTracker", true );
      store( application, "Config", "Config", "Filiale", "Berlin" );
      Document erin = store( application, "Employee", "erin" );
      Document project = store( application, "Project", "P7" );
      store( application, "Job", "J7", "Employee", erin.createDocumentLink(), "Project", project.createDocumentLink(), "EstimatedTime", 10d );
      // booked up to two months ago
      DateTime closedUntil = new DateTime();
      closedUntil.add( Calendar.MONTH, -2 );
      store( application, "BookingPeriod", "BP7", "DateEnd", new Value( closedUntil ) );

      new SimpleAction( Starter.class ).perform( application );
      View view = application.getCurrentView();
      // Today's date lies after the end of the closed period.
      view.getDocument().setValue( "Date_0", new Value( new DateTime() ) );
      view.getDocument().setValue( "State_0", new Value( 50.0 ) );
      application.performViewAction( view, "Confirm" );
      // the estimation is moved back into the closed period and saved
      DateTime closed = new DateTime();
      // Four months back lies before the end of the closed period, two months back.
      closed.add( Calendar.MONTH, -4 );
      view.getDocument().setValue( "Date_0", new Value( closed ) );
      application.performViewAction( view, "Save" );
      // No Estimation exists at all, which also covers the row first confirmed with today's date.
      assertEquals( 0, application.performQuery( Query.create( false, "Estimation" ) ).getDocumentCount() );
   }

}
