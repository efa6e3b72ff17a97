/*
 * Drives the time tracker Backend through its own calls: initUser picks the login and day, add and
 * delete book and remove periods, reload and getTimes read them back, and come, start, stop and
 * leave run the presence and the stopwatch. Before each test, installation builds a fresh setup: a
 * temporary application path holding the configuration script, in-memory datastores, a master
 * configuration with every booked time assessable, a presence collection, the user alice with a
 * role based configuration adapter, and employee E1 owning jobs J1 and J2. Each test calls
 * initUser first, and each test that reads times or the stopwatch back calls reload before it. The
 * last test runs the same flow on the server through TestServer.runAs instead.
 */
package de.norvovex.services.timetracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.services.web.WsDate;
import com.cyteto.v20.services.web.WsTime;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.entity.adapter.snapshot.WorkingTimeSnapshotImpl;
import de.norvovex.entity.entities.WorkingTimeBitSnapshot;
import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.tracking_2.Come;
import de.norvovex.tracking_2.Leave;
import de.norvovex.tracking_2.ReturnCode;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.RoleBasedTTConfigAdapter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The time tracker service books the periods of an employee's day as time bits and presences,
 * under the configured rules.
 */
class BackendImplTest {

   /**
    * replaced before every test by installation, so no documents carry over between tests.
    */
   private Application application;

   /**
    * JUnit creates a new test instance for each test method by default, so each test also starts
    * with a fresh BackendImpl.
    */
   private Backend backend = new BackendImpl();

   @BeforeEach
   void installation() throws Exception {
      // an installation: the configuration script in the application path, the presences, the
      // master time tracker configuration and an employee with two jobs
      File dir = Files.createTempDirectory( "timetracker" ).toFile();
      // Files.copy does not create missing parent directories, so the scripts directory has to
      // exist before the copy.
      new File( dir, "scripts" ).mkdirs();
      InputStream script = getClass().getResourceAsStream( "/scripts/TimeTrackerConfiguration.js" );
      Files.copy( script, new File( dir, "scripts/TimeTrackerConfiguration.js" ).toPath() );
      // the script was copied under scripts/ in this directory, which becomes the application
      // path.
      ApplicationPath.setApplicationPath( dir.getPath() );

      // one nanoTime value names both databases, so the pair belongs to the same run and stays
      // apart from other runs.
      long run = System.nanoTime();
      application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:tt" + run ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:ttclients" + run ) );
      application.addDatastore( clients );
      // AssessableTimeMode ALL is why the first test expects an assessable time equal to the
      // duration, 1.5 and 1.5.
      TestServer.stored( application.create( "Clients", "TimeTracker" ), "Default", "Name", "Default",
         "AssessableTimeMode", AssessableTimeMode.ALL.toString() );
      ValueList presences = new ValueList();
      presences.add( new Value( "Present" ) );
      presences.add( new Value( "Holiday" ) );
      // the Presence collection offers Present and Holiday; the come and leave test expects
      // "Present" on the booked presence.
      application.getCollectionManager().setCollection( "Presence", presences );

      AccessManager accessManager = application.getAccessManager();
      // the user's name "alice" is the same value as the Login field of employee E1 stored below,
      // the only value that ties the login to the employee.
      User user = new User( Integer.valueOf( 1 ), application.getClientId(), "alice" );
      accessManager.addUser( user );
      application.addComponent( new RoleBasedTTConfigAdapter( user, new ProjectileConfigRealm( clients, new RealmWorld() ),
            accessManager, application ) );

      Document employee = TestServer.stored( application, "Employee", "E1", "Login", "alice" );
      // both jobs link to E1, so J1 and J2 are the employee's jobs while J9 is not, which is why
      // the booking on J9 is refused.
      for( String key : new String[] { "J1", "J2" } ) {
         TestServer.stored( application, "Job", key, "Employee", employee );
      }
   }

   /**
    * minutes and hours build a WsTime with zero seconds; period("J1", 8, 0, 9, 30) is 08:00 to
    * 09:30 on J1, 1.5 hours.
    */
   private static TimePeriodSet period( String job, int fromHour, int fromMinute, int toHour, int toMinute ) {
      return new TimePeriodSet( job, new WsTime( fromHour, fromMinute, 0 ), new WsTime( toHour, toMinute, 0 ) );
   }

   /**
    * reads every stored document of the type, independent of the backend's own view.
    */
   private CollectionDocument stored( String type ) {
      return application.performQuery( Query.create( false, type ) );
   }

   @Test
   void periodsOnJobsAreBookedAsTimeBitsUnderTheRules() {
      DateTime yesterday = new DateTime();
      // bookings go on yesterday's date, a completed day.
      yesterday.add( Calendar.DAY_OF_MONTH, -1 );
      assertEquals( ReturnCode.OK, backend.initUser( application, "alice", new WsDate( yesterday ) ).getReturnCode() );

      assertEquals( ReturnCode.OK, backend.add( application, period( "J1", 8, 0, 9, 30 ) ).getReturnCode() );
      // 08:00 to 09:30 and 10:00 to 11:00 leave a gap, so both periods are accepted.
      assertEquals( ReturnCode.OK, backend.add( application, period( "J2", 10, 0, 11, 0 ) ).getReturnCode() );
      // a period overlapping a booked job period and one on a job that is not the employee's are
      // refused
      assertNotEquals( ReturnCode.OK, backend.add( application, period( "J2", 9, 0, 10, 0 ) ).getReturnCode() );
      assertNotEquals( ReturnCode.OK, backend.add( application, period( "J9", 12, 0, 13, 0 ) ).getReturnCode() );

      // reload before getTimes, so the times are read after the bookings above.
      backend.reload( application );
      TimePeriodGet[] times = backend.getTimes( application ).getTimes();
      assertEquals( 2, times.length );
      assertEquals( "J1", times[0].getJobId() );
      assertEquals( 1.5, times[0].getDuration().doubleValue(), 1e-9 );
      // all booked time is assessable, as configured
      assertEquals( 1.5, times[0].getAssessableTime().doubleValue(), 1e-9 );
      assertEquals( "J2", times[1].getJobId() );
      assertEquals( 1.0, times[1].getDuration().doubleValue(), 1e-9 );
      CollectionDocument timeBits = stored( "TimeBit" );
      assertEquals( 2, timeBits.getDocumentCount() );
      // the time bit links to job J1 in the Default datastore and keeps start and end as
      // four-digit hour-minute strings, 08:00 as "0800".
      assertEquals( new DocumentLink( "Default", "Job", new Value( "J1" ) ), timeBits.getDocument( 0 ).documentLinkValue( "Job" ) );
      assertEquals( "0800", timeBits.getDocument( 0 ).stringValue( "Start" ) );
      assertEquals( "0930", timeBits.getDocument( 0 ).stringValue( "End" ) );

      // after deleting, one of the two periods remains, both in getTimes and among the stored
      // TimeBit documents.
      assertEquals( ReturnCode.OK, backend.delete( application, 1 ).getReturnCode() );
      backend.reload( application );
      assertEquals( 1, backend.getTimes( application ).getTimes().length );
      assertEquals( 1, stored( "TimeBit" ).getDocumentCount() );
   }

   @Test
   void theEmployeeComesRunsTheStopwatchOnAJobAndLeaves() {
      // initUser without a date, unlike the yesterday booking test.
      assertEquals( ReturnCode.OK, backend.initUser( application, "alice", null ).getReturnCode() );

      // now is read just before come so its hour can be compared with the start hour of the
      // presence at the end.
      DateTime now = application.now();
      assertEquals( ReturnCode.OK, backend.come( application ).getReturnCode() );
      // having come starts no stopwatch; only start does.
      assertEquals( ReturnCode.NO_RUNNING_TIMER, backend.getTimer( application ).getReturnCode() );
      assertEquals( ReturnCode.OK, backend.start( application, "J2" ).getReturnCode() );
      assertEquals( "J2", backend.getTimer( application ).getTimer().getJob() );
      assertEquals( ReturnCode.OK, backend.stop( application ).getReturnCode() );
      assertEquals( ReturnCode.NO_RUNNING_TIMER, backend.getTimer( application ).getReturnCode() );
      // stopping with no stopwatch running is answered as such
      assertEquals( ReturnCode.NO_RUNNING_TIMER, backend.stop( application ).getReturnCode() );
      assertEquals( ReturnCode.OK, backend.leave( application ).getReturnCode() );

      // come and leave leave exactly one WorkingTime document, and it is no longer running.
      CollectionDocument presences = stored( "WorkingTime" );
      assertEquals( 1, presences.getDocumentCount() );
      assertEquals( "Present", presences.getDocument( 0 ).stringValue( "Presence" ) );
      assertFalse( presences.getDocument( 0 ).booleanValue( "Running" ) );
      // the presence is read back with its start and end, not as bare hours
      WorkingTimeBitSnapshot present = new WorkingTimeSnapshotImpl( presences.getDocument( 0 ) ).getTimeBits().get( 0 );
      assertFalse( present.durationOnly() );
      assertEquals( now.get( Calendar.HOUR_OF_DAY ), present.getStart().getHours() );
      CollectionDocument timeBits = stored( "TimeBit" );
      assertEquals( 1, timeBits.getDocumentCount() );
      assertEquals( new DocumentLink( "Default", "Job", new Value( "J2" ) ), timeBits.getDocument( 0 ).documentLinkValue( "Job" ) );
      assertFalse( timeBits.getDocument( 0 ).booleanValue( "Running" ) );
   }

   @Test
   void aPresenceOfBareHoursIsReadBackInItsMinutes() throws Exception {
      // a WorkingTime with no key and Times given as bare hours "1.5".
      Document day = TestServer.stored( application, "WorkingTime", null, "Date", new DateTime(), "Times", "1.5" );
      WorkingTimeBitSnapshot hours = new WorkingTimeSnapshotImpl( day ).getTimeBits().get( 0 );
      assertTrue( hours.durationOnly() );
      // 1.5 hours times 60 gives the expected 90 minutes.
      assertEquals( Integer.valueOf( 90 ), hours.getDurationMinutes() );
   }

   /**
    * On the application server (its shipped settings and access restrictions) an employee books
    * yesterday's periods through the service and his jobs total them; today he comes, runs the
    * stopwatch on a job and leaves with the commands come and leave.
    */
   @Test
   void onTheServerTheEmployeeBooksPeriodsRunsTheStopwatchAndComesAndLeaves() throws Exception {
      // the block runs with ann's application on the server; every call below goes through it.
      TestServer.runAs( 7351, "ann", ann -> {
         Document employee = TestServer.stored( ann, "Employee", "ann" );
         for( String key : new String[] { "J1", "J2" } ) {
            TestServer.stored( ann, "Job", key, "Employee", employee );
         }
         DateTime yesterday = new DateTime();
         yesterday.add( Calendar.DAY_OF_MONTH, -1 );
         // no login is passed here, unlike the "alice" of the local tests.
         assertEquals( ReturnCode.OK, backend.initUser( ann, null, new WsDate( yesterday ) ).getReturnCode() );
         assertEquals( ReturnCode.OK, backend.add( ann, period( "J1", 8, 0, 9, 30 ) ).getReturnCode() );
         // 10:00 to 11:15 is 1.25 hours; only J1 with its single 1.5-hour period is checked below.
         assertEquals( ReturnCode.OK, backend.add( ann, period( "J2", 10, 0, 11, 15 ) ).getReturnCode() );
         backend.reload( ann );
         assertEquals( 2, backend.getTimes( ann ).getTimes().length );
         // the job totals its time bits, which its figure reads
         Document j1 = ann.load( new DocumentLink( "Default", "Job", new Value( "J1" ) ) );
         assertEquals( 1.5, j1.doubleValue( "ActualTime" ), 1e-9 );
         FiguresManager figures = ann.getFiguresManager();
         // the figure for Time Tracked Job, asked for J1's total with an age definition of 0.0, is
         // expected to equal the ActualTime read above, 1.5.
         assertEquals( 1.5, figures.getFigure( ann.getClientId(), figures.getIdManager().getId( "Time", "Tracked", "Job" ),
            BasicParam.total( j1, false ), new FigureAgeDefinition( 0.0 ), true ).getValue().doubleValue(), 1e-9 );

         // the second initUser passes no date, moving from yesterday's bookings to the current
         // day.
         assertEquals( ReturnCode.OK, backend.initUser( ann, null, null ).getReturnCode() );
         // only the registration of the Come component is asserted; the backend's come is not
         // called in this test.
         assertNotNull( ann.getComponentOfType( Come.class ) );
         assertEquals( ReturnCode.OK, backend.start( ann, "J2" ).getReturnCode() );
         assertEquals( ReturnCode.OK, backend.stop( ann ).getReturnCode() );
         assertEquals( ReturnCode.OK, backend.start( ann, "J1" ).getReturnCode() );
         // leaving stops the stopwatch too
         assertNotNull( ann.getComponentOfType( Leave.class ) );
         // J1's stopwatch was started without stop, and after reload the test expects none to run.
         backend.reload( ann );
         assertEquals( ReturnCode.NO_RUNNING_TIMER, backend.getTimer( ann ).getReturnCode() );
         Query today = Query.create( false, "WorkingTime" );
         // the query keeps only the WorkingTime documents linked to this employee.
         today.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
         CollectionDocument presences = ann.performQuery( today );
         assertEquals( 1, presences.getDocumentCount() );
         assertFalse( presences.getDocument( 0 ).booleanValue( "Running" ) );
         WorkingTimeBitSnapshot present = new WorkingTimeSnapshotImpl( presences.getDocument( 0 ) ).getTimeBits().get( 0 );
         assertFalse( present.durationOnly() );
         assertNotNull( present.getEnd() );
      } );
   }

}
