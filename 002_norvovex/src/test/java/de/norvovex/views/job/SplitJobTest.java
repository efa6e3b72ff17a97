/*
 * Drives the views SplitJob and ProjectTopDownPlanning through the commands performViewAction
 * hands to their listeners, and checks what the views store and show. Every test first calls
 * setUp, which builds a fresh application over in-memory H2 databases with one branch of five
 * 8-hour days. The helpers store, template and job then write the documents the views read, and
 * jobsOfProcess counts what a split left in the datastore. Results are read back from the view's
 * form fields, its messages and dialog, the list of shown views, and the stored documents read
 * again by their links. Job.checkEstimatedTime is called directly with hand-made jobs.
 */
package de.norvovex.views.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.util.ProjectTopDownPlanning;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import java.time.Duration;

/**
 * Splitting a stored job into several jobs of its process (SplitJob) and the top-down planning of a
 * project (ProjectTopDownPlanning), each opened as its starter opens it, on stored jobs in a branch
 * with 8 working hours a day; and the rule both rest on, Job.checkEstimatedTime.
 */
class SplitJobTest {

   /**
    * Set by setUp in each test; every helper below reads it, so no helper may run before setUp.
    */
   private Application application;

   /**
    * Stores a document whose key field is named like its type. For example, store( "Employee",
    * "alice", "Filiale", "Berlin" ) saves type Employee with Employee = alice and Filiale =
    * Berlin. The remaining values alternate field name and value; an odd count runs past the array
    * end, and an even slot that is not a String fails the cast.
    */
   private Document store( String type, String key, Object... values ) throws Exception {
      Document document = new DocumentImpl( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] );
      }
      document.save();
      return document;
   }

   /**
    * Registers a session template for the Default datastore from specs written as name:TYPE, so
    * "EstimatedTime:DOUBLE" becomes field EstimatedTime with property Type = DOUBLE. A spec
    * without a colon has no part[1] and throws.
    */
   private void template( String type, String... fields ) {
      Document definition = new DocumentImpl( application );
      definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( type ) );
      for( String field : fields ) {
         String[] part = field.split( ":" );
         // Each field's Value is built from Value.TYPE_STRING whatever the spec says; the spec's
         // type is carried only by the Type property set next.
         definition.setValue( part[0], new Value( Value.TYPE_STRING ) );
         definition.setProperty( part[0], "Type", part[1] );
      }
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( definition, "Default", false ) );
   }

   /**
    * Calendar.MARCH is the zero-based month constant, so march( 2 ) is 2 March 2026, a Monday,
    * from which the tests count working days.
    */
   private static DateTime march( int day ) {
      return new DateTime( 2026, Calendar.MARCH, day );
   }

   /** The application of alice with the Berlin branch (5 days of 8 hours), employees alice and bob. */
   private void setUp( int estimatedTimeCheckResponse ) throws Exception {
      // nanoTime makes the client id differ per call, and with it the names of the three in-memory
      // H2 databases below, so no test sees another test's documents.
      String clientId = "splitjob" + System.nanoTime();
      // getComponentOfType creates components from these three classes on first request, by
      // constructor injection.
      application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
      };
      // Default is added first; template() registers its templates under this same name.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      application.addDatastore( new SQLDatastore( application, "Temp", "jdbc:h2:mem:temp" + clientId ) );
      // The clients store runs on a plain JDBC connection to its own H2 database and is registered
      // both as a datastore and as a component, so it can be found either way.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      // An empty value list is set under SplitJob_Employees before any view opens.
      application.getCollectionManager().setCollection( "SplitJob_Employees", new com.cyteto.v20.document.ValueList() );
      // The Job template must exist before job() stores Job documents; the planning tests add the
      // Project template themselves.
      template( "Job", "Job:STRING", "Number:STRING", "Description:STRING", "BeginDatePlanning:DATETIME",
         "EndDatePlanning:DATETIME", "Occupation:LINK", "Employee:LINK", "Project:LINK", "ProcessId:STRING",
         "ProcessNumber:STRING", "Process:LINK", "EstimatedTime:DOUBLE", "TargetTime:DOUBLE", "ActualTime:DOUBLE" );
      store( "Config", "Config", "Filiale", "Berlin" );
      // The hour limits asserted below match this calendar: 5 working days of 8 hours, so 2 to 6
      // March gives 5 × 8 = 40 hours.
      store( "Calendar", "Berlin", "Filiale", "Berlin", "WorkingDaysWeek", 5.0, "WorkingHoursDay", 8.0 );
      // The check response comes from the parameter; every test here passes 2.
      store( ProjectileDefault.DOCUMENT_TYPE, ProjectileDefault.DOCUMENT_NAME, "EstimatedTimeCheckResponse", estimatedTimeCheckResponse );
      store( "Occupation", "DEV" );
      // alice and bob are stored in Berlin here; job() stores any employee it names, also in
      // Berlin.
      store( "Employee", "alice", "Filiale", "Berlin" );
      store( "Employee", "bob", "Filiale", "Berlin" );
   }

   /**
    * Stores a job with description Build, the given employee and the DEV occupation, planned over
    * those March days with estimatedTime hours. The employee document is stored again on each
    * call, so names not made in setUp exist too. The extra pairs are set after the defaults and
    * saved once more, so they can overwrite them, as planningOfAJobWithoutWorkingTime does with
    * the dates.
    */
   private Document job( String key, String employee, int beginDay, int endDay, double estimatedTime, Object... values ) throws Exception {
      // The occupation lookup needs setUp's DEV document; without it getDocument throws
      // DataNotFoundException.
      Document job = store( "Job", key, "Description", "Build", "Employee", store( "Employee", employee, "Filiale", "Berlin" ).createDocumentLink(),
         "Occupation", application.getDocument( new com.cyteto.v20.document.DocumentLink( "Default", "Occupation", new Value( "DEV" ) ) ).createDocumentLink(),
         "BeginDatePlanning", march( beginDay ), "EndDatePlanning", march( endDay ), "EstimatedTime", estimatedTime );
      for( int i = 0; i < values.length; i += 2 ) {
         job.setValue( (String) values[i], values[i + 1] );
      }
      job.save();
      return job;
   }

   /**
    * All Job documents whose ProcessId equals the id; the tests count them to see how many jobs a
    * split left in the process.
    */
   private CollectionDocument jobsOfProcess( String processId ) {
      Query query = Query.create( false, "Job" );
      query.add( Query.exp( "ProcessId", "=", new Value( processId ) ) );
      return application.performQuery( query );
   }

   @Test
   void aStoredJobIsSplitOntoAnotherEmployeeUnlessTheTimeExceedsTheSpan() throws Exception {
      setUp( 2 );
      // process PR1: alice's job, Monday 2 to Friday 6 March (40 working hours)
      Document first = job( "J1", "alice", 2, 6, 30.0, "ProcessId", "PR1", "ProcessNumber", "P-1" );

      // the plan view's "SplitJob" button opens the view on the job
      SplitJob view = new SplitJob( application, first, false, false, null );
      // Row 0 of the view's form starts with the job it was opened on: alice and her 30 hours.
      application.show( view );
      Document form = view.getDocument();
      assertEquals( "alice", form.documentLinkValue( "Employee_0" ).getKey().stringValue() );
      assertEquals( 30.0, form.doubleValue( "Duration_0" ), 0.001 );

      // the harmless mistake: 50 hours for bob do not fit into the 40 of the week; nothing is saved
      Document bob = application.getDocument( new com.cyteto.v20.document.DocumentLink( "Default", "Employee", new Value( "bob" ) ) );
      // Row 1 is a new row; its employee and Duration are all the view gets for the added job.
      form.setValue( "Employee_1", bob.createDocumentLink() );
      form.setValue( "Duration_1", 50.0 );
      // 50 exceeds the 40 hours of 2 to 6 March, so Save refuses: the process still holds one job,
      // and the view's last message gives the reason.
      application.performViewAction( view, "actionEvent:Save" );
      assertEquals( 1, jobsOfProcess( "PR1" ).getDocumentCount() );
      assertTrue( view.getMessages().get( view.getMessages().size() - 1 ).getText().contains( "time exceeds possible time" ) );

      // 20 hours fit: bob's job joins the process, alice keeps hers with 25 hours
      form = view.getDocument();
      // bob is set again on row 1, so the retry does not rely on what the refused Save left in the
      // form.
      form.setValue( "Employee_1", bob.createDocumentLink() );
      form.setValue( "Duration_1", 20.0 );
      form.setValue( "Duration_0", 25.0 );
      // 25 + 20 hours both fit the 40-hour span, and Confirm, unlike Save (see the double-save
      // test), closes the view after storing.
      application.performViewAction( view, "actionEvent:Confirm" );
      CollectionDocument jobs = jobsOfProcess( "PR1" );
      assertEquals( 2, jobs.getDocumentCount() );
      double alice = 0, bobs = 0;
      // Both jobs must carry the ProcessNumber and Description of the job that was split; any job
      // not alice's counts as bob's.
      for( Document job : jobs ) {
         assertEquals( "P-1", job.stringValue( "ProcessNumber" ) );
         assertEquals( "Build", job.stringValue( "Description" ) );
         if( job.documentLinkValue( "Employee" ).getKey().stringValue().equals( "alice" ) ) {
            alice = job.doubleValue( "EstimatedTime" );
         } else {
            bobs = job.doubleValue( "EstimatedTime" );
         }
      }
      assertEquals( 25.0, alice, 0.001 );
      assertEquals( 20.0, bobs, 0.001 );
      assertFalse( application.getViews().contains( view ) );
   }

   @Test
   void theTopDownPlanningSavesTheJobsOfTheProjectAndStopsAtOneThatCannotBeDone() throws Exception {
      setUp( 2 );
      // Project documents need their own template; it is added after setUp, next to the Job
      // template in the Default session templates.
      template( "Project", "Project:STRING", "Description:STRING", "ProjectBeginDatePlanning:DATETIME",
         "ProjectEndDatePlanning:DATETIME", "ProjectTimePlanning:DOUBLE", "ProjectBudget:DOUBLE", "Jobs:COLLECTION",
         "Subprojects:COLLECTION", "ProjectManagers:COLLECTION", "Fixed:BOOLEAN" );
      Document project = store( "Project", "P1", "Description", "Shop", "ProjectBeginDatePlanning", march( 2 ),
         "ProjectEndDatePlanning", march( 13 ) );
      // design spans 2 to 6 March, 40 hours, enough for its 30.
      Document design = job( "J1", "alice", 2, 6, 30.0, "Project", project.createDocumentLink() );
      // the harmless mistake: bob's job asks 30 hours of the two days Thursday and Friday (16)
      Document launch = job( "J2", "bob", 5, 6, 30.0, "Project", project.createDocumentLink() );
      // each job in a process of its own
      for( Document job : new Document[] { design, launch } ) {
         // Each job gets a Process document holding its link, is linked back and saved, then
         // appended to the project's Jobs; the project is saved once after the loop.
         Document process = store( "Process", "PR" + job.stringValue( "Job" ), "Jobs", new Value( Arrays.asList( new Value( job.createDocumentLink() ) ) ) );
         job.setValue( "Process", process.createDocumentLink() );
         job.save();
         project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
      }
      project.save();

      // the project's action "TopDownPlanning" shows the view on the project
      ProjectTopDownPlanning view = new ProjectTopDownPlanning( project );
      application.show( view );
      // Both jobs are described Build here; the later check that design received "Design" relies
      // on row 0 being design, the first job appended.
      assertEquals( "Build", view.getDocument().stringValue( "JobName_1" ) );
      view.getDocument().setValue( "JobName_0", "Design" );
      // Each edit is followed by Update and then Apply, in this order in both rounds.
      application.performViewAction( view, "actionEvent:Update" );

      // Apply saves the project and the jobs in their order: the first, then stops at bob's
      application.performViewAction( view, "actionEvent:Apply" );
      // design is read again by its link, so the assertion sees what was stored, not the document
      // held in this test.
      Document stored = application.getDocument( design.createDocumentLink() );
      assertEquals( "Design", stored.stringValue( "Description" ) );
      // The view staying open is how the stop at bob's job shows.
      assertTrue( application.getViews().contains( view ) );

      // bob's job on the whole week fits: Apply saves it and closes the view
      view.getDocument().setValue( "JobBegin_1", march( 2 ) );
      // With the begin moved to Monday 2 March, bob's job spans 5 × 8 = 40 hours, enough for its
      // 30.
      view.getDocument().setValue( "JobName_1", "Launch" );
      application.performViewAction( view, "actionEvent:Update" );
      application.performViewAction( view, "actionEvent:Apply" );
      assertEquals( "Launch", application.getDocument( launch.createDocumentLink() ).stringValue( "Description" ) );
      assertFalse( application.getViews().contains( view ) );
   }

   @Test
   void theEstimatedTimeMustFitIntoTheWorkingDaysOfTheEmployeesBranch() throws Exception {
      setUp( 2 );
      Projectile projectile = application.getComponentOfType( Projectile.class );
      // Monday 2 to Tuesday 10 March: seven working days, 56 hours
      Document job = job( "J1", "alice", 2, 10, 56.0 );
      // checkEstimatedTime writes its reason into the LocalizedString it is given.
      LocalizedString description = new LocalizedString( null, "" );
      // 56 hours equal the limit of the seven working days and pass; one hour more fails, and the
      // reason names the limit of 56.
      assertTrue( Job.checkEstimatedTime( job, projectile, description ) );
      job.setValue( "EstimatedTime", 57.0 );
      assertFalse( Job.checkEstimatedTime( job, projectile, description ) );
      assertTrue( description.toString().contains( "56" ) );
      // an abstract employee is not checked; a job without dates neither
      Document alice = job.followLink( "Employee" );
      // alice is saved as Abstract, and the same job with its unsaved 57 hours then passes.
      alice.setValue( "Status", "Abstract" );
      alice.save();
      assertTrue( Job.checkEstimatedTime( job, projectile, new LocalizedString( null, "" ) ) );
      // The second job asks 99 hours of a single 8-hour day; clearing EndDatePlanning in memory,
      // without a save, is enough for the check to pass.
      Document undated = job( "J2", "bob", 2, 2, 99.0 );
      undated.setValue( "EndDatePlanning", new Value( Value.TYPE_DATETIME ) );
      assertTrue( Job.checkEstimatedTime( undated, projectile, new LocalizedString( null, "" ) ) );
   }

   @Test
   void theTopDownPlanningEndsWhenFixedJobsAlreadyUseUpTheProjectTime() throws Exception {
      setUp( 2 );
      template( "Project", "Project:STRING", "Description:STRING", "ProjectBeginDatePlanning:DATETIME",
         "ProjectEndDatePlanning:DATETIME", "ProjectTimePlanning:DOUBLE", "ProjectBudget:DOUBLE", "Jobs:COLLECTION",
         "Subprojects:COLLECTION", "ProjectManagers:COLLECTION", "Fixed:BOOLEAN" );
      // a Saturday at least a week ahead, and the Monday before it
      DateTime saturday = new DateTime().dateOnly();
      // Dates are taken from today. For example, from a Wednesday, +7 lands on the next Wednesday,
      // and the loop moves on to that week's Saturday; monday is 5 days earlier, and end, 20 days
      // after the Saturday, is a Friday.
      saturday.add( Calendar.DAY_OF_MONTH, 7 );
      while( saturday.get( Calendar.DAY_OF_WEEK ) != Calendar.SATURDAY ) {
         saturday.add( Calendar.DAY_OF_MONTH, 1 );
      }
      DateTime monday = new DateTime( saturday );
      monday.add( Calendar.DAY_OF_MONTH, -5 );
      DateTime end = new DateTime( saturday );
      end.add( Calendar.DAY_OF_MONTH, 20 );
      // carol and dave work full time from a month before
      DateTime contractBegin = new DateTime( monday );
      // The contract starts 30 days before monday, so the whole planning span lies inside it.
      contractBegin.add( Calendar.DAY_OF_MONTH, -30 );
      Document contract = store( "EmployeeContract", "TDC", "ContractBegin", contractBegin, "WorkTime", 100.0 );
      Document project = store( "Project", "PTD", "Description", "Fair", "ProjectBeginDatePlanning", monday,
         "ProjectEndDatePlanning", end, "ProjectTimePlanning", 10.0 );
      // 20 hours of carol's job, to be fixed in the view, exceed the project's 10; dave's job starts on the Saturday
      String[][] jobs = { { "TD1", "carol", "Booth" }, { "TD2", "dave", "Flyer" } };
      // carol and dave are stored here with Active and the contract; job() would store them
      // without a contract.
      for( String[] values : jobs ) {
         Document employee = store( "Employee", values[1], "Filiale", "Berlin", "Active", true,
            "Contracts", new Value( Arrays.asList( new Value( contract.createDocumentLink() ) ) ) );
         // carol's job starts on monday with 20 hours, dave's on the Saturday with none; both end
         // on end.
         Document job = store( "Job", values[0], "Description", values[2], "Employee", employee.createDocumentLink(),
            "Occupation", application.getDocument( new com.cyteto.v20.document.DocumentLink( "Default", "Occupation", new Value( "DEV" ) ) ).createDocumentLink(),
            "BeginDatePlanning", values[1].equals( "carol" ) ? monday : saturday, "EndDatePlanning", end,
            "EstimatedTime", values[1].equals( "carol" ) ? 20.0 : 0.0, "Project", project.createDocumentLink() );
         Document process = store( "Process", "PR" + values[0], "Jobs", new Value( Arrays.asList( new Value( job.createDocumentLink() ) ) ) );
         job.setValue( "Process", process.createDocumentLink() );
         job.save();
         project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
      }
      project.save();

      ProjectTopDownPlanning view = new ProjectTopDownPlanning( project );
      application.show( view );
      // The test does not rely on the row order: the Booth row is found by its name, and the other
      // row is 1 - boothRow.
      int boothRow = "Booth".equals( view.getDocument().stringValue( "JobName_0" ) ) ? 0 : 1;
      view.getDocument().setValue( "JobFixed_" + boothRow, true );
      // The preemptive timeout fails the test if Recalculate has not returned within 60 s, instead
      // of letting it hang.
      assertTimeoutPreemptively( Duration.ofSeconds( 60 ),
         () -> application.performViewAction( view, "actionEvent:Recalculate" ) );
      // nothing is left for dave's job
      assertEquals( "Flyer", view.getDocument().stringValue( "JobName_" + ( 1 - boothRow ) ) );
      // The fixed 20 hours already exceed the project's 10, so Recalculate leaves 0 for the open
      // job and keeps 20 for the fixed one.
      assertEquals( 0.0, view.getDocument().doubleValue( "JobTime_" + ( 1 - boothRow ) ), 1e-9 );
      assertEquals( 20.0, view.getDocument().doubleValue( "JobTime_" + boothRow ), 1e-9 );
   }

   /** Project PNC with a planned time of 10 hours from next Monday and a job of erik, who has no contract. */
   private ProjectTopDownPlanning planningOfAJobWithoutWorkingTime( double estimatedTime ) throws Exception {
      template( "Project", "Project:STRING", "Description:STRING", "ProjectBeginDatePlanning:DATETIME",
         "ProjectEndDatePlanning:DATETIME", "ProjectTimePlanning:DOUBLE", "ProjectBudget:DOUBLE", "Jobs:COLLECTION",
         "Subprojects:COLLECTION", "ProjectManagers:COLLECTION", "Fixed:BOOLEAN" );
      // monday is the first Monday at least 7 days after today; the project and the job both begin
      // and end on it, so the span is a single day.
      DateTime monday = new DateTime().dateOnly();
      monday.add( Calendar.DAY_OF_MONTH, 7 );
      while( monday.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) {
         monday.add( Calendar.DAY_OF_MONTH, 1 );
      }
      Document project = store( "Project", "PNC", "Description", "Stand", "ProjectBeginDatePlanning", monday,
         "ProjectEndDatePlanning", monday, "ProjectTimePlanning", 10.0 );
      // job() stores erik in Berlin without Contracts; the pairs given here overwrite its March
      // dates with monday.
      Document job = job( "JNC", "erik", 2, 6, estimatedTime, "Project", project.createDocumentLink(),
         "BeginDatePlanning", monday, "EndDatePlanning", monday );
      // The Process is stored holding the job's link, and then the job is linked to it and saved
      // again.
      job.setValue( "Process", store( "Process", "PRNC", "Jobs", new Value( Arrays.asList( new Value( job.createDocumentLink() ) ) ) ).createDocumentLink() );
      job.save();
      project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
      project.save();
      // The view is returned shown; the caller fixes rows or performs Recalculate on it.
      ProjectTopDownPlanning view = new ProjectTopDownPlanning( project );
      application.show( view );
      return view;
   }

   @Test
   void theEndOfAFixedJobOfAnEmployeeWithoutWorkingTimeIsNotSearchedForever() throws Exception {
      setUp( 2 );
      ProjectTopDownPlanning view = planningOfAJobWithoutWorkingTime( 20.0 );
      // Row 0 is the only job; it is fixed here with its 20 hours.
      view.getDocument().setValue( "JobFixed_0", true );
      // Recalculate must end within the timeout although erik has no working time; the result
      // shows as the view's dialog message.
      assertTimeoutPreemptively( Duration.ofSeconds( 60 ),
         () -> application.performViewAction( view, "actionEvent:Recalculate" ) );
      // the 20 hours do not fit into the job's one day
      assertTrue( view.getDialog().getMessage().contains( "exceeds the working time" ) );
   }

   @Test
   void thePlanningOfAnOpenJobOfAnEmployeeWithoutWorkingTimeEnds() throws Exception {
      setUp( 2 );
      // With 0 estimated hours and no fixing, the job stays open; Recalculate must still end and
      // give it 0 hours.
      ProjectTopDownPlanning view = planningOfAJobWithoutWorkingTime( 0.0 );
      assertTimeoutPreemptively( Duration.ofSeconds( 60 ),
         () -> application.performViewAction( view, "actionEvent:Recalculate" ) );
      assertEquals( 0.0, view.getDocument().doubleValue( "JobTime_0" ), 1e-9 );
   }

   @Test
   void distributingOverExistingSchedulesWaitsForTheConfirmation() throws Exception {
      setUp( 2 );
      // process PR-DIST: jon's job, Monday 2 to Friday 6 March, already scheduled
      Document first = job( "JDIST", "jon", 2, 6, 30.0, "ProcessId", "PR-DIST", "ProcessNumber", "P-DIST" );
      // The ProjectPlanning document links the job; with it, Distribute asks for a confirmation
      // before it changes a row.
      store( "ProjectPlanning", "PPDIST", "Job", first.createDocumentLink() );

      SplitJob view = new SplitJob( application, first, false, false, null );
      application.show( view );
      Document form = view.getDocument();
      form.setValue( "Employee_1", store( "Employee", "kim", "Filiale", "Berlin" ).createDocumentLink() );
      form.setValue( "Duration_1", 10.0 );
      form.setValue( "Percentage_0", 50.0 );
      form.setValue( "Percentage_1", 50.0 );
      // Distribute only opens a dialog whose first caption is Yes; Duration_1 keeps its 10 until
      // the answer comes.
      application.performViewAction( view, "actionEvent:Distribute" );
      assertEquals( "Yes", view.getDialog().getCaptions()[0] );
      assertEquals( 10.0, view.getDocument().doubleValue( "Duration_1" ), 1e-9 );

      // confirmed: the 40 hours are shared half and half
      application.performViewAction( view, "actionEvent:DistributeYes" );
      // DistributeYes applies the percentages to the 40 hours of 2 to 6 March: 50 % of 40 is 20,
      // not 50 % of the job's 30.
      assertEquals( 20.0, view.getDocument().doubleValue( "Duration_1" ), 1e-9 );
   }

   @Test
   void aJobWithoutOccupationIsSplitOntoAnotherEmployee() throws Exception {
      setUp( 2 );
      // process PR-NOOCC: dora's job without an occupation, Monday 2 to Friday 6 March
      Document lone = job( "JNOOCC", "dora", 2, 6, 30.0, "ProcessId", "PR-NOOCC", "ProcessNumber", "P-NOOCC" );
      // An empty document link replaces the DEV occupation and is saved, so the view opens on a
      // job without one.
      lone.setValue( "Occupation", new Value( Value.TYPE_DOCUMENT_LINK ) );
      lone.save();

      SplitJob view = new SplitJob( application, lone, false, false, null );
      application.show( view );
      Document form = view.getDocument();
      form.setValue( "Employee_1", store( "Employee", "emil", "Filiale", "Berlin" ).createDocumentLink() );
      form.setValue( "Duration_1", 10.0 );
      // Confirm must still store emil's 10-hour job in the process and close the view.
      application.performViewAction( view, "actionEvent:Confirm" );
      assertEquals( 2, jobsOfProcess( "PR-NOOCC" ).getDocumentCount() );
      assertFalse( application.getViews().contains( view ) );
   }

   @Test
   void aNewJobSavedWithoutClosingTheViewIsNotCreatedAgainByTheNextSave() throws Exception {
      setUp( 2 );
      // process PR-TWICE: fred's job, Monday 2 to Friday 6 March
      Document first = job( "JTWICE", "fred", 2, 6, 30.0, "ProcessId", "PR-TWICE", "ProcessNumber", "P-TWICE" );

      SplitJob view = new SplitJob( application, first, false, false, null );
      application.show( view );
      Document form = view.getDocument();
      form.setValue( "Employee_1", store( "Employee", "gina", "Filiale", "Berlin" ).createDocumentLink() );
      form.setValue( "Duration_1", 10.0 );
      // Save stores gina's job as a second job of the process and keeps the view open.
      application.performViewAction( view, "actionEvent:Save" );
      assertEquals( 2, jobsOfProcess( "PR-TWICE" ).getDocumentCount() );

      // saved again unchanged: gina's job is the one just saved, no second one is made
      application.performViewAction( view, "actionEvent:Save" );
      // The second Save must treat row 1 as the job already stored, so the count stays at 2.
      CollectionDocument jobs = jobsOfProcess( "PR-TWICE" );
      assertEquals( 2, jobs.getDocumentCount() );
      assertTrue( application.getViews().contains( view ) );
   }

   @Test
   void aJobWithoutPlanningDatesIsAddedToTheProcessWithTheProcessDates() throws Exception {
      setUp( 2 );
      // process PR-ADD: hugo's job, Monday 2 to Friday 6 March; ida's job of another process has no planning dates
      Document first = job( "JADD", "hugo", 2, 6, 30.0, "ProcessId", "PR-ADD", "ProcessNumber", "P-ADD" );
      Document loose = job( "JLOOSE", "ida", 2, 6, 10.0, "ProcessId", "PR-LOOSE", "ProcessNumber", "P-LOOSE" );
      // Both planning dates are cleared and saved; the job still belongs to PR-LOOSE.
      loose.setValue( "BeginDatePlanning", new Value( Value.TYPE_DATETIME ) );
      loose.setValue( "EndDatePlanning", new Value( Value.TYPE_DATETIME ) );
      loose.save();

      SplitJob view = new SplitJob( application, first, false, false, null );
      application.show( view );
      // The clipboard is that of the application's user, alice; PasteJobs reads ida's job from it
      // into row 1.
      application.getPersonalClipboard().addAndSave( loose );
      application.performViewAction( view, "actionEvent:PasteJobs" );
      assertEquals( "ida", view.getDocument().documentLinkValue( "Employee_1" ).getKey().stringValue() );

      // Confirm adds the pasted job to PR-ADD, giving two jobs there.
      application.performViewAction( view, "actionEvent:Confirm" );
      assertEquals( 2, jobsOfProcess( "PR-ADD" ).getDocumentCount() );
      // Read again by its link, ida's job must now carry the dates of the first job, 2 and 6
      // March; compare must return 0 for each.
      Document added = application.getDocument( loose.createDocumentLink() );
      assertEquals( 0, march( 2 ).compare( added.dateValue( "BeginDatePlanning" ) ) );
      assertEquals( 0, march( 6 ).compare( added.dateValue( "EndDatePlanning" ) ) );
   }

}
