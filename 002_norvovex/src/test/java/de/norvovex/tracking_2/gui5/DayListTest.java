/*
 * Checks the day list and job list of Gui5TimeTrackerView. A helper builds a UserApplication for
 * the user alice with in-memory H2 stores, a Project template and two jobs. It adds a master
 * configuration that gives the day list's columns, whether customers are booked customerwise and
 * the job list's columns, and it registers a RoleBasedTTConfigAdapter for alice. Tests store time
 * bits and working times, create the view through Gui5TimeTrackerViewAction, and check its rows,
 * the day's caption with job and presence sums, column filling, running jobs, sorting and the
 * stopwatch. Two tests run inside TestServer.runAs instead and check that a changed time is
 * stored, or is refused with one message.
 */
package de.norvovex.tracking_2.gui5;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.tracking_2.JobListView;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.RoleBasedTTConfigAdapter;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The time tracker of the Gui5 GUI shows the employee's time bits and presences of the day in its
 * day list, the day's caption summing the hours of the jobs and of the presences.
 */
class DayListTest {

   /**
    * The day list takes a duration as a time of day, e.g. time( 2, 0 ) is today at 02:00 and
    * stands for two hours; seconds are left as they are.
    */
   private static Value time( int hours, int minutes ) {
      DateTime time = new DateTime();
      time.set( Calendar.HOUR_OF_DAY, hours );
      time.set( Calendar.MINUTE, minutes );
      return new Value( time );
   }

   /**
    * The application of the user alice (employee "alice", jobs J1 and J2) with the day list's
    * columns name, duration, note and customer, customers booked only where customerwise; the job
    * list shows the job with its stopwatch.
    */
   private static Application application( boolean customerwise ) throws Exception {
      // A client id unique to this call names each H2 database, so every application gets empty
      // stores.
      String clientId = "daylist" + System.nanoTime();
      User user = new User( 1, clientId, "alice" );
      Application application = new UserApplication( user ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      application.addDatastore( new SQLDatastore( application, "Temp", "jdbc:h2:mem:temp" + clientId ) );
      application.addComponent( new ProjectileDirectoryService( application ) );
      DocumentHelper projectType = new DocumentHelper();
      projectType.put( "DocumentType=Project" );
      projectType.put( "FieldName=Description Type=STRING" );
      // A session template for Project documents with the single string field Description, added
      // for the Default datastore.
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( projectType.getDocument( null ), "Default", false ) );
      // the user's employee, whose time the tracker shows
      Document alice = stored( application, "Employee", "alice" );
      // The clients datastore is added after alice is stored; it holds the master configuration
      // saved below.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      Document master = application.create( "Clients", "TimeTracker" );
      master.setValue( "TimeTracker", new Value( "Default" ) );
      master.setValue( "Name", new Value( "Default" ) );
      // The columns are listed in lower case; the tests below ask hasDayListColumn for Customer
      // and Note.
      master.setValue( "OrderOfColumns", new Value( new ValueList( Arrays.asList( new Value( "name" ),
            new Value( "duration" ), new Value( "note" ), new Value( "customer" ) ) ) ) );
      master.setValue( "CustomerwiseTimeEntries", new Value( customerwise ) );
      // The job list shows only the stopwatch column of each job.
      master.setValue( "JobListOrder", new Value( new ValueList( Arrays.asList( new Value( "Job_StopWatch" ) ) ) ) );
      master.save();
      AccessManager accessManager = application.getAccessManager();
      accessManager.addUser( user );
      application.addComponent( new RoleBasedTTConfigAdapter( user, new ProjectileConfigRealm( clients, new RealmWorld() ),
            accessManager, application ) );
      stored( application, "Job", "J1", "Employee", alice );
      stored( application, "Job", "J2", "Employee", alice );
      return application;
   }

   private static Gui5TimeTrackerView tracker( Application application ) throws Exception {
      Projectile projectile = application.getComponentOfType( Projectile.class );
      return (Gui5TimeTrackerView) Gui5TimeTrackerViewAction.createView( projectile, projectile.getUser() );
   }

   @Test
   void theDayListShowsTheBookedTimesOfTheDayUnderItsCaption() throws Exception {
      Application application = application( true );
      Document alice = application.load( new DocumentLink( "Default", "Employee", new Value( "alice" ) ) );
      Document j1 = application.load( new DocumentLink( "Default", "Job", new Value( "J1" ) ) );
      Document j2 = application.load( new DocumentLink( "Default", "Job", new Value( "J2" ) ) );
      Document customer = stored( application, "Customer", "C1" );
      DateTime today = new DateTime();
      today.setMidnight( false );
      // Four bookings today: J1 at 2.5 h with note spec and customer C1, J2 at 1.25 h, J1 at 0.0
      // h, and a 4 h presence named Present.
      stored( application, "TimeBit", null, "Job", j1, "Date", today, "Time", 2.5, "Note", "spec", "Customer", customer );
      stored( application, "TimeBit", null, "Job", j2, "Date", today, "Time", 1.25 );
      // booked without hours: shown without a time, not as 00:00
      stored( application, "TimeBit", null, "Job", j1, "Date", today, "Time", 0.0 );
      stored( application, "WorkingTime", null, "Employee", alice, "Date", today, "Presence", "Present", "Duration", 4.0 );

      Gui5TimeTrackerView view = tracker( application );
      List<DayListRow> rows = view.getDayList();
      // One row per booking: three time bits and one presence.
      assertEquals( 4, rows.size() );
      // the view shows the rows
      assertEquals( 4, view.getDocument().collectionValue( "DayList" ).size() );
      // The first row carries the caption: the jobs' 2.5 + 1.25 + 0.0 = 3.75 h show as 3:45, and
      // the presence as 4:00.
      assertTrue( rows.get( 0 ).getDocument().stringValue( "Date" ).endsWith( " Job 3:45 h, Presence 4:00 h" ) );
      DayListRow j2Row = null;
      // The rows are told apart by What and Note, since their order is not checked here.
      for( DayListRow row : rows ) {
         Document document = row.getDocument();
         String what = document.stringValue( "What" );
         if( "Present".equals( what ) ) {
            // a presence books no customer
            assertTrue( document.getValue( "Customer" ).isNull() );
            assertFalse( document.getProperty( "Customer", "Enabled" ).booleanValue() );
         }
         else if( "spec".equals( document.stringValue( "Note" ) ) ) {
            assertEquals( "J1", what );
            assertEquals( 2, document.dateTimeValue( "Time" ).get( Calendar.HOUR_OF_DAY ) );
            assertEquals( 30, document.dateTimeValue( "Time" ).get( Calendar.MINUTE ) );
            assertEquals( customer.createDocumentLink(), document.documentLinkValue( "Customer" ) );
         }
         else if( "J2".equals( what ) ) {
            j2Row = row;
         }
         else {
            assertEquals( "J1", what );
            assertTrue( document.getValue( "Time" ).isNull() );
         }
      }
      // a changed time changes the day's caption
      j2Row.setFieldValue( "Time", time( 2, 0 ) );
      // J2 goes from 1:15 to 2:00, so the jobs sum to 2.5 + 2.0 = 4.5 h, shown as 4:30; the
      // presence stays at 4:00.
      assertTrue( rows.get( 0 ).getDocument().stringValue( "Date" ).endsWith( " Job 4:30 h, Presence 4:00 h" ) );
   }

   @Test
   void aTimeChangedInTheDayListIsStoredWithTheTracker() throws Exception {
      // Runs against a full test server as the user dora; the view is created for the employee
      // dora stored below.
      TestServer.runAs( 7345, "dora", application -> {
         Document dora = stored( application, "Employee", "dora" );
         Document job = stored( application, "Job", "J1", "Employee", dora );
         DateTime today = new DateTime();
         today.setMidnight( false );
         // A single J1 bit of 0.75 h, from 0000 to 0045.
         stored( application, "TimeBit", null, "Job", job, "Date", today, "Start", "0000", "End", "0045", "Time", 0.75 );
         Projectile projectile = application.getComponentOfType( Projectile.class );
         Gui5TimeTrackerView view = (Gui5TimeTrackerView) Gui5TimeTrackerViewAction.createView( projectile, dora );
         // The only row's time goes from 0:45 to 1:30, which is read as 1.5 h.
         view.getDayList().get( 0 ).setFieldValue( "Time", time( 1, 30 ) );
         assertTrue( view.save( true ) );

         // Reads the job's bit from the store rather than from the view, so the 1.5 h must have
         // been saved.
         Query bits = Query.create( false, "TimeBit" );
         bits.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
         assertEquals( 1.5, application.performQuery( bits ).getDocument( 0 ).doubleValue( "Time" ), 0.001 );
      } );
   }

   @Test
   void rowsFillOnlyTheShownColumnsAndARunningJobKeepsItsTime() throws Exception {
      // customer is in the order of columns, but customers are not booked customerwise
      Application application = application( false );
      Document j1 = application.load( new DocumentLink( "Default", "Job", new Value( "J1" ) ) );
      Document j2 = application.load( new DocumentLink( "Default", "Job", new Value( "J2" ) ) );
      DateTime today = new DateTime();
      today.setMidnight( false );
      // J1's bit names customer C1, yet with customerwise booking off no row shows a customer.
      stored( application, "TimeBit", null, "Job", j1, "Date", today, "Time", 1.0, "Customer",
            stored( application, "Customer", "C1" ) );
      // J2's bit runs from 0000 to 0100 and is marked Running, with no Time.
      stored( application, "TimeBit", null, "Job", j2, "Date", today, "Start", "0000", "End", "0100", "Running", true );
      Gui5TimeTrackerView view = tracker( application );

      List<DayListRow> rows = view.getDayList();
      // Customer is in the configured order, but it is not a shown column when customers are not
      // booked customerwise; Note is.
      assertFalse( view.hasDayListColumn( "Customer" ) );
      assertTrue( view.hasDayListColumn( "Note" ) );
      // No presence is stored, so only the two bits give rows.
      assertEquals( 2, rows.size() );
      for( DayListRow row : rows ) {
         Document document = row.getDocument();
         assertTrue( document.getValue( "Customer" ).isNull() );
         if( "J2".equals( document.stringValue( "What" ) ) ) {
            // the running job's time still counts: no time is written, its job stays
            assertTrue( document.getValue( "Time" ).isNull() );
            assertFalse( document.getProperty( "What", "Enabled" ).booleanValue() );
         }
         else {
            // J1's 1.0 h shows as 1:00.
            assertEquals( 1, document.dateTimeValue( "Time" ).get( Calendar.HOUR_OF_DAY ) );
         }
      }
   }

   /**
    * The lines of the tracker's job list: per line its job, with " start" where its stopwatch can be
    * started.
    */
   private static List<String> jobLines( JobListView list ) {
      List<String> lines = new ArrayList<String>();
      // Table rows are read from y = 1 upward until the first index with no component.
      for( int y = 1; list.get( "JobTable_0:" + y ) != null; y++ ) {
         String job = null;
         boolean start = false;
         // A button anywhere in the row marks a stopwatch that can be started; the job is the
         // caption of the last label in the row that has one.
         for( ViewComponent component : list.getAll( (byte) -1, "JobTable_0:" + y ) ) {
            start |= component.getType() == View.BUTTON;
            if( component.getType() == View.LABEL && ( (LabelComponent) component ).getCaption() != null ) {
               job = ( (LabelComponent) component ).getCaption();
            }
         }
         lines.add( start ? job + " start" : job );
      }
      return lines;
   }

   @Test
   void theJobListStartsTheStopwatchOfAnOpenJobAndKeepsTheUsersSorting() throws Exception {
      Application application = application( false );
      DateTime yesterday = new DateTime();
      yesterday.add( Calendar.DATE, -1 );
      // J3 was closed yesterday.
      stored( application, "Job", "J3", "Employee", application.load( new DocumentLink( "Default", "Employee",
            new Value( "alice" ) ) ), "Closed", yesterday );
      Gui5TimeTrackerView view = tracker( application );
      JobListView list = view.getJobListView();
      // the closed job is listed without a stopwatch
      assertEquals( Arrays.asList( "J1 start", "J2 start", "J3" ), jobLines( list ) );

      // Sorting by job in descending order reverses the list, with J3 first.
      application.performViewAction( list, "actionEvent:DESC_Sort_Job" );
      assertEquals( Arrays.asList( "J3", "J2 start", "J1 start" ), jobLines( list ) );
      // the user's sorting holds for the next tracker
      assertEquals( Arrays.asList( "J3", "J2 start", "J1 start" ), jobLines( tracker( application ).getJobListView() ) );

      TimeTrackerBase base = view.getTimeTrackerBase();
      // Starting and stopping J1's stopwatch through the list's actions leaves one period in the
      // tracker.
      application.performViewAction( list, "actionEvent:Start_J1" );
      assertTrue( base.isRunning( TTType.JOB, "J1" ) );
      application.performViewAction( list, "actionEvent:Stop_J1" );
      assertFalse( base.isRunning( TTType.JOB, "J1" ) );
      assertEquals( 1, base.periodCount( 0, -2, true, false ) );
   }

   @Test
   void aTimeTheTrackerRefusesInTheDayListIsShownAndTheSaveFails() throws Exception {
      // A second server run as the user dirk, with two bits on J5.
      TestServer.runAs( 7346, "dirk", application -> {
         Document dirk = stored( application, "Employee", "dirk" );
         Document job = stored( application, "Job", "J5", "Employee", dirk );
         DateTime today = new DateTime();
         today.setMidnight( false );
         // The bits run from 0000 to 0045 and from 0100 to 0200, with 15 minutes between them.
         stored( application, "TimeBit", null, "Job", job, "Date", today, "Start", "0000", "End", "0045", "Time", 0.75 );
         stored( application, "TimeBit", null, "Job", job, "Date", today, "Start", "0100", "End", "0200", "Time", 1.0 );
         Projectile projectile = application.getComponentOfType( Projectile.class );
         Gui5TimeTrackerView view = (Gui5TimeTrackerView) Gui5TimeTrackerViewAction.createView( projectile, dirk );
         // an hour and a half from midnight runs into the next booking
         for( DayListRow row : view.getDayList() ) {
            // Picks the 0.75 h bit by its 45 minutes; the 1.0 h bit shows 1:00 and stays as it is.
            if( row.getDocument().dateTimeValue( "Time" ).get( Calendar.MINUTE ) == 45 ) {
               row.setFieldValue( "Time", time( 1, 30 ) );
            }
         }
         assertFalse( view.save( true ) );
         // The refused time is reported as exactly one message.
         assertEquals( 1, view.getMessages().size() );

         // The store still has the bit at 0.75 h, so nothing of the refused change was written.
         Query bits = Query.create( false, "TimeBit" );
         bits.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
         bits.add( Query.exp( "Time", "=", new Value( 0.75 ) ) );
         assertEquals( 1, application.performQuery( bits ).getDocumentCount() );
      } );
   }

}
