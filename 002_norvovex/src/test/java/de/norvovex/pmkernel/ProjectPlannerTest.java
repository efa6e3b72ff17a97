/*
 * Tests ProjectPlanner scheduling and the views built on it. setUp makes a bare UserApplication on
 * fresh in-memory H2 stores and stores a Standard calendar of five 8-hour days. job puts each job
 * in a process of its own, and plan orders design's process before build's with an EndStart
 * timing, then runs calulateImpl forward or backward from a date. The field application is set by
 * setUp, or by the web test, and the helpers read it, so they only work after one of those has
 * run. Further tests cover the project table's JSON, planning in a web session, a job without
 * employee, and saving and loading JobPlannings.
 */
package de.norvovex.pmkernel;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.log.MemoryLog;

import de.norvovex.TestServer;
import de.norvovex.charts.ganttCharts.GanttTable;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.document.ProjectTimingDocument;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectPlanning.gui5.Gui5ProjectPlanning;
import de.norvovex.projectPlanning.grid.ProjectTable;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ProjectPlannerTest {

   /**
    * Used by the stored, job and planned helpers. The web test replaces it with its session, so
    * the helpers then write through that session.
    */
   private Application application;

   /**
    * Parses a yyyy-MM-dd date to midnight in the default time zone, the form in which planned
    * dates are compared.
    */
   private static Date date( String text ) throws Exception {
      return new SimpleDateFormat( "yyyy-MM-dd" ).parse( text );
   }

   private Document setUp() throws Exception {
      // The nanoTime suffix keeps each test's in-memory databases, both the default one and the
      // clients one, apart.
      String clientId = "planner" + System.nanoTime();
      application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class,
               PMEntityRealm.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      // The clients store gets its own in-memory database and is registered both as a datastore
      // and as a component.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      // The 8-hour working day of this calendar is what splits design's 12 hours into 8 hours and
      // then 4.
      stored( application, "Calendar", "Standard", "WorkingDaysWeek", 5.0, "WorkingHoursDay", 8.0 );
      return stored( application, "Project", "P1", "Active", "Active" );
   }

   /**
    * A job in a process of its own (the process id).
    */
   private Document job( String key, String processId, Object... values ) throws Exception {
      Document process = stored( application, "Process", processId, "ProcessId", processId );
      Document job = stored( application, "Job", key, values );
      // Closed and both planning dates are set to empty date values, so the planner starts from
      // jobs with no dates.
      job.setValue( "Closed", new Value( Value.TYPE_DATE ) );
      job.setValue( "BeginDatePlanning", new Value( Value.TYPE_DATE ) );
      job.setValue( "EndDatePlanning", new Value( Value.TYPE_DATE ) );
      job.setValue( "ProcessId", new Value( processId ) );
      job.setValue( "Process", new Value( process.createDocumentLink() ) );
      job.save();
      // The process is saved a second time, now listing the job it was created for.
      process.setValue( "Jobs", new Value( new ValueList( Arrays.asList( new Value( job.createDocumentLink() ) ) ) ) );
      process.save();
      return job;
   }

   /**
    * Design (12 hours of alice) comes before build (4 hours of bob); docs (2 hours of alice) and
    * a job without employee stand alone. Plans the project from the day and gives it back.
    */
   private ProjectDocument plan( String day, boolean forward ) throws Exception {
      Document project = setUp();
      Document alice = stored( application, "Employee", "alice", "Active", true, "WorkTime", 100.0 );
      Document bob = stored( application, "Employee", "bob", "Active", true, "WorkTime", 100.0 );
      Document design = job( "J1", "A", "Project", project, "Employee", alice, "EstimatedTime", 12.0 );
      Document build = job( "J2", "B", "Project", project, "Employee", bob, "EstimatedTime", 4.0 );
      Document docs = job( "J3", "C", "Project", project, "Employee", alice, "EstimatedTime", 2.0 );
      // the harmless mistake: a job without employee cannot be planned and keeps no dates
      Document nobody = job( "J4", "D", "Project", project, "EstimatedTime", 8.0 );
      project.setValue( "Jobs", new Value( new ValueList( Arrays.asList( new Value( design.createDocumentLink() ),
         new Value( build.createDocumentLink() ), new Value( docs.createDocumentLink() ), new Value( nobody.createDocumentLink() ) ) ) ) );
      project.save();
      ProjectDocument entity = new ProjectDocument( project );
      // The timing links J1's process to J2's process. With the order EndStart, build may begin
      // only after design ends.
      ProjectTimingDocument timing = new ProjectTimingDocument( find( entity, "J1" ).getProcess(), find( entity, "J2" ).getProcess(),
         application.getDatastore( "Default" ) );
      timing.setProjectOrder( "EndStart" );
      timing.save();

      CalculationProtocol protocol = new CalculationProtocol( new MemoryLog( application ) );
      // The planner works on the in-memory entity. The tests read its Job objects, and nothing
      // reaches the store unless the jobs are saved.
      ProjectPlanner.calulateImpl( application, entity, null, true, false, true, false, date( day ), forward, 8.0, protocol );
      return entity;
   }

   @Test
   void forwardPlanningRunsASuccessorProcessAfterItsPredecessor() throws Exception {
      // from Monday 12 January 2026
      ProjectDocument entity = plan( "2026-01-12", true );

      Job design = find( entity, "J1" );
      Job build = find( entity, "J2" );
      // Forward from Monday the 12th: alice works 8 of design's 12 hours on Monday and the
      // remaining 4 on Tuesday the 13th. bob's 4-hour build therefore starts on the 14th.
      assertEquals( date( "2026-01-12" ), design.getBeginDatePlanning() );
      assertEquals( date( "2026-01-13" ), design.getEndDatePlanning() );
      // build waits for the end of design, on the next day
      assertEquals( date( "2026-01-14" ), build.getBeginDatePlanning() );
      assertEquals( date( "2026-01-14" ), build.getEndDatePlanning() );
      // docs shares alice's days with design and ends by the second day
      assertEquals( date( "2026-01-13" ), find( entity, "J3" ).getEndDatePlanning() );
      // J4 has no employee, so it stays without dates and no error is raised.
      assertNull( find( entity, "J4" ).getBeginDatePlanning() );
   }

   @Test
   void backwardPlanningEndsAPredecessorBeforeItsSuccessorStarts() throws Exception {
      // back from Friday 16 January 2026
      ProjectDocument entity = plan( "2026-01-16", false );

      Job design = find( entity, "J1" );
      Job build = find( entity, "J2" );
      // Backward from Friday the 16th, build's 4 hours fit on that day alone.
      assertEquals( date( "2026-01-16" ), build.getBeginDatePlanning() );
      assertEquals( date( "2026-01-16" ), build.getEndDatePlanning() );
      // design ends the day before build begins: 8 hours on Thursday, 4 on Wednesday
      assertEquals( date( "2026-01-14" ), design.getBeginDatePlanning() );
      assertEquals( date( "2026-01-15" ), design.getEndDatePlanning() );
      // Planned backward, alice's 2-hour docs job ends on the start date itself.
      assertEquals( date( "2026-01-16" ), find( entity, "J3" ).getEndDatePlanning() );
      assertNull( find( entity, "J4" ).getEndDatePlanning() );
   }

   @Test
   void theProjectTableShowsThePlanAndSavesEditedRows() throws Exception {
      ProjectDocument planned = plan( "2026-01-12", true );
      // The planned dates are saved before the table is built from the project document.
      for ( Job job : planned.getJobs() ) {
         job.save();
      }
      Document project = planned.getDocument();
      ProjectTable table = new ProjectTable( project, Long.valueOf( 1 ) );

      JSONObject data = table.create( false );
      // The "e" array has one row per job, J4 included, with ids of the form J_ followed by the
      // job key and dates as yyyy-MM-dd. The "t" array lists the single EndStart timing.
      JSONArray rows = data.getJSONArray( "e" );
      assertEquals( 4, rows.length() );
      assertEquals( "2026-01-14", row( rows, "J_J2" ).getString( "start" ) );
      JSONArray timings = data.getJSONArray( "t" );
      assertEquals( 1, timings.length() );
      assertEquals( "EndStart", timings.getJSONObject( 0 ).getString( "type" ) );

      // the build moves to Friday; a row of no job of the project is passed over
      JSONObject build = new JSONObject();
      build.put( "id", "J_J2" );
      build.put( "start", "2026-01-16" );
      build.put( "end", "2026-01-16" );
      JSONObject stranger = new JSONObject();
      stranger.put( "id", "J_X" );
      stranger.put( "start", "2026-01-01" );
      JSONArray edited = new JSONArray();
      edited.put( stranger );
      edited.put( build );
      JSONObject save = new JSONObject();
      // The edited rows go in as a JSON string under "e", not as a nested array.
      save.put( "e", edited.toString() );
      table.save( save.toString() );

      // The job is reloaded from the store to prove the save reached it and did not just change
      // memory.
      Document stored = application.load( find( planned, "J2" ).getDocument().createDocumentLink() );
      assertEquals( date( "2026-01-16" ), stored.dateValue( "BeginDatePlanning" ).getTime() );
      assertEquals( "2026-01-16", row( table.create( true ).getJSONArray( "e" ), "J_J2" ).getString( "end" ) );
   }

   /**
    * On the application server a user's web GUI session opens the planning of a project from its
    * project table and calculates it forward from the project's begin: a job given a predecessor
    * in the predecessor column starts after it, an employee's jobs follow each other within the
    * working time, and the jobs store their dates, which the Gantt table shows; backward, the last
    * job ends on the project's end.
    */
   @Test
   void theProjectPlanningOfAWebGuiSessionPlansTheProjectsJobs() throws Exception {
      // The runner starts the application server, and the finally block stops it even when an
      // assert fails.
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         User user = new User( 7361, Server.getServer().getClientId(), "ann" );
         // The user must be known to the access manager before the web session is created for it.
         Server.getServer().getAccessManager().addUser( user );
         Gui5Application session = new Gui5Application( user );
         // From here on, every helper stores and loads through the web session.
         application = session;
         // Picks the first Monday at least seven days ahead, so the plan always starts on a Monday
         // in the future. For example, starting on a Wednesday it moves 7 days ahead and then 5
         // more.
         DateTime monday = new DateTime();
         monday.setMidnight( false );
         monday.add( Calendar.DAY_OF_MONTH, 7 );
         while ( monday.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) {
            monday.add( Calendar.DAY_OF_MONTH, 1 );
         }
         Document ann = stored( application, "Employee", "ann", "Active", true, "WorkTime", 100.0, "Status", "Fixed" );
         Document bob = stored( application, "Employee", "bob", "Active", true, "WorkTime", 100.0, "Status", "Fixed" );
         DateTime friday = new DateTime( monday );
         friday.add( Calendar.DAY_OF_MONTH, 4 );
         Document project = stored( application, "Project", "P1", "Active", "Active", "ProjectBeginDatePlanning", monday.getTime(),
            "ProjectEndDatePlanning", friday.getTime() );
         Document design = job( "J1", "A", "Project", project, "Employee", ann, "EstimatedTime", 12.0 );
         Document build = job( "J2", "B", "Project", project, "Employee", bob, "EstimatedTime", 4.0 );
         // docs takes 8 hours here, not the 2 it takes in plan.
         Document docs = job( "J3", "C", "Project", project, "Employee", ann, "EstimatedTime", 8.0 );
         // the jobs are not planned yet when the predecessor is set

         session.show( session.load( project.createDocumentLink() ) );
         // The "projectTable" action on the shown project opens the planning view as the current
         // view.
         session.performViewAction( session.getCurrentView(), "projectTable" );
         Gui5ProjectPlanning planning = (Gui5ProjectPlanning) session.getCurrentView();
         // Build's "pre" field is set to design's "preIdx", which makes design the predecessor of
         // build.
         planning.getView( build ).setFieldValue( "pre", planning.getView( design ).getFieldValue( "preIdx" ) );
         planning.performAction( session, "calculateForward", planning.getRef(), null, new HashMap<String, Value>(),
            session.getCurrentTransaction() );
         // design: 8 hours on Monday, 4 on Tuesday; docs takes the rest of ann's Tuesday; build waits for design
         assertEquals( Arrays.asList( day( monday, 0 ), day( monday, 1 ) ), planned( design ) );
         assertEquals( Arrays.asList( day( monday, 1 ), day( monday, 2 ) ), planned( docs ) );
         assertEquals( Arrays.asList( day( monday, 2 ), day( monday, 2 ) ), planned( build ) );
         Document chart = stored( application, "GanttChart", "G1", "ShowJobs", true, "Start", monday, "End", friday,
            "Inputdata", new ValueList( Arrays.asList( new Value( project.createDocumentLink() ) ) ) );
         // The consolidator is switched off only around the Gantt run, and the finally block
         // switches it back on even if the assertion fails.
         TimeTrackingConsolidator.setActive( false, session.currentTransaction() );
         try {
            assertTrue( new GanttTable( session ).execute( new DocumentBasedChartParameters( chart ), false ).getValid() );
         } finally {
            TimeTrackingConsolidator.setActive( true, session.currentTransaction() );
         }

         // backward from the project's end: build ends on it
         planning.performAction( session, "calculateBackward", planning.getRef(), null, new HashMap<String, Value>(),
            session.getCurrentTransaction() );
         // Planned backward, build ends on the project's end, which is friday.
         assertEquals( friday.getTime(), planned( build ).get( 1 ) );
      } finally {
         runner.stopServer();
      }
   }

   /** The stored planned begin and end of the job. */
   private java.util.List<Date> planned( Document job ) throws Exception {
      // Loading from the store shows the dates the planning saved, not in-memory values.
      Document stored = application.load( job.createDocumentLink() );
      return Arrays.asList( stored.dateValue( "BeginDatePlanning" ).getTime(), stored.dateValue( "EndDatePlanning" ).getTime() );
   }

   private static Date day( DateTime monday, int days ) {
      DateTime day = new DateTime( monday );
      day.add( Calendar.DAY_OF_MONTH, days );
      return day.getTime();
   }

   /**
    * Finds a table row by id. If the row is missing, it throws AssertionError naming the id, which
    * fails the test.
    */
   private static JSONObject row( JSONArray rows, String id ) {
      for ( int i = 0; i < rows.length(); i++ ) {
         if ( rows.getJSONObject( i ).getString( "id" ).equals( id ) ) {
            return rows.getJSONObject( i );
         }
      }
      throw new AssertionError( "no row " + id );
   }

   /**
    * Finds a job by id and fails the test with AssertionError naming the id if no such job exists.
    */
   private static Job find( Project project, String id ) {
      for ( Job job : project.getJobs() ) {
         if ( job.getId().equals( id ) ) {
            return job;
         }
      }
      throw new AssertionError( "no job " + id );
   }

   @Test
   void aSuccessorOfAJobWithoutEmployeeIsPlanned() throws Exception {
      Document project = setUp();
      Document bob = stored( application, "Employee", "bob", "Active", true, "WorkTime", 100.0 );
      Document nobody = job( "g3J1", "g3A", "Project", project, "EstimatedTime", 8.0 );
      Document build = job( "g3J2", "g3B", "Project", project, "Employee", bob, "EstimatedTime", 4.0 );
      project.setValue( "Jobs", new Value( new ValueList( Arrays.asList( new Value( nobody.createDocumentLink() ),
         new Value( build.createDocumentLink() ) ) ) ) );
      project.save();
      ProjectDocument entity = new ProjectDocument( project );
      ProjectTimingDocument timing = new ProjectTimingDocument( find( entity, "g3J1" ).getProcess(), find( entity, "g3J2" ).getProcess(),
         application.getDatastore( "Default" ) );
      timing.setProjectOrder( "EndStart" );
      timing.save();

      // This run passes a null protocol instead of a CalculationProtocol.
      ProjectPlanner.calulateImpl( application, entity, null, true, false, true, false, date( "2026-01-12" ), true, 8.0, null );
      // the job without employee is not planned and holds up no successor
      assertEquals( date( "2026-01-12" ), find( entity, "g3J2" ).getBeginDatePlanning() );
   }

   @Test
   void aChangedPlanningThatCannotBeStoredFailsTheSave() throws Exception {
      Document project = setUp();
      // A job with no estimated time, whose planned dates are set directly.
      Document job = job( "g89J1", "g89A", "Project", project );
      job.setValue( "BeginDatePlanning", new Value( date( "2026-01-12" ) ) );
      job.setValue( "EndDatePlanning", new Value( date( "2026-01-16" ) ) );
      job.save();
      Document planning = stored( application, "JobPlanning", null, "Job", job, "Date", date( "2026-01-12" ), "Time", 4.0 );
      // alice may read the planning but not change it
      planning.getAccessRights().setOthersAccess( AccessManager.READ );
      // Raising the 12th from the stored 4 hours to 6 needs write access to that planning. With
      // only read access, save must throw AccessException rather than pass over it.
      JobPlannings plannings = new JobPlannings( new JobDocument( job ), true );
      plannings.set( new DateTime( date( "2026-01-12" ) ), 6.0, null );
      assertThrows( AccessException.class, plannings::save );
   }

   @Test
   void aPlanningLoadedFromTheStoreGivesTheJobItLinks() throws Exception {
      Document project = setUp();
      Document job = job( "g5J1", "g5A", "Project", project );
      Document planning = stored( application, "JobPlanning", null, "Job", job, "Date", date( "2026-01-12" ), "Time", 4.0 );
      // The JobPlanning wraps a document freshly loaded from the store, and getJob must resolve
      // the job it links to.
      JobPlanning loaded = new JobPlanning( application.load( planning.createDocumentLink() ) );
      assertEquals( job.createDocumentLink(), loaded.getJob().getDocument().createDocumentLink() );
   }

}
