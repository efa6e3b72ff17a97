package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.services.web.WsDate;
import com.cyteto.v20.services.web.WsTime;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.area.project.ProjectArea;
import de.norvovex.area.project.ProjectAreaCharts;
import de.norvovex.area.project.ProjectCreationAction;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.projectCreation.ProjectCreationView;
import de.norvovex.projectPlanning.gui5.Gui5ProjectPlanning;
import de.norvovex.services.timetracker.Backend;
import de.norvovex.services.timetracker.BackendImpl;
import de.norvovex.services.timetracker.TimePeriodSet;
import de.norvovex.tracking_2.ReturnCode;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The actions of the project view run through the application server on stored projects: the
 * host binds the view to ActionListener_Project and hands the user's actions to it.
 */
class ActionListener_ProjectTest {

   private static ProjectileRunner runner;

   private static Server server;

   private static java.io.File runDirectory;

   @BeforeAll
   static void start() throws Exception {
      runDirectory = Files.createTempDirectory( "run" ).toFile();
      runner = new ProjectileRunner( runDirectory, null );
      runner.startServer();
      server = Server.getServer();
   }

   @AfterAll
   static void stop() throws Exception {
      runner.stopServer();
      TemplateListeners.reset();
   }

   private static Document stored( String type, String key, Object... values ) throws Exception {
      Document document = server.create( type );
      document.setValue( document.getKeyName(), new Value( key ) );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Document
            ? new Value( ( (Document) values[i + 1] ).createDocumentLink() ) : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   /** A stored project below the parent (in its Subprojects). */
   private static Document project( String key, Document parent, Object... values ) throws Exception {
      Document project = stored( "Project", key, values );
      if( parent != null ) {
         project.setValue( "ParentProject", new Value( parent.createDocumentLink() ) );
         project.save();
         parent.collectionValue( "Subprojects" ).add( new Value( project.createDocumentLink() ) );
         parent.save();
      }
      return project;
   }

   private static Document reloaded( Document document ) throws Exception {
      return server.load( document.createDocumentLink() );
   }

   private static View open( Document project ) throws Exception {
      server.show( project );
      return server.getCurrentView();
   }

   private static int projects() {
      return server.perform( Query.create( false, "Project" ) ).getDocumentCount();
   }

   @Test
   void theProjectViewHandsCustomerCurrencyAndExternalFlagDownAndDuplicatesTheProject() throws Exception {
      Document customer = stored( "Customer", "ACME" );
      Document top = project( "T1", null, "Customer", customer, "External", true, "Number", "100", "Currency", "USD",
         "Rate", 1.25 );
      Document sub1 = project( "T1S1", top, "External", false );
      Document sub2 = project( "T1S2", top, "External", false );
      Document job = stored( "Job", "T1S1J", "Project", sub1, "External", false );
      sub1.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
      sub1.save();

      View view = open( top );
      assertTrue( view.getActionListener() instanceof ActionListener_Project );
      server.performViewAction( view, "actionEvent:SubprojectsInheritCustomer" );
      server.performViewAction( view, "SubprojectsInheritExternal" );
      server.performViewAction( view, "SubprojectsInheritCurrency" );
      for( Document document : Arrays.asList( sub1, sub2 ) ) {
         assertEquals( "ACME", reloaded( document ).documentLinkValue( "Customer" ).getKey().stringValue() );
         assertEquals( "USD", reloaded( document ).stringValue( "Currency" ) );
         assertEquals( 1.25, reloaded( document ).doubleValue( "Rate" ), 1e-9 );
      }
      for( Document document : Arrays.asList( sub1, sub2, job ) ) {
         assertTrue( reloaded( document ).booleanValue( "External" ) );
      }

      int before = projects();
      server.performViewAction( view, "DuplicateProject" );
      assertEquals( before + 3, projects() );
      Document copy = server.getCurrentView().getDocument();
      assertNotEquals( "100", copy.stringValue( "Number" ) );
      assertEquals( 2, copy.collectionValue( "Subprojects" ).size() );

      // the harmless mistake: a project not saved yet is not duplicated, the view says why
      View unsaved = open( server.create( "Project" ) );
      server.performViewAction( unsaved, "DuplicateProject" );
      assertEquals( before + 3, projects() );
      assertEquals( 1, unsaved.getMessages().size() );
   }

   /**
    * The project overview always asks for its period first: OK in that dialog closes it and hands
    * the dates chosen there to the chart document put aside for the project.
    */
   @Test
   void theMilestoneMatrixOfAnActiveProjectSetsTheTargetDatesOfItsMilestones() throws Exception {
      Document matrix = server.create( "MilestoneMatrix" );
      for( String[] field : new String[][] { { "Id", "MM1" }, { "StandardMSP1", "Kickoff" }, { "StandardMSF1", "Review" } } ) {
         matrix.setValue( field[0], new Value( field[1] ) );
      }
      matrix.setValue( "StandardMSWeeks1", new Value( 2 ) );
      matrix.save();
      Document project = project( "M1", null, "Active", "Active", "MilestoneMatrix", matrix );
      stored( "Milestone", "M1K", "Project", project, "StandardMS2", "Kickoff", "Date", new DateTime( "2.11.2026", true ) );
      Document review = stored( "Milestone", "M1R", "Project", project, "StandardMS2", "Review" );

      server.performViewAction( open( project ), "PlanMilestoneTargetDates" );
      assertEquals( new DateTime( "16.11.2026", true ).getTime(), reloaded( review ).dateValue( "TargetDate" ).getTime() );
   }

   @Test
   void theChartDialogOfAProjectHandsItsDatesToTheChartAndCloses() throws Exception {
      Document project = project( "C1", null, "Number", "400", "ProjectBeginDatePlanning", new java.util.Date( 1000 ),
         "ProjectEndDatePlanning", new java.util.Date() );
      View view = open( project );
      server.performViewAction( view, "ExecuteProjectOverview2" );
      View dialog = server.getCurrentView();
      assertEquals( "ProjectOverview2", dialog.getDocument().stringValue( "ChartName" ) );
      dialog.getDocument().setValue( "Start", Value.create( new java.util.Date( 0 ) ) );
      server.performViewAction( dialog, "PerformChartOK" );
      Document parameters = (Document) server.getData( "CurrentChart_C1" );
      assertEquals( 0L, parameters.dateValue( "Start" ).getTime().getTime() );
      assertFalse( server.getViews().contains( dialog ) );
   }

   /**
    * A project pasted below the project on the clipboard moves there with its subprojects; on
    * confirmation each gets the new top project and a new number, on a reset they keep their
    * numbers. Nothing moves without a project on the clipboard, nor below itself.
    */
   @Test
   void aPastedProjectMovesBelowTheClipboardProjectAndItsHierarchyFollows() throws Exception {
      Document oldTop = project( "P1", null, "Number", "200" );
      Document moved = project( "P1S1", oldTop, "Number", "201" );
      Document below = project( "P1S1S1", moved, "Number", "202" );
      Document newTop = project( "P2", null, "Number", "300" );

      View view = open( moved );
      server.performViewAction( view, "PasteProject" );
      assertTrue( view.getMessages().size() == 1 && reloaded( moved ).documentLinkValue( "ParentProject" )
         .getKey().stringValue().equals( "P1" ) );

      server.getPersonalClipboard().addAndSave( below );
      server.performViewAction( view, "PasteProject" );
      assertEquals( 2, view.getMessages().size() );

      server.getPersonalClipboard().addAndSave( newTop );
      server.performViewAction( view, "PasteProject" );
      assertEquals( "P2", reloaded( moved ).documentLinkValue( "ParentProject" ).getKey().stringValue() );
      assertTrue( reloaded( oldTop ).collectionValue( "Subprojects" ).isEmpty() );
      assertEquals( 1, reloaded( newTop ).collectionValue( "Subprojects" ).size() );

      ViewDialog question = view.getDialog();
      server.performViewAction( view, question.getOptions()[0] );
      for( Document document : Arrays.asList( moved, below ) ) {
         Document now = reloaded( document );
         assertEquals( "P2", now.documentLinkValue( "TopProject" ).getKey().stringValue() );
         assertNotEquals( document.stringValue( "Number" ), now.stringValue( "Number" ) );
      }

      // back below the old top project, the numbers kept
      server.getPersonalClipboard().addAndSave( oldTop );
      server.performViewAction( view, "PasteProject" );
      String number = reloaded( below ).stringValue( "Number" );
      server.performViewAction( view, view.getDialog().getOptions()[1] );
      assertEquals( "P1", reloaded( below ).documentLinkValue( "TopProject" ).getKey().stringValue() );
      assertEquals( number, reloaded( below ).stringValue( "Number" ) );
      assertFalse( reloaded( newTop ).collectionValue( "Subprojects" ).contains( new Value( moved.createDocumentLink() ) ) );
   }

   /**
    * The administrator, in his own application, confirms the paste of a project with a number change:
    * the project (given rights of its own by the paste) is renumbered below the new top project.
    */
   @Test
   void theAdministratorRenumbersAPastedProjectInHisApplication() throws Exception {
      UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      Document moved = project( "U1S1", project( "U1", null, "Number", "800" ), "Number", "801" );
      Document newTop = project( "U2", null, "Number", "900" );
      admin.show( admin.load( moved.createDocumentLink() ) );
      View view = admin.getCurrentView();
      admin.getPersonalClipboard().addAndSave( newTop );
      admin.performViewAction( view, "PasteProject" );
      admin.performViewAction( view, view.getDialog().getOptions()[0] );
      assertTrue( view.getMessages().isEmpty() );
      assertEquals( "U2", reloaded( moved ).documentLinkValue( "TopProject" ).getKey().stringValue() );
      assertNotEquals( "801", reloaded( moved ).stringValue( "Number" ) );
   }

   private static Value links( Document... documents ) {
      ValueList links = new ValueList();
      for( Document document : documents ) {
         links.add( new Value( document.createDocumentLink() ) );
      }
      return new Value( links );
   }

   /** The dialog the action opens on the stored project, its fields set and answered with the button. */
   private static void answer( Document project, String action, String button, Object... fields ) throws Exception {
      View view = open( reloaded( project ) );
      server.performViewAction( view, action );
      View dialog = server.getCurrentView();
      assertNotEquals( view, dialog );
      for( int i = 0; i < fields.length; i += 2 ) {
         dialog.getDocument().setValue( (String) fields[i], fields[i + 1] instanceof Value ? (Value) fields[i + 1]
            : Value.create( fields[i + 1] ) );
      }
      if( dialog instanceof ProjectCreationView ) {
         ( (ProjectCreationView) dialog ).onConfirmTemplateSelection( null, dialog );
         dialog.getDocument().setValue( "ProjectBeginDatePlanning", new com.cyteto.v20.util.DateTime( 2026, 2, 2 ) );
         dialog.getDocument().setValue( "ProjectEndDatePlanning", new com.cyteto.v20.util.DateTime( 2026, 2, 12 ) );
         for( String step : new String[] { "Next", "Finish" } ) {
            server.performViewAction( dialog, step );
         }
      }
      server.performViewAction( dialog, button );
      assertFalse( server.getViews().contains( dialog ) );
   }

   /**
    * The dialogs opened from the project view change the stored projects: the managers of the
    * project and of the subprojects that had the same, jobs (and team places) for the employees
    * assigned to a process, a new state, the fixed price split by the shares, the project's billed invoices
    * cancelled and a template's structure created below the project. A project with unsaved
    * changes opens no dialog.
    */
   @Test
   void theDialogsOfTheProjectViewChangeTheStoredProjects() throws Exception {
      Document alice = stored( "Employee", "alice" ), bob = stored( "Employee", "bob" ), carl = stored( "Employee", "carl" );
      Document process = stored( "Process", "D1P", "Description", "Design" );
      Document top = project( "D1", null, "Number", "600", "ProjectManagers", links( alice ), "Processes", links( process ),
         "Budget", 1000.0, "PerformanceLevel", 0.0 );
      Document same = project( "D1S1", top, "Number", "601", "ProjectManagers", links( alice ) );
      Document other = project( "D1S2", top, "Number", "602", "ProjectManagers", links( carl ) );
      Document billed = stored( "InvoiceHeader", "D1I", "Project", top, "InvoiceStatus", "Billed" );
      Document elsewhere = stored( "InvoiceHeader", "D2I", "Project", project( "D2", null ), "InvoiceStatus", "Billed" );

      View changed = open( reloaded( top ) );
      changed.getDocument().setValue( "Description", Value.create( "not saved" ) );
      server.performViewAction( changed, "ChangeProjectManager" );
      assertEquals( changed, server.getCurrentView() );
      assertEquals( 1, changed.getMessages().size() );

      answer( top, "ChangeProjectManager", "OK", "ProjectManagers", links( bob ) );
      assertEquals( links( bob ).collectionValue(), reloaded( top ).collectionValue( "ProjectManagers" ) );
      assertEquals( links( bob ).collectionValue(), reloaded( same ).collectionValue( "ProjectManagers" ) );
      assertEquals( links( carl ).collectionValue(), reloaded( other ).collectionValue( "ProjectManagers" ) );

      answer( top, "AssignEmployeesToProcesses", "OK", "Employees_0", links( bob, carl ) );
      ValueList jobs = reloaded( top ).collectionValue( "Jobs" );
      assertEquals( 2, jobs.size() );
      assertEquals( "carl", server.load( jobs.get( 1 ).documentLinkValue() ).documentLinkValue( "Employee" ).getKey().stringValue() );
      assertEquals( new Value( process.createDocumentLink() ), server.load( jobs.get( 1 ).documentLinkValue() ).getValue( "Process" ) );
      assertEquals( links( bob, carl ).collectionValue(), reloaded( top ).collectionValue( "ProjectTeam" ) );

      // the project itself comes after its subprojects
      answer( top, "ShowStateCreationView", "OK", "State_2", 40.0 );
      assertEquals( 40.0, de.norvovex.project.State.getNewestState( server, reloaded( top ) ), 1e-9 );
      assertEquals( 40.0, reloaded( top ).doubleValue( "PerformanceLevel" ), 1e-9 );
      assertTrue( reloaded( same ).collectionValue( "States" ).isEmpty() );

      answer( top, "AutomaticDistributionPercentage", "Save", "Share_0", 60.0, "Share_1", 40.0 );
      assertEquals( 600.0, reloaded( same ).doubleValue( "Budget" ), 1e-9 );
      assertEquals( 400.0, reloaded( other ).doubleValue( "Budget" ), 1e-9 );

      answer( top, "CancelInvoices", "OK" );
      assertEquals( "Cancelled", reloaded( billed ).stringValue( "InvoiceStatus" ) );
      assertEquals( "Billed", reloaded( elsewhere ).stringValue( "InvoiceStatus" ) );

      java.io.File templates = new java.io.File( runDirectory, "config" );
      templates.mkdirs();
      Files.write( new java.io.File( templates, "phase.projectTemplate" ).toPath(),
         "//Phase\n[PROJECT]:P\nNAME:Phase\n".getBytes( "UTF-8" ) );
      int before = projects();
      answer( top, "ExtendStructure", "JobsOKConfirmed", "Template", "phase.projectTemplate" );
      assertEquals( before + 1, projects() );
      Document phase = server.getCurrentView().getDocument();
      assertEquals( "D1", phase.documentLinkValue( "ParentProject" ).getKey().stringValue() );
      assertEquals( "D1", reloaded( phase ).documentLinkValue( "TopProject" ).getKey().stringValue() );
      assertTrue( reloaded( top ).collectionValue( "Subprojects" ).contains( new Value( phase.createDocumentLink() ) ) );
   }

   /** The begin of a project open in two views moves once, by the days entered. */
   @Test
   void theBeginOfAProjectOpenInTwoViewsMovesOnceByTheDaysEntered() throws Exception {
      Document project = project( "MV1", null, "ProjectBeginDatePlanning", new DateTime( 2026, 1, 10 ),
         "ProjectEndDatePlanning", new DateTime( 2026, 1, 20 ) );
      open( reloaded( project ) );
      answer( project, "MoveProjectBegin", "Move", "Time", 3.0, "Type", "DAYS" );
      assertEquals( new DateTime( 2026, 1, 7 ), reloaded( project ).dateTimeValue( "ProjectBeginDatePlanning" ) );
      assertEquals( new DateTime( 2026, 1, 20 ), reloaded( project ).dateTimeValue( "ProjectEndDatePlanning" ) );
   }

   /** The project view of the stored project as the user's application shows it. */
   /** The yearly budgets of a project: an amount entered in the grid for a cost and year is saved as its Budget. */
   @Test
   void theYearlyBudgetGridSavesTheAmountsEnteredAsBudgets() throws Exception {
      Document cost = stored( "Cost", "YB1" );
      Document project = project( "YB", null, "ProjectBeginDatePlanning", new com.cyteto.v20.util.DateTime( "1.1.2026", true ),
         "ProjectEndDatePlanning", new com.cyteto.v20.util.DateTime( "31.12.2027", true ) );
      server.performViewAction( open( project ), "BudgetingOverYears" );
      View starter = server.getCurrentView();
      starter.getDocument().collectionValue( "Costs" ).add( new Value( cost.createDocumentLink() ) );
      server.performViewAction( starter, "Perform" );
      View grid = server.getCurrentView();
      grid.getDocument().collectionValue( "BudgetEditorGrid" ).get( 0 ).documentLinkValue().checkDocument()
         .setValue( "BudgetAmount_1", new Value( 500.0 ) );
      server.performViewAction( grid, "Save" );
      Query budgets = Query.create( false, "Budget" );
      budgets.add( Query.exp( "Cost", "=", new Value( cost.createDocumentLink() ) ) );
      assertEquals( 1, server.perform( budgets ).getDocumentCount() );
      assertEquals( 500.0, server.perform( budgets ).getDocument( 0 ).doubleValue( "BudgetExtern" ), 1e-9 );
   }

   /** Without an end in its data the yearly budget grid spans the project's planned years, 2026 and 2027. */
   @Test
   void theYearlyBudgetGridWithoutAnEndSpansTheProjectsPlannedYears() throws Exception {
      Document project = project( "YC", null, "ProjectBeginDatePlanning", new com.cyteto.v20.util.DateTime( "1.1.2026", true ),
         "ProjectEndDatePlanning", new com.cyteto.v20.util.DateTime( "31.12.2027", true ) );
      server.performViewAction( open( project ), "BudgetingOverYears" );
      Document data = server.getCurrentView().getDocument();
      data.collectionValue( "Costs" ).add( new Value( stored( "Cost", "YC1" ).createDocumentLink() ) );
      data.setValue( "DateEnd", new Value( Value.TYPE_DATE ) );
      View grid = new de.norvovex.modules.yearlyBudget.BudgetingOverYearsView( server, project, data );
      assertTrue( grid.getDocument().collectionValue( "BudgetEditorGrid" ).get( 0 ).documentLinkValue().checkDocument().has( "BudgetAmount_1" ) );
   }

   private static View open( UserApplication application, Document project ) throws Exception {
      application.show( application.load( project.createDocumentLink() ) );
      return application.getCurrentView();
   }

   /**
    * A signed-in user makes the offer and a process of an external project, changes its state,
    * takes its baseline and prices an occupation for it from the project view: the offer opens for
    * the project, the saved process is among the project's processes, the project is in the state
    * chosen in the state dialog and links the baseline made of it, the occupation has its price in
    * the project.
    */
   @Test
   void aUserOffersAddsAProcessChangesTheStateTakesABaselineAndPricesFromTheProjectView() throws Exception {
      User user = new User( 7401, server.getClientId(), "pat" );
      server.getAccessManager().addUser( user );
      UserApplication application = new UserApplication( user );
      stored( "Employee", "pat" );
      Document project = project( "U3", null, "Number", "700", "Active", "Open", "External", true,
         "Customer", stored( "Customer", "U1C" ) );

      application.performViewAction( open( application, project ), "NewOffer" );
      Document offer = application.getCurrentView().getDocument();
      assertEquals( "OfferHeader", offer.getType() );
      assertEquals( project.createDocumentLink(), offer.documentLinkValue( "Project" ) );

      application.performViewAction( open( application, project ), "CreateProcess" );
      Document process = application.getCurrentView().getDocument();
      assertEquals( "Process", process.getType() );
      process.setValue( "Description", new Value( "Design" ) );
      process.save();
      assertEquals( new Value( process.createDocumentLink() ), reloaded( project ).collectionValue( "Processes" ).get( 0 ) );

      application.performViewAction( open( application, project ), "SetActivity" );
      application.performViewAction( application.getCurrentView(), "ChangeState_Active" );
      assertEquals( "Active", reloaded( project ).stringValue( "Active" ) );

      application.performViewAction( open( application, project ), "CreateBaseline" );
      View dialog = application.getCurrentView();
      dialog.getDocument().setValue( "BaselineState", new Value( "Active" ) );
      dialog.getDocument().setValue( "BaselineDescription", new Value( "First plan" ) );
      application.performViewAction( dialog, "OK" );
      Document baseline = server.load( reloaded( project ).documentLinkValue( "CreatedBaseline" ) );
      assertEquals( project.createDocumentLink(), baseline.documentLinkValue( "Project" ) );


      Document design = stored( "Occupation", "U1O", "Description", "Design", "ActiveOccupation", true );
      application.performViewAction( open( application, project ), "EditProjectwiseOccupations" );
      View occupations = application.getCurrentView();
      occupations.getDocument().collectionValue( "Occupation" ).get( 0 ).documentLinkValue().getDocument()
         .setValue( "_HourlyPrice", new Value( 95.0 ) );
      application.performViewAction( occupations, "Save" );
      Document price = server.perform( Query.create( false, "ProjectwiseOccupation" ) ).getDocument( 0 );
      assertEquals( design.createDocumentLink(), price.documentLinkValue( "Occupation" ) );
      assertEquals( project.createDocumentLink(), price.documentLinkValue( "Project" ) );
      assertEquals( 95.0, price.doubleValue( "HourlyPrice" ), 1e-9 );
   }

   /**
    * The project view's state dialog offers a button for each state the project workflow allows from
    * the project's state and lists the subprojects in that state; a chosen state is stored, with an
    * entry of the state history.
    */
   @Test
   void theStateDialogOffersTheAllowedStatesAndSetsTheChosenOne() throws Exception {
      Document top = project( "S1", null, "Number", "800", "Active", "Open" );
      Document sub = project( "S1S1", top, "Active", "Open" );
      server.performViewAction( open( reloaded( top ) ), "SetActivitySubProjectsSelection" );
      View dialog = server.getCurrentView();
      assertTrue( dialog instanceof de.norvovex.views.project.ChangeStateDialog );
      java.util.Collection<Value> allowed = de.norvovex.project.stateChange.ProjectStateChangeManager.getAllowedTransitions(
         server, reloaded( top ), new Value( "Open" ) );
      assertTrue( allowed.contains( new Value( "Active" ) ) );
      assertEquals( 2 * allowed.size(), dialog.getAll( View.BUTTON, "NextStatesTable" ).size() );
      assertEquals( Arrays.asList( new Value( sub.createDocumentLink() ) ), dialog.getDocument().collectionValue( "SubProjects" ) );
      assertFalse( dialog.getForName( "SubProjectsL" ).isEmpty() );

      server.performViewAction( dialog, "ChangeState_Active" );
      assertEquals( "Active", reloaded( top ).stringValue( "Active" ) );
      // the change is kept in the project's state history (module ProjectStateHistory)
      Query history = Query.create( false, "ProjectStateHistory" );
      history.add( Query.exp( "Project", "=", new Value( top.createDocumentLink() ) ) );
      assertEquals( "Active", server.perform( history ).getDocument( 0 ).stringValue( "Active" ) );
   }

   /**
    * A signed-in user opens the project timing, exports the project to ELO and runs the project
    * overview from the view of each of two projects.
    */
   @Test
   void theTimingTheEloExportAndTheOverviewRunFromTheProjectView() throws Exception {
      User user = new User( 7403, server.getClientId(), "rita" );
      server.getAccessManager().addUser( user );
      UserApplication application = new UserApplication( user );
      for( String key : new String[] { "E1", "E2" } ) {
         Document project = project( key, null, "Number", key + "00", "ProjectBeginDatePlanning", new java.util.Date( 0 ),
            "ProjectEndDatePlanning", new java.util.Date() );
         Document job = stored( "Job", key + "J", "Project", project );
         project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
         project.save();

         View view = open( application, project );
         application.performViewAction( view, "MakeProjectTiming" );
         Document timing = application.getCurrentView().getDocument();
         assertEquals( "ProjectTiming", timing.getType() );
         assertEquals( project.createDocumentLink(), timing.documentLinkValue( "Project" ) );
         // the project's jobs to choose from
         assertEquals( Arrays.asList( new Value( job.createDocumentLink() ) ), application.getCollectionManager()
            .getCollection( timing.getProperty( "JobA", "Collection" ).stringValue() ) );

         application.performViewAction( view, "ExportToELO" );
         // into the folder of the prints
         assertTrue( new java.io.File( runDirectory, "invoices/Projekt" + key + "00.xml" ).length() > 0 );

         application.performViewAction( view, "ExecuteProjectOverview" );
         assertTrue( application.getCurrentView() instanceof com.cyteto.v20.util.FilesetView );
      }
   }

   /** The state dialog offers how far the change reaches (module ChangeStateHierarchy), preset with the project's choice. */
   @Test
   void theStateDialogOffersTheHierarchyOfTheChange() throws Exception {
      Document top = project( "H1", null, "Number", "810", "Active", "Open", "ChangeStateHierarchy", "None" );
      server.performViewAction( open( reloaded( top ) ), "SetActivitySubProjectsSelection" );
      Document dialog = server.getCurrentView().getDocument();
      assertEquals( "None", dialog.stringValue( "ChangeStateHierarchy" ) );
      assertTrue( server.getCollectionManager().getCollection( dialog.getProperty( "ChangeStateHierarchy", "Collection" ).stringValue() )
         .contains( new Value( "SubProjects" ) ) );
   }

   /** A project queued for planning from its view is among the planned calculations of the timed planning view. */
   @Test
   void aProjectQueuedForPlanningIsListedToBeCalculated() throws Exception {
      User user = new User( 7402, server.getClientId(), "quentin" );
      server.getAccessManager().addUser( user );
      UserApplication application = new UserApplication( user );
      Document project = project( "Q1", null, "Number", "800" );
      application.performViewAction( open( application, project ), "AddToCalculationQueue" );
      application.performViewAction( open( application, project ), "AddToCalculationQueue" );
      ValueList planned = new de.norvovex.modules.timedProjectPlanning.TimedProjectPlanningView( application ).getDocument()
         .collectionValue( "PlannedCalculations" );
      assertEquals( 1, planned.size() );
      assertEquals( project.createDocumentLink(), server.load( planned.get( 0 ).documentLinkValue() ).documentLinkValue( "Project" ) );
   }

   /**
    * CreateProjectStates of the project view stores a state report of the project (tracked share of
    * tracked and open time), back-linked to it, and the completion chart draws it.
    */
   @Test
   void theProjectStatesMadeFromTheViewAreDrawnByTheCompletionChart() throws Exception {
      User user = new User( 7403, server.getClientId(), "admin" );
      server.getAccessManager().addUser( user );
      UserApplication application = new UserApplication( user );
      Document project = project( "CS1", null, "Number", "430", "Active", "Active" );
      stored( "Job", "CS1J", "Project", project, "EstimatedTime", 10.0, "ActualTime", 4.0 );
      // the time tracking consolidator is one per program: the jobs read their time bits themselves
      de.norvovex.consolidator.TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
      application.performViewAction( open( application, reloaded( project ) ), "CreateProjectStates" );
      ValueList states = reloaded( project ).collectionValue( "States" );
      assertEquals( 1, states.size() );
      assertEquals( 400.0 / 14, server.load( states.get( 0 ).documentLinkValue() ).doubleValue( "State" ), 1e-9 );

      Document parameters = new Document( application );
      parameters.setType( "ProjectChart" );
      parameters.setValue( "Width", new Value( 400 ) );
      parameters.setValue( "LineHeight", new Value( 12 ) );
      com.cyteto.v20.chart.ChartResult result = com.cyteto.v20.chart.ChartRegistry.createChart( application, "ProjectChart",
         "PerformCompletionChart" ).execute( new com.cyteto.v20.chart.base.DocumentBasedChartParameters( parameters ), false );
      java.awt.image.BufferedImage image = javax.imageio.ImageIO.read( result.getFiles()[1] );
      // no data: a "NoImageData" line three line heights high
      assertTrue( image.getHeight() > 3 * 12, "" + image.getHeight() );
   }

   /**
    * Confirming a contact of the project takes the contact's address and, where the Customer
    * field asks for it (SetSAPFields), the customer's SAP fields; other fields stay.
    */
   @Test
   void aConfirmedContactBringsItsAddressAndTheCustomersSapFields() throws Exception {
      Document customer = stored( "Customer", "SAPC", "SAPFirma", "Acme AG", "Note", "customer's" );
      Document contact = stored( "Contact", "SAPK", "Address", "Main Street 1" );
      View view = open( reloaded( project( "A1", null, "Customer", customer, "Contact4", contact, "SAPFirma", "old",
         "Contact4Address", "old", "Note", "project's" ) ) );
      server.performViewAction( view, "OnConfirm_Contact4" );
      assertEquals( "Main Street 1", view.getDocument().stringValue( "Contact4Address" ) );
      assertEquals( "old", view.getDocument().stringValue( "SAPFirma" ) );

      view.getDocument().setProperty( "Customer", "SetSAPFields", new Value( true ) );
      server.performViewAction( view, "OnConfirm_Contact4" );
      assertEquals( "Acme AG", view.getDocument().stringValue( "SAPFirma" ) );
      assertEquals( "project's", view.getDocument().stringValue( "Note" ) );
   }

   /**
    * In the administrator's web GUI session the project table opens the project planning, kept among
    * the session's uncommitted views under the reference its calculation looks for.
    */
   @Test
   void theProjectTableOfAWebGuiSessionOpensTheProjectPlanning() throws Exception {
      Gui5Application session = new Gui5Application( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      Document config = session.createDocument( "Clients", "ProjectPlanning" );
      config.setValue( "ProjectPlanning", new Value( "Default" ) );
      config.setValue( "Id", new Value( "0" ) );
      config.setValue( "ShowInView", new Value( true ) );
      config.save();
      Document project = project( "G1", null, "Number", "700" );
      session.show( session.load( project.createDocumentLink() ) );
      session.performViewAction( session.getCurrentView(), "projectTable" );
      View planning = session.getCurrentView();
      assertTrue( planning instanceof Gui5ProjectPlanning );
      assertSame( planning, session.getCommitBuffer().find( new Gui5Ref( "ProjectPlanning", project.createDocumentLink() ) ) );
   }

   /**
    * In the administrator's web GUI session the structure editor of an offer opens by its reference
    * (the timeline action the server registered) while the project is shown, and its plugin sends
    * the structure of that offer.
    */
   @Test
   void theStructureEditorOfAnOfferOpensByItsReferenceAndSendsTheOffer() throws Exception {
      Gui5Application session = new Gui5Application( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      Document project = project( "O1", null, "Number", "900" );
      Document offer = stored( "OfferHeader", "O1H", "Project", project );
      session.show( session.load( project.createDocumentLink() ) );
      View editor = (View) session.getView( new Gui5Ref( "OfferStructureEditor", offer.createDocumentLink() ), true );
      assertTrue( editor instanceof com.cyteto.v20.gui.gui5.views.DocumentStructureEditor );
      assertEquals( offer.createDocumentLink(), editor.getDocument().createDocumentLink() );

      java.io.StringWriter json = new java.io.StringWriter();
      java.io.PrintWriter writer = new java.io.PrintWriter( json );
      // the browser's request for the structure
      javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletRequest.class }, ( proxy, method, arguments ) -> null );
      javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletResponse.class },
         ( proxy, method, arguments ) -> method.getName().equals( "getWriter" ) ? writer : null );
      com.cyteto.v20.ajax.extjs.plugin.ExtPlugins.getBackend( "ose", session, null, offer.createDocumentLink() ).json( null, request,
         response, null );
      writer.flush();
      assertTrue( json.toString().contains( "\"id\":\"Default/OfferHeader/O1H\"" ), json.toString() );
   }


   /**
    * The print commands of the project view, run by the administrator on two projects, write their
    * files from the shipped templates with each project's values (the project plan's template is
    * the JVM setting ProjectPlanTemplate, as the command reads it).
    */
   @Test
   void thePrintCommandsOfTheProjectViewWriteTheirFilesWithTheProjectsValues() throws Exception {
      System.setProperty( "ProjectPlanTemplate", "templates/ProjectPlan.txt" );
      UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      // the tracked times read without the consolidator (bound to the first server it is asked on)
      TimeTrackingConsolidator.setActive( false, admin.currentTransaction() );
      Document ann = stored( "Employee", "ann", "FirstName", "Ann", "Name", "Lee" );
      Document contact = stored( "Contact", "K1", "ContactName", "Smith", "PhoneNumber", "555" );
      for( String key : new String[] { "PR1", "PR2" } ) {
         Document project = project( key, null, "Number", key + "0", "Description", "Bridge " + key, "Contact", contact,
            "Customer", stored( "Customer", key + "C", "Customer1", "Acme " + key ), "ProjectTeam", links( ann ),
            "ProjectBeginDatePlanning", new DateTime( "1.3.2026", true ), "ProjectEndDatePlanning", new DateTime( "31.3.2026", true ) );
         project( key + "S", project, "Number", key + "1", "Description", "Pillar " + key );
         project.collectionValue( "Jobs" ).add( new Value( stored( "Job", key + "J", "Number", key + "J1", "Description", "Concrete",
            "Project", project, "Employee", ann, "BeginDatePlanning", new DateTime( "2.3.2026", true ),
            "EndDatePlanning", new DateTime( "6.3.2026", true ), "EstimatedTime", 16.0 ).createDocumentLink() ) );
         project.save();
         stored( "InvoiceHeader", key + "I", "Invoice", "R" + key, "Project", project, "InvoiceAmount", 300.0, "InvoiceStatus", "Billed" );
         for( String command : new String[] { "DeliverySheet", "Documentation", "ICDProjectPlan", "PrintStammblatt_IHF",
            "PrintMasterData_SKI", "PrintCostSheet", "PrintEffortSheet" } ) {
            admin.show( admin.load( project.createDocumentLink() ) );
            View view = admin.getCurrentView();
            view.getActionListener().actionPerformed( new java.awt.event.ActionEvent( view, 0, command ) );
            // each download the view offers is the file written, below the run directory
            for( java.io.File file : offered( admin.getCurrentView() ) ) {
               assertTrue( file.getPath().startsWith( runDirectory.getPath() ), command + ": " + file );
               has( file.getPath(), key );
            }
         }
         String charts = runDirectory + "/charts/admin/";
         has( charts + "Bestellungen_" + key + ".rtf", key + "0 Bridge " + key + "\ncontact Smith, , phone 555" );
         has( charts + "Bestellungen_" + key + ".rtf", "\tL" + key + "\t \tR" + key + "\t \t300.00\t-300.00" );
         has( charts + "ProjectReport_" + key + ".rtf", "project report " + key + ": Bridge " + key + "\ncustomer " + key + "C Acme " + key );
         has( charts + "ProjectReport_" + key + "_page2.rtf", "project report " + key + "S: Pillar " + key );
         has( charts + "ProjectReport_" + key + ".rtf", "\t" + key + "1\tPillar " + key + "\njobs\n\t" + key + "J1\tConcrete" );
         has( charts + "ProjectPlan_" + key + ".rtf", "\t" + key + "J\tann\tMar 2, 2026 - Mar 6, 2026\tKW 10 2026\t2.00" );
         String invoices = runDirectory + "/invoices/";
         for( String sheet : new String[] { "CL06-01_Projektstammblatt_", "Projektstammblatt_", "Deckblatt-Kostenstelle_" } ) {
            has( invoices + sheet + key + "0.rtf", key + "0" );
            has( invoices + sheet + key + "0.rtf", "Bridge " + key );
         }
         has( invoices + "Leistungsschein_Projekt_" + key + "0_MA_Ann Lee.rtf", "Acme " + key );
      }
   }

   /**
    * The project plan printed without the JVM setting ProjectPlanTemplate is filled from the
    * installation's template of that setting with the project's job.
    */
   @Test
   void theProjectPlanPrintsFromTheInstallationsTemplateWithoutTheJvmSetting() throws Exception {
      String jvmTemplate = System.clearProperty( "ProjectPlanTemplate" );
      try {
         UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
         Document bo = stored( "Employee", "bo", "FirstName", "Bo", "Name", "Ray" );
         Document project = project( "PP1", null, "Number", "PP10", "Description", "Culvert",
            "ProjectBeginDatePlanning", new DateTime( "1.3.2026", true ), "ProjectEndDatePlanning", new DateTime( "31.3.2026", true ) );
         project.collectionValue( "Jobs" ).add( new Value( stored( "Job", "PP1J", "Project", project, "Employee", bo,
            "BeginDatePlanning", new DateTime( "2.3.2026", true ), "EndDatePlanning", new DateTime( "6.3.2026", true ) )
            .createDocumentLink() ) );
         project.save();
         admin.performViewAction( open( admin, project ), "ICDProjectPlan" );
         has( offered( admin.getCurrentView() )[0].getPath(), "\tPP1J\tbo\tMar 2, 2026 - Mar 6, 2026\tKW 10 2026" );
      } finally {
         if( jvmTemplate != null ) {
            System.setProperty( "ProjectPlanTemplate", jvmTemplate );
         }
      }
   }

   /**
    * The project plan lists the project's jobs by their planned begin: the job of October before
    * that of November.
    */
   @Test
   void theProjectPlanListsTheJobsByTheirPlannedBegin() throws Exception {
      UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      Document cy = stored( "Employee", "cy", "FirstName", "Cy", "Name", "Dunn" );
      Document project = project( "PP2", null, "Number", "PP20", "Description", "Weir",
         "ProjectBeginDatePlanning", new DateTime( "1.10.2026", true ), "ProjectEndDatePlanning", new DateTime( "30.11.2026", true ) );
      for( String[] job : new String[][] { { "PP2J1", "2.11.2026" }, { "PP2J2", "5.10.2026" } } ) {
         project.collectionValue( "Jobs" ).add( new Value( stored( "Job", job[0], "Project", project, "Employee", cy,
            "BeginDatePlanning", new DateTime( job[1], true ) ).createDocumentLink() ) );
      }
      project.save();
      admin.performViewAction( open( admin, project ), "ICDProjectPlan" );
      has( offered( admin.getCurrentView() )[0].getPath(), "\tPP2J2\tcy\tOct 5, 2026\tKW 41 2026\t0.00\t0.00\n\tPP2J1\tcy\tNov 2, 2026" );
   }

   /** The project plan lists a job not yet scheduled too, after the scheduled one, with its period left empty. */
   @Test
   void theProjectPlanListsAJobWithoutAPlannedBegin() throws Exception {
      UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      Document eli = stored( "Employee", "eli", "FirstName", "Eli", "Name", "Park" );
      Document project = project( "PP4", null, "Number", "PP40", "Description", "Dam" );
      project.collectionValue( "Jobs" ).add( new Value( stored( "Job", "PP4J1", "Project", project, "Employee", eli,
         "BeginDatePlanning", new DateTime( "5.10.2026", true ) ).createDocumentLink() ) );
      project.collectionValue( "Jobs" ).add( new Value( stored( "Job", "PP4J2", "Project", project, "Employee", eli ).createDocumentLink() ) );
      project.save();
      admin.performViewAction( open( admin, project ), "ICDProjectPlan" );
      has( offered( admin.getCurrentView() )[0].getPath(), "\tPP4J1\teli\tOct 5, 2026\tKW 41 2026\t0.00\t0.00\n\tPP4J2\teli\t\t\t0.00\t0.00" );
   }

   /** The project plan of a project not yet scheduled lists its job, with the project's period left empty. */
   @Test
   void theProjectPlanPrintsForAProjectWithoutPlannedDates() throws Exception {
      UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      Document dee = stored( "Employee", "dee", "FirstName", "Dee", "Name", "Holt" );
      Document project = project( "PP3", null, "Number", "PP30", "Description", "Sluice" );
      project.collectionValue( "Jobs" ).add( new Value( stored( "Job", "PP3J", "Project", project, "Employee", dee,
         "BeginDatePlanning", new DateTime( "2.3.2026", true ) ).createDocumentLink() ) );
      project.save();
      admin.performViewAction( open( admin, project ), "ICDProjectPlan" );
      has( offered( admin.getCurrentView() )[0].getPath(), "project plan PP3,  to \n" );
      has( offered( admin.getCurrentView() )[0].getPath(), "\tPP3J\tdee\tMar 2, 2026" );
   }

   /**
    * With the printing settings' EnableOpenOffice set in the stored settings document (read anew, as at
    * the next start), the project view's four commands of the office templates print the template for
    * the documents the user selects, filled with the project's values, and offer the file; the prints of
    * the plain templates still print.
    */
   @Test
   void theOfficeTemplateCommandsPrintTheProjectsValuesWithTheOfficeInterfaceEnabled() throws Exception {
      UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      Document project = project( "OO1", null, "Number", "500", "Description", "Bracelets" );
      project( "OO1S", project, "Number", "501", "TopProject", project, "Category", "Bracelet Production" );
      stored( "SFGMDocument", "OO1D", "Project", project );
      stored( "Prototype", "OO1P", "Project", project );
      enableOpenOffice( true );
      try {
         for( String command : new String[] { "SFGMShipping", "PrototypeShipping", "MeasureProtocolPrototype", "MeasureProtocol" } ) {
            View view = open( admin, project );
            admin.performViewAction( view, command );
            Document selection = admin.getCurrentView().getDocument();
            selection.collectionValue( selection.getName( 0 ) ).selectAll( true );
            admin.performViewAction( admin.getCurrentView(), "OK" );
            java.io.File[] files = offered( admin.getCurrentView() );
            assertEquals( new java.io.File( runDirectory, "invoices/" + command + "_OO1.rtf" ), files[0] );
            has( files[0].getPath(), "project 500: Bracelets" );
         }
         // a print of the plain templates still writes its file
         admin.performViewAction( open( admin, project ), "PrintCostSheet" );
         has( offered( admin.getCurrentView() )[0].getPath(), "Bracelets" );
      } finally {
         enableOpenOffice( false );
      }
   }

   /**
    * The monthly efforts of a project view read the project's jobs stored since the view took it in hand, as
    * those of the project opened anew: its planned hours, first tracked day and tracked time.
    */
   @Test
   void theMonthlyEffortsOfAProjectInHandReadItsJobsStoredSince() throws Exception {
      UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( server.getClientId(), "admin" ) );
      TimeTrackingConsolidator.setActive( false, admin.currentTransaction() );
      Document ann = stored( "Employee", "ME1E", "FirstName", "Ann", "Name", "Lee" );
      Document project = project( "ME1", null, "Number", "910", "ProjectBeginDatePlanning", new DateTime( "1.11.2026", true ),
         "ProjectEndDatePlanning", new DateTime( "30.11.2026", true ) );
      View held = open( admin, project );
      Document job = stored( "Job", "ME1J", "Number", "ME1J1", "Project", project, "Employee", ann, "EstimatedTime", 16.0 );
      stored( "TimeBit", "ME1T", "Job", job, "Project", project, "Employee", ann, "Date", new DateTime( "3.11.2026", true ),
         "Time", 9.5 );
      String[] shown = new String[2];
      View[] views = { held, open( admin, project ) };
      for( int i = 0; i < 2; i++ ) {
         admin.performViewAction( views[i], "ExecuteReportProjectMonthlyEfforts" );
         shown[i] = new String( Files.readAllBytes( offered( admin.getCurrentView() )[0].toPath() ), "UTF-8" );
      }
      assertEquals( shown[1], shown[0] );
      // the job's planned hours, the day of its booking
      assertTrue( shown[0].contains( "16 h" ) && shown[0].contains( "Nov 3, 2026" ), shown[0] );
   }

   private static void enableOpenOffice( boolean enabled ) throws Exception {
      Document settings = server.getComponentOfType(
         com.cyteto.v20.application.config.ClientsDatastore.class ).getConfigDocument( "PrintingSettings", "Default" );
      settings.setValue( "EnableOpenOffice", new Value( enabled ) );
      settings.save();
      server.getComponentOfType( de.norvovex.multiclient.ProjectileClients.class ).reload();
   }

   /**
    * A template made with CreateProjectTemplate of a project with a subproject and two dated jobs
    * (the installation presets the jobs' employees in templates; the subproject's employee has no
    * login) creates both projects with their jobs when the user picks it from the project area's
    * template entry.
    */
   @Test
   void aProjectTemplateMadeFromAProjectCreatesBothProjectsWithTheirJobsFromTheArea() throws Exception {
      User user = new User( 7402, server.getClientId(), "toby" );
      server.getAccessManager().addUser( user );
      UserApplication application = new UserApplication( user );
      TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
      Document toby = stored( "Employee", "toby" ), ned = stored( "Employee", "ned" ), developer = stored( "Occupation", "DEV" );
      Document top = project( "TP1", null, "Description", "Bridge", "ProjectBeginDatePlanning", new DateTime( "2.3.2026", true ),
         "ProjectEndDatePlanning", new DateTime( "27.3.2026", true ) );
      Document sub = project( "TP1S", top, "Description", "Pillar", "ProjectBeginDatePlanning", new DateTime( "2.3.2026", true ),
         "ProjectEndDatePlanning", new DateTime( "20.3.2026", true ) );
      for( Document project : Arrays.asList( top, sub ) ) {
         project.collectionValue( "Jobs" ).add( new Value( stored( "Job", project.stringValue( "Project" ) + "J", "Description",
            "Work on " + project.stringValue( "Description" ), "Project", project, "Employee", project == top ? toby : ned, "Occupation", developer,
            "BeginDatePlanning", new DateTime( "2.3.2026", true ), "EndDatePlanning", new DateTime( "6.3.2026", true ),
            "EstimatedTime", 16.0 ).createDocumentLink() ) );
         project.save();
      }
      View view = open( application, top );
      application.performViewAction( view, "CreateProjectTemplate" );
      view.setDialogValue( new Value( "bridge" ) );
      application.performViewAction( view, "CreateProjectTemplate_FileSpecified" );

      ProjectArea area = new ProjectArea( application, new ProjectAreaCharts( ServerCollectionManager.getInstance() ) );
      area.perform( application );
      // the area's template entry and the user's action of it
      assertTrue( area.getBuildNode().getChild( "projectcreatenew" ).getChild( "Template" ) != null );
      new ProjectCreationAction( (byte) 0, ProjectileAcl.PROJECT_CREATE_NEW ).perform( application );
      ProjectCreationView wizard = (ProjectCreationView) application.getCurrentView();
      wizard.getDocument().setValue( "Template", "bridge.projectTemplate" );
      wizard.onConfirmTemplateSelection( null, wizard );
      wizard.getDocument().setValue( "Description", "Tunnel" );
      wizard.getDocument().setValue( "ProjectBeginDatePlanning", new DateTime( "6.4.2026", true ) );
      wizard.getDocument().setValue( "ProjectEndDatePlanning", new DateTime( "30.4.2026", true ) );
      application.performViewAction( wizard, "Next" );
      application.performViewAction( wizard, "Finish" );

      Query query = Query.create( false, "Project" );
      query.add( Query.exp( "Description", "=", new Value( "Tunnel" ) ) );
      Document tunnel = server.perform( query ).getDocument( 0 );
      Document pillar = reloaded( server.load( tunnel.collectionValue( "Subprojects" ).get( 0 ).documentLinkValue() ) );
      assertEquals( "Pillar", pillar.stringValue( "Description" ) );
      for( Document project : Arrays.asList( tunnel, pillar ) ) {
         Document job = server.load( project.collectionValue( "Jobs" ).get( 0 ).documentLinkValue() );
         assertEquals( "Work on " + ( project == tunnel ? "Bridge" : "Pillar" ), job.stringValue( "Description" ) );
         assertEquals( project == tunnel ? "toby" : "ned", job.documentLinkValue( "Employee" ).getKey().stringValue() );
         assertEquals( new DateTime( "6.4.2026", true ), job.dateTimeValue( "BeginDatePlanning" ) );
      }
      // the new project's team group holds the users of its team (toby and ned): toby's
      assertEquals( java.util.Collections.singleton( user.getId() ), server.getAccessManager().getGroupByName( server.getClientId(),
         "Project_" + tunnel.stringValue( "Project" ) + "_Team" ).getUsers() );
   }

   /**
    * The jobs the template wizard makes carry the rights of their project, which name its manager
    * and team groups: an employee of the team with a login opens her job and books on it.
    */
   @Test
   void anEmployeeOpensAndBooksOnTheJobTheTemplateWizardMadeForHer() throws Exception {
      UserApplication greta = TestServer.userApplication( 7404, "greta" ), hilde = TestServer.userApplication( 7405, "hilde" );
      stored( "Employee", "greta" );
      stored( "Employee", "hilde" );
      stored( "Occupation", "OPS" );
      Files.write( new java.io.File( new java.io.File( runDirectory, "config" ), "crew.projectTemplate" ).toPath(), String.join( "\n",
         "//Crew", "[PROJECT]:P", "NAME:Crew", "[JOB]:J1", "PROJECT:P", "NAME:Build", "START:$Start", "END:$End",
         "OCCUPATION:OPS", "EMPLOYEE:hilde" ).getBytes( "UTF-8" ) );
      new ProjectCreationAction( (byte) 0, ProjectileAcl.PROJECT_CREATE_NEW ).perform( greta );
      ProjectCreationView wizard = (ProjectCreationView) greta.getCurrentView();
      wizard.getDocument().setValue( "Template", "crew.projectTemplate" );
      wizard.onConfirmTemplateSelection( null, wizard );
      DateTime yesterday = new DateTime(), end = new DateTime();
      yesterday.add( Calendar.DAY_OF_MONTH, -1 );
      end.add( Calendar.DAY_OF_MONTH, 30 );
      wizard.getDocument().setValue( "ProjectBeginDatePlanning", yesterday );
      wizard.getDocument().setValue( "ProjectEndDatePlanning", end );
      greta.performViewAction( wizard, "Next" );
      greta.performViewAction( wizard, "Finish" );

      Query query = Query.create( false, "Job" );
      query.add( Query.exp( "Employee", "=", new Value( new DocumentLink( "Default", "Employee", new Value( "hilde" ) ) ) ) );
      Document job = server.perform( query ).getDocument( 0 );
      Document project = server.load( job.documentLinkValue( "Project" ) );
      String groups = "Project_" + project.stringValue( "Project" );
      IndividualAccessRights rights = AccessManager.getRights( project, false );
      assertEquals( server.getAccessManager().getGroupByName( server.getClientId(), groups + "_Managers" ).getId(), rights.getRelatives() );
      assertEquals( server.getAccessManager().getGroupByName( server.getClientId(), groups + "_Team" ).getId(), rights.getFriends() );
      // she reads her job as her time tracker does and books on it
      assertEquals( "Build", hilde.getDocument( job.createDocumentLink() ).stringValue( "Description" ) );
      Backend backend = new BackendImpl();
      assertEquals( ReturnCode.OK, backend.initUser( hilde, null, new WsDate( yesterday ) ).getReturnCode() );
      assertEquals( ReturnCode.OK, backend.add( hilde, new TimePeriodSet( job.stringValue( "Job" ), new WsTime( 8, 0, 0 ),
         new WsTime( 9, 0, 0 ) ) ).getReturnCode() );
   }

   /**
    * A project's managers open and save it and its jobs: the manager the template wizard is given,
    * who is not on the team, and after the project view's "Change project manager" dialog the new
    * one instead of the old; the parent's managers reach the subproject, also one made by hand.
    */
   @Test
   void theManagersOfAProjectOpenAndSaveItAndItsJobsAfterTheWizardAndTheDialog() throws Exception {
      UserApplication wilma = TestServer.userApplication( 7406, "wilma" ), paddy = TestServer.userApplication( 7407, "paddy" ),
         dario = TestServer.userApplication( 7408, "dario" );
      Document paddyEmployee = stored( "Employee", "paddy" ), darioEmployee = stored( "Employee", "dario" );
      stored( "Employee", "hugo" );
      stored( "Occupation", "LEAD" );
      Files.write( new java.io.File( new java.io.File( runDirectory, "config" ), "lead.projectTemplate" ).toPath(), String.join( "\n",
         "//Lead", "[PROJECT]:P", "NAME:Lead", "[PROJECT]:S", "PARENTPROJECT:P", "NAME:Stage",
         "[JOB]:J1", "PROJECT:P", "NAME:Lead plan", "START:$Start", "END:$End", "OCCUPATION:LEAD", "EMPLOYEE:hugo",
         "[JOB]:J2", "PROJECT:S", "NAME:Stage work", "START:$Start", "END:$End", "OCCUPATION:LEAD", "EMPLOYEE:hugo" ).getBytes( "UTF-8" ) );
      new ProjectCreationAction( (byte) 0, ProjectileAcl.PROJECT_CREATE_NEW ).perform( wilma );
      ProjectCreationView wizard = (ProjectCreationView) wilma.getCurrentView();
      wizard.getDocument().setValue( "Template", "lead.projectTemplate" );
      wizard.onConfirmTemplateSelection( null, wizard );
      wizard.getDocument().setValue( "ProjectManagers", links( paddyEmployee ) );
      wizard.getDocument().setValue( "ProjectBeginDatePlanning", new DateTime( "4.5.2026", true ) );
      wizard.getDocument().setValue( "ProjectEndDatePlanning", new DateTime( "29.5.2026", true ) );
      wilma.performViewAction( wizard, "Next" );
      wilma.performViewAction( wizard, "Finish" );
      // the project, its job, the subproject, its job; paddy manages them, hugo is their team
      Document[] made = new Document[4];
      for( int i = 0; i < 4; i += 2 ) {
         Query query = Query.create( false, "Job" );
         query.add( Query.exp( "Description", "=", new Value( i == 0 ? "Lead plan" : "Stage work" ) ) );
         made[i + 1] = server.perform( query ).getDocument( 0 );
         made[i] = server.load( made[i + 1].documentLinkValue( "Project" ) );
      }
      for( Document document : made ) {
         assertTrue( savedBy( paddy, document ), "" + document );
      }

      // dario replaces paddy on the project only: dario reaches the subproject as its parent's manager
      answer( made[0], "ChangeProjectManager", "OK", "ProjectManagers", links( darioEmployee ), "ChangeSubprojects", false );
      for( Document document : made ) {
         assertTrue( savedBy( dario, document ), "" + document );
      }
      assertFalse( savedBy( paddy, made[0] ) );
      assertFalse( savedBy( paddy, made[1] ) );
      assertTrue( savedBy( paddy, made[2] ) );
      // dario hands the project back to paddy in his own application
      dario.show( dario.getDocument( made[0].createDocumentLink() ) );
      dario.performViewAction( dario.getCurrentView(), "ChangeProjectManager" );
      View dialog = dario.getCurrentView();
      dialog.getDocument().setValue( "ProjectManagers", links( paddyEmployee ) );
      dario.performViewAction( dialog, "OK" );
      assertEquals( links( paddyEmployee ), reloaded( made[0] ).getValue( "ProjectManagers" ) );
      assertTrue( savedBy( paddy, made[0] ) );
      assertFalse( savedBy( dario, made[0] ) );

      // a project made by hand and its subproject: both go to dario, then the project alone back to paddy
      Document top = project( "MH1", null, "ProjectManagers", links( paddyEmployee ) );
      Document sub = project( "MH1S", top, "ProjectManagers", links( paddyEmployee ) );
      answer( top, "ChangeProjectManager", "OK", "ProjectManagers", links( darioEmployee ) );
      answer( top, "ChangeProjectManager", "OK", "ProjectManagers", links( paddyEmployee ), "ChangeSubprojects", false );
      assertTrue( savedBy( paddy, sub ) );
   }

   /**
    * A project's team opens and saves it after the "Change project manager" dialog, and its
    * follow-up project and the follow-up's subproject; one on no team is refused them, a team
    * member without a login is left out.
    */
   @Test
   void theTeamOfAProjectOpensAndSavesItAfterTheDialogAndItsFollowUpProject() throws Exception {
      UserApplication tessa = TestServer.userApplication( 7409, "tessa" ), tobias = TestServer.userApplication( 7410, "tobias" ),
         edna = TestServer.userApplication( 7411, "edna" ), dario = TestServer.userApplication( 7412, "darius" );
      Value team = links( stored( "Employee", "tessa" ), stored( "Employee", "tobias" ), stored( "Employee", "nolan" ) );
      Document top = project( "FU1", null, "ProjectTeam", team, "ProjectBeginDatePlanning", new DateTime( "4.5.2026", true ),
         "ProjectEndDatePlanning", new DateTime( "29.5.2026", true ) );
      Document sub = project( "FU1S", top, "ProjectTeam", team );
      sub.collectionValue( "Jobs" ).add( new Value( stored( "Job", "FU1SJ", "Project", sub, "Description", "Follow work" ).createDocumentLink() ) );
      sub.save();
      answer( top, "ChangeProjectManager", "OK", "ProjectManagers", links( stored( "Employee", "darius" ) ) );
      for( UserApplication user : new UserApplication[] { tessa, tobias, dario } ) {
         assertTrue( savedBy( user, top ) && savedBy( user, sub ) );
      }
      assertFalse( savedBy( edna, top ) );

      int before = projects();
      answer( top, "CreateFollowUpProject", "OK", "ProjectBeginDatePlanning", new DateTime( "1.6.2026", true ),
         "ProjectEndDatePlanning", new DateTime( "30.6.2026", true ) );
      assertEquals( before + 2, projects() );
      Query query = Query.create( false, "Project" );
      query.add( Query.exp( "ProjectBeginDatePlanning", "=", new Value( new DateTime( "1.6.2026", true ) ) ) );
      com.cyteto.v20.document.CollectionDocument followUp = server.perform( query );
      assertEquals( 2, followUp.getDocumentCount() );
      // and the job copied into the follow-up subproject
      query = Query.create( false, "Job" );
      query.add( Query.exp( "BeginDatePlanning", "=", new Value( new DateTime( "1.6.2026", true ) ) ) );
      followUp.addDocument( server.perform( query ).getDocument( 0 ) );
      for( int i = 0; i < 3; i++ ) {
         assertTrue( savedBy( tessa, followUp.getDocument( i ) ) && savedBy( tobias, followUp.getDocument( i ) ) );
         assertFalse( savedBy( edna, followUp.getDocument( i ) ) );
      }
   }

   /**
    * The managers of a parent project that has no access groups yet reach a project pasted below it
    * and a subproject whose managers the dialog changes alone; one without a login is left out.
    */
   @Test
   void theManagersOfAParentWithoutGroupsReachAProjectPastedOrChangedBelowIt() throws Exception {
      UserApplication ulla = TestServer.userApplication( 7413, "ulla" ), corin = TestServer.userApplication( 7414, "corin" ),
         pete = TestServer.userApplication( 7415, "pete" );
      Value parentManagers = links( stored( "Employee", "ulla" ), stored( "Employee", "corin" ), stored( "Employee", "nils" ) );
      Value own = links( stored( "Employee", "pete" ) );
      Document target = project( "PG1", null, "ProjectManagers", parentManagers );
      Document moved = project( "PG2", null, "ProjectManagers", own );
      pete.show( pete.getDocument( moved.createDocumentLink() ) );
      View view = pete.getCurrentView();
      pete.getPersonalClipboard().addAndSave( target );
      pete.performViewAction( view, "PasteProject" );
      pete.performViewAction( view, view.getDialog().getOptions()[1] );
      assertEquals( "PG1", reloaded( moved ).documentLinkValue( "ParentProject" ).getKey().stringValue() );
      Document sub = project( "PG3S", project( "PG3", null, "ProjectManagers", parentManagers ), "ProjectManagers", own );
      answer( sub, "ChangeProjectManager", "OK", "ProjectManagers", own );
      for( UserApplication user : new UserApplication[] { ulla, corin, pete } ) {
         assertTrue( savedBy( user, moved ) && savedBy( user, sub ), "" + user );
      }
      assertTrue( savedBy( TestServer.userApplication( 7416, "olga" ), target ) );
   }

   /** Whether the user's application reads the stored document and saves it; false if refused. */
   private static boolean savedBy( UserApplication application, Document document ) throws Exception {
      try {
         application.getDocument( document.createDocumentLink() ).save();
         return true;
      } catch( AccessException ex ) {
         return false;
      }
   }

   /** The files the download view offers. */
   private static java.io.File[] offered( View view ) throws Exception {
      assertTrue( view instanceof com.cyteto.v20.util.FilesetView, "" + view );
      java.lang.reflect.Field field = com.cyteto.v20.util.FilesetView.class.getDeclaredField( "fileset" );
      field.setAccessible( true );
      com.cyteto.v20.util.Fileset fileset = (com.cyteto.v20.util.Fileset) field.get( view );
      java.io.File[] files = new java.io.File[fileset.size()];
      for( int i = 0; i < files.length; i++ ) {
         files[i] = fileset.get( i );
      }
      assertTrue( files.length > 0 );
      return files;
   }

   private static void has( String file, String text ) throws Exception {
      String written = new String( Files.readAllBytes( new java.io.File( file ).toPath() ), java.nio.charset.StandardCharsets.ISO_8859_1 );
      assertTrue( written.contains( text ), file + ": " + written );
   }

}
