/*
 * Runs, against one application server shared by all tests, the administrator's jobs that depend
 * on the shipped installation's settings: module setup, workflows with ballots, exports, imports,
 * mail merge, the time tracker service and charts. start() must run before any test, since it
 * fills the static runner, server and admin that every test uses, and stop() shuts the server down
 * after the last one. Tests store their own documents under distinct keys per type, but they share
 * and save the admin's Employee document. employee() therefore reloads it each time instead of
 * keeping a copy.
 */
package de.norvovex.builder;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.services.web.WsDate;
import com.cyteto.v20.services.web.WsTime;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.TestServer;
import de.norvovex.charts.ganttCharts.GanttTable;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.modules.billTime.BillTimeViewStarter;
import de.norvovex.modules.billingPreparation.BillingPreparationViewStarter;
import de.norvovex.modules.diamant.DiamantExportTimesStarter;
import de.norvovex.modules.mailmerge.MailMerge_Invoice;
import de.norvovex.modules.msproject.ExportView;
import de.norvovex.modules.preliminaryInvoice.MovePreliminaryInvoiceAmount;
import de.norvovex.modules.timesExport.TimesExportStarter;
import de.norvovex.services.timetracker.Backend;
import de.norvovex.services.timetracker.BackendImpl;
import de.norvovex.services.timetracker.TimePeriodSet;
import de.norvovex.timedAction.Plugin_ImportAbsences;
import de.norvovex.tracking_2.ReturnCode;
import de.norvovex.views.project.MoveStructure;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the administrator that read the settings of the shipped installation (workflow
 * configurations, settings documents, report definitions, the files it copies), on the
 * application server as Main starts it.
 */
class ShippedInstallationTest {

   /**
    * Shared by every test, set once in start() and used in stop().
    */
   private static ProjectileRunner runner;

   private static Server server;

   private static UserApplication admin;

   @BeforeAll
   static void start() throws Exception {
      runner = TestServer.runner();
      runner.startServer();
      server = Server.getServer();
      // The admin login is looked up with the server's client id, the same id the users added by
      // later tests carry.
      admin = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", server.getClientId(), false ) );
   }

   @AfterAll
   static void stop() throws Exception {
      runner.stopServer();
   }

   /**
    * Loads a fresh copy of the admin's Employee. Tests save fields on it (CostCenter,
    * PersonalNumber, Unit), so a cached copy would fall out of date.
    */
   private static Document employee() throws Exception {
      return server.load( new DocumentLink( "Default", "Employee", new Value( "admin" ) ) );
   }

   /**
    * Returns today at midnight shifted by offset days. For example, day(-1) and day(0) bound
    * yesterday, and day(-30) to day(30) give the planning windows of the jobs below.
    */
   private static DateTime day( int offset ) {
      DateTime day = new DateTime();
      day.setMidnight( false );
      day.add( Calendar.DAY_OF_MONTH, offset );
      return day;
   }

   /**
    * Every module the installation names is installed at the start and handed out with its settings
    * as components, also one whose constructor asks for a further component (TicketImport).
    */
   @Test
   void everyModuleOfTheInstallationIsInstalled() throws Exception {
      // Reads every Module document of the configuration datastore. The loop checks, for each key,
      // that admin has the module and that the server's own instance is among its components. It
      // also checks that admin's instance has the same class as the server's, and that the
      // module's configuration is registered as a component.
      com.cyteto.v20.document.CollectionDocument modules =
         com.cyteto.v20.application.components.ConfigDatastore.getInstance( server ).query( Query.create( false, "Module" ) );
      assertTrue( modules.getDocumentCount() > 30 );
      for( int i = 0; i < modules.getDocumentCount(); i++ ) {
         String name = modules.getDocument( i ).getKeyValue().stringValue();
         assertTrue( admin.hasModule( name ), name );
         assertTrue( server.getComponents().contains( server.getModule( name ) ) && admin.getModule( name ).getClass() == server.getModule( name ).getClass(), name );
         assertTrue( server.getComponents().contains( admin.getModule( name ).getConfig() ), name );
      }
      // TicketImport is checked by type as well, being the module whose constructor needs a
      // further component.
      assertTrue( admin.getModule( "TicketImport" ) instanceof de.norvovex.modules.ticketImport.TicketImportModule );
   }

   /** The times of an employee on a top project go to the Diamant interface datastore as the Billex settings map them. */
   @Test
   void theDiamantExportWritesTheTimesIntoItsInterfaceDatastore() throws Exception {
      Document employee = employee();
      employee.setValue( "CostCenter", new Value( "CC1" ) );
      employee.setValue( "PersonalNumber", new Value( "4711" ) );
      employee.save();
      // Unit D1 carries cost centre CC7 and has the admin as its manager. Project D1 belongs to it
      // and is its own top project in the job below.
      Document project = stored( server, "Project", "D1", "Unit", stored( server, "Unit", "D1", "CostCenter", "CC7", "UnitManagers",
         java.util.Arrays.asList( employee.createDocumentLink() ) ) );
      Document job = stored( server, "Job", "D1", "Employee", employee, "TopProject", project, "Project", project,
         "BeginDatePlanning", day( -30 ), "EndDatePlanning", day( 30 ) );
      // Yesterday's 2.5 hours fall inside the export window from day(-3) to day(0) set below.
      Document time = stored( server, "TimeBit", "D1", "Job", job, "Date", day( -1 ), "Time", 2.5 );

      new SimpleAction( DiamantExportTimesStarter.class ).perform( admin );
      View view = admin.getCurrentView();
      view.getDocument().setValue( "Start", new Value( day( -3 ) ) );
      view.getDocument().setValue( "End", new Value( day( 0 ) ) );
      // Sends the "Perform" command straight to the view's action listener, as pressing the
      // dialog's button would.
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Perform" ) );

      // Reads the first exported row from the datastore named in the second argument. The expected
      // "4711 CC1 CC7 2.5" combines the employee's number and cost centre, the cost centre of the
      // project's unit and the booked hours.
      Document exported = server.perform( Query.create( false, "DiamantTime" ), "Diamant" ).getDocument( 0 );
      assertEquals( "4711 CC1 CC7 2.5", exported.stringValue( "PersonalNumber" ) + " " + exported.stringValue( "CostCenter" )
         + " " + exported.stringValue( "ProjectCostCenter" ) + " " + exported.doubleValue( "Time" ) );
      assertEquals( "EXPORTED", server.load( time.createDocumentLink() ).stringValue( "DiamantExportState" ) );
   }

   /** Activating a project in the state dialog asks the unit's manager; his approval activates it. */
   @Test
   void activatingAProjectAsksTheUnitManagerForConfirmation() throws Exception {
      // A user with a new id is registered with the access manager, so that the workflow can find
      // him as a ballot voter.
      User approver = new User( 3101, server.getClientId(), "approver" );
      AccessManager.getInstance().addUser( approver );
      ValueList managers = new ValueList();
      managers.add( new Value( stored( server, "Employee", "approver" ).createDocumentLink() ) );
      Document unit = stored( server, "Unit", "A1", "UnitManagers", managers );
      Document employee = employee();
      // Replaces the admin's units with A1 alone, whose only manager is the approver.
      employee.setValue( "Unit", new Value( new ValueList() ) );
      employee.collectionValue( "Unit" ).add( new Value( unit.createDocumentLink() ) );
      employee.save();
      Document project = stored( server, "Project", "A1", "Active", "Open" );

      admin.show( admin.load( project.createDocumentLink() ) );
      admin.performViewAction( admin.getCurrentView(), "SetActivity" );
      admin.performViewAction( admin.getCurrentView(), "ChangeState_Active" );
      // Choosing Active only opens a ballot, so the project stays Open until the approver votes
      // yes.
      assertEquals( "Open", server.load( project.createDocumentLink() ).stringValue( "Active" ) );
      // Takes the approver's first open ballot, which is the only one the approver has in this
      // run.
      Ballot ballot = WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), new BsmWorkflowUser( approver ) ).get( 0 );
      assertEquals( "ProjectActivityConfirmation", ballot.getDescription() );
      WorkflowContainer.getInstance().vote( server, ballot.getId(), new SimpleVote( new BsmWorkflowUser( approver ), true, null, null ) );
      assertEquals( "Active", server.load( project.createDocumentLink() ).stringValue( "Active" ) );
   }

   /** A unit saved without managers is refused with the unit listener's message; one with a manager is stored. */
   @Test
   void aUnitIsStoredWithItsManagersOnly() throws Exception {
      // Saving without UnitManagers must throw, and the message is checked for the unit listener's
      // text.
      Exception refused = assertThrows( com.cyteto.v20.datastore.DatastoreException.class, () -> stored( admin, "Unit", "M1" ) );
      assertTrue( refused.getMessage().contains( "Units require at least one UnitManager" ), refused.getMessage() );
      ValueList managers = new ValueList();
      managers.add( new Value( employee().createDocumentLink() ) );
      stored( admin, "Unit", "M1", "UnitManagers", managers );
      assertEquals( managers, server.load( new DocumentLink( "Default", "Unit", new Value( "M1" ) ) ).collectionValue( "UnitManagers" ) );
   }

   /** An invitation to a time entry is a ballot of the invited employee; his agreement confirms him. */
   @Test
   void anInvitationIsConfirmedByTheParticipant() throws Exception {
      // Registers a second user, under an id different from the approver's, for the invited
      // employee.
      User guest = new User( 3102, server.getClientId(), "guest" );
      AccessManager.getInstance().addUser( guest );
      ValueList users = new ValueList();
      users.add( new Value( stored( server, "Employee", "guest" ).createDocumentLink() ) );
      Document entry = stored( server, "TimeEntry", "E1", "Inviter", employee(), "Users", users );
      admin.show( admin.load( entry.createDocumentLink() ) );
      // Starts the invitation workflow on the shown time entry, which opens a ballot for each
      // invited user. Here that is only the guest.
      de.norvovex.workflow.workflows.TimeEntryInvitation.startWorkflow( admin.getCurrentView() );
      Ballot ballot = WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), new BsmWorkflowUser( guest ) ).get( 0 );
      WorkflowContainer.getInstance().vote( server, ballot.getId(), new SimpleVote( new BsmWorkflowUser( guest ), true, null, null ) );
      assertEquals( "[guest]", server.load( entry.createDocumentLink() ).collectionValue( "Confirmed" ).toString() );
   }

   /** The function points of a project are shown as the installation's report. */
   @Test
   void theFunctionPointsOfAProjectAreShownAsItsReport() throws Exception {
      admin.show( admin.load( stored( server, "Project", "F1" ).createDocumentLink() ) );
      admin.performViewAction( admin.getCurrentView(), "CalculateFunctionPoints" );
      assertEquals( "Function points", admin.getCurrentView().getCaption( false ) );
   }

   /** The absences of the import file in the run directory become absences of the employee. */
   @Test
   void absencesAreImportedFromTheRunDirectory() throws Exception {
      // The personal number matches the first column of the import row, which is how the row is
      // tied to this employee.
      Document employee = employee();
      employee.setValue( "PersonalNumber", new Value( "4711" ) );
      employee.save();
      File file = ApplicationPath.getFile( "import/absences.csv" );
      file.getParentFile().mkdirs();
      // The row spans three calendar days but gives 2 in its Days column. Two WorkingTime
      // documents on or after its start are expected.
      Files.write( file.toPath(), "Number;Name;Type;Start;End;Days\n4711;Admin;Holiday;04.01.2027;06.01.2027;2\n".getBytes() );

      new Plugin_ImportAbsences( admin, null ).performAction( admin, null, null, (com.cyteto.v20.mail.mail2.MailRecipient[]) null, null );
      Query query = Query.create( false, "WorkingTime" );
      query.add( Query.exp( "Date", ">=", new Value( new DateTime( "4.1.2027", true ) ) ) );
      assertEquals( 2, server.perform( query ).getDocumentCount() );
   }

   /** The preliminary amount of a project moves to one of the active external top projects of its customer. */
   @Test
   void aPreliminaryAmountMovesToAnActiveTopProjectOfTheCustomer() throws Exception {
      // Three external projects of one customer: M1 is the source, M2 is active and M3 is only
      // Open. The offered list must hold M2 alone, leaving out both the source and the project
      // that is not active.
      Document customer = stored( server, "Customer", "M1" );
      Document source = stored( server, "Project", "M1", "Active", "Active", "External", true, "Customer", customer );
      Document target = stored( server, "Project", "M2", "Active", "Active", "External", true, "Customer", customer );
      stored( server, "Project", "M3", "Active", "Open", "External", true, "Customer", customer );
      admin.show( admin.load( source.createDocumentLink() ) );
      GeneralAction action = new MovePreliminaryInvoiceAmount();
      action.init( admin );
      action.perform( admin.getCurrentView() );
      // The candidates are kept in a collection named after the user id and the action's class.
      ValueList projects = admin.getCollectionManager().getCollection( "TopProjects_" + admin.getUserId() + "_" + MovePreliminaryInvoiceAmount.class.getName() );
      assertEquals( "[" + target.createDocumentLink() + "]", projects.toString() );
   }

   /**
    * The mail merge of an invoice fills the installation's invoice template and offers the invoice; a
    * configuration saved from it is offered by it at once (the settings listener of its type).
    */
   @Test
   void theMailMergeOfAnInvoiceOffersTheInvoice() throws Exception {
      // An invoice with 19 percent VAT, an amount of 100 and a total of 119, whose project is I1.
      Document invoice = stored( server, "InvoiceHeader", "I1", "Project", stored( server, "Project", "I1" ), "ValueAddedTax",
         stored( server, "ValueAddedTax", "I1", "Percentage", 19.0 ), "InvoiceAmount", 100.0, "InvoiceTotal", 119.0 );
      View invoiceView = admin.createDocumentView( admin.load( invoice.createDocumentLink() ) );
      new MailMerge_Invoice( admin ).createLetterSourceCSV( "Print", invoiceView.getDocument(), invoiceView );
      View view = admin.getCurrentView();
      // EditConfig opens the configuration document as the current view. Saving it must put its
      // name into the MailMergeConfigs collection straight away.
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "EditConfig" ) );
      Document config = admin.getCurrentView().getDocument();
      config.setValue( "MailMergeConfig", new Value( "Letters" ) );
      config.setValue( "Name", new Value( "Letters" ) );
      config.save();
      assertEquals( "[Letters]", admin.getCollectionManager().get( "MailMergeConfigs" ).toString() );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "CreateSource" ) );
      assertTrue( admin.getViews().stream().anyMatch( shown -> "Invoice".equals( shown.getCaption( false ) ) ) );
      // the letter source names each column once
      File[] sources = com.cyteto.v20.application.ApplicationPath.getFile( "invoices" ).listFiles();
      String source = new String( Files.readAllBytes( sources[sources.length - 1].toPath() ), "UTF-8" );
      // Splitting on the header tag gives the text before the first header plus one piece per
      // header. More than two pieces means at least two columns, and no duplicate piece means no
      // column is named twice.
      java.util.List<String> columns = java.util.Arrays.asList( source.split( "<th>" ) );
      assertTrue( columns.size() > 2 && columns.size() == new java.util.HashSet<String>( columns ).size(), source );
   }

   /** The mail merge of an invoice fills the template's cost centre and cost unit with those of the invoice's project. */
   @Test
   void theMailMergeOfAnInvoiceFillsTheCostCentreAndCostUnitOfItsProject() throws Exception {
      File template = ApplicationPath.getFile( "templates/Invoice.txt" );
      // Appends the placeholders CostCentre and CostUnit to the installation's invoice template.
      // The file stays appended for the rest of the shared run.
      Files.write( template.toPath(), "cost centre CostCentre, cost unit CostUnit\n".getBytes(), java.nio.file.StandardOpenOption.APPEND );
      Document invoice = stored( server, "InvoiceHeader", "I2", "Project", stored( server, "Project", "I2", "CostCenter", "CC7", "CostUnit", "CU1" ) );
      View invoiceView = admin.createDocumentView( admin.load( invoice.createDocumentLink() ) );
      new MailMerge_Invoice( admin ).createLetterSourceCSV( "Print", invoiceView.getDocument(), invoiceView );
      View view = admin.getCurrentView();
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "CreateSource" ) );
      // The filled template is read as ISO-8859-1. The placeholders must be replaced by project
      // I2's CC7 and CU1.
      String filled = new String( Files.readAllBytes( ApplicationPath.getFile( "templates/filled_Invoice.txt" ).toPath() ), "ISO-8859-1" );
      assertTrue( filled.contains( "cost centre CC7, cost unit CU1" ), filled );
   }

   /** The time tracker service books a period on a job with the assessable time its configuration gives. */
   @Test
   void theTimeTrackerBooksAssessableTimeAsConfigured() throws Exception {
      stored( server, "Job", "T1", "Employee", employee(), "Project", stored( server, "Project", "T1" ),
         "BeginDatePlanning", day( -30 ), "EndDatePlanning", day( 30 ) );
      Backend backend = new BackendImpl();
      // initUser opens the admin's day yesterday. The period from 8:00 to 9:30 on job T1 is 1.5
      // hours, the assessable time expected after reload.
      assertEquals( ReturnCode.OK, backend.initUser( admin, "admin", new WsDate( day( -1 ) ) ).getReturnCode() );
      assertEquals( ReturnCode.OK, backend.add( admin, new TimePeriodSet( "T1", new WsTime( 8, 0, 0 ), new WsTime( 9, 30, 0 ) ) ).getReturnCode() );
      backend.reload( admin );
      assertEquals( 1.5, backend.getTimes( admin ).getTimes()[0].getAssessableTime().doubleValue(), 1e-9 );
   }

   /** A project is exported for MS Project in the language the installation's settings name. */
   @Test
   void aProjectIsExportedForMsProject() throws Exception {
      Document employee = employee();
      Document project = stored( server, "Project", "X1", "ProjectBeginDatePlanning", day( -10 ), "ProjectEndDatePlanning", day( 10 ) );
      project.collectionValue( "Jobs" ).add( new Value( stored( server, "Job", "X1", "Project", project, "Employee", employee,
         "BeginDatePlanning", day( -10 ), "EndDatePlanning", day( 10 ) ).createDocumentLink() ) );
      project.save();
      // A separate UserApplication for the same user shows the export view. Its "Export" command
      // must lead to the view captioned as the import file.
      UserApplication user = new UserApplication( admin.getUser() );
      user.show( new ExportView( user.load( project.createDocumentLink() ) ) );
      View view = user.getCurrentView();
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Export" ) );
      assertEquals( "MSProject-Importfile", user.getCurrentView().getCaption( false ) );
   }

   /** The Gantt table of a project shows the administrator's job (his status tells it is internal work). */
   @Test
   void theGanttTableShowsTheAdministratorsJob() throws Exception {
      Document project = stored( server, "Project", "G1" );
      stored( server, "Job", "G1", "Project", project, "Employee", employee(), "EstimatedTime", 10.0,
         "BeginDatePlanning", day( -10 ), "EndDatePlanning", day( 10 ) );
      // The chart is stored with an empty input list, and the project is added only to this local
      // copy. The chart is executed from that copy, so the added project is part of its input.
      Document chart = stored( server, "GanttChart", "G1", "ShowJobs", true, "Start", day( -10 ), "End", day( 10 ), "Inputdata", new ValueList() );
      chart.collectionValue( "Inputdata" ).add( new Value( project.createDocumentLink() ) );
      // the time tracking consolidator is one per program: the jobs read their time bits themselves,
      // so that it is not bound to this test's server
      TimeTrackingConsolidator.setActive( false, admin.currentTransaction() );
      try {
         // The consolidator is switched back on in finally, so that a failing chart does not leave
         // it off for later tests.
         assertTrue( new GanttTable( admin ).execute( new DocumentBasedChartParameters( chart ), false ).getValid() );
      } finally {
         TimeTrackingConsolidator.setActive( true, admin.currentTransaction() );
      }
   }

   /** The dialogs fill the value lists of the installation they offer. */
   @Test
   void theDialogsFillTheValueListsTheyOffer() throws Exception {
      // Performing each dialog starter, and showing MoveStructure, fills the value lists they
      // offer. The assertions then read those lists from the admin's collection manager.
      for( Class<?> starter : new Class<?>[] { TimesExportStarter.class, BillTimeViewStarter.class, BillingPreparationViewStarter.class } ) {
         new SimpleAction( starter ).perform( admin );
      }
      admin.show( new MoveStructure( admin.load( stored( server, "Project", "V1" ).createDocumentLink() ), true, false ) );
      assertEquals( 2, admin.getCollectionManager().getCollection( "TimesExportActions" ).size() );
      assertEquals( "[Summen, Zeitschnipsel]", admin.getCollectionManager().getCollection( "AnzeigeOption" ).toString() );
      assertTrue( admin.getCollectionManager().getCollection( "ChartPeriodsBilling" ).contains( new Value( "LAST_CALENDAR_MONTH" ) ) );
      assertEquals( "[FUTURE, PAST]", admin.getCollectionManager().getCollection( "ProjectCreator_Move_Direction" ).toString() );
   }

   /** The charts read the customization, the application settings and the looks of the installation. */
   @Test
   void theChartsReadTheSettingsDocuments() throws Exception {
      // An active employee who manages project C1 and has a job on it. Assessment charts take the
      // project as input and the other charts take the employee.
      Document employee = stored( server, "Employee", "carol", "Active", true );
      Document project = stored( server, "Project", "C1", "Active", "Active", "ProjectManagers", new ValueList(),
         "ProjectBeginDatePlanning", day( -30 ), "ProjectEndDatePlanning", day( 30 ) );
      project.collectionValue( "ProjectManagers" ).add( new Value( employee.createDocumentLink() ) );
      project.collectionValue( "Jobs" ).add( new Value( stored( server, "Job", "C1", "Project", project, "Employee", employee,
         "EstimatedTime", 10.0, "BeginDatePlanning", day( -30 ), "EndDatePlanning", day( 30 ) ).createDocumentLink() ) );
      // a top project is its own top project, as the project creation leaves it
      project.setValue( "TopProject", new Value( project.createDocumentLink() ) );
      project.save();
      // Each pair names a chart type and the action that creates the chart. The window of day(-60)
      // to day(60) covers the planning from day(-30) to day(30).
      String[][] charts = { { "EmployeeChart", "PerformProfitContributionChart" }, { "EmployeeChart", "PerformReportDeltaChart" },
         { "EmployeeChart", "PerformCalendarOverviewChart" }, { "CapacityChart", "PerformEmployeeUtilizationAndCapacityChart" },
         { "AssessmentChart", "PerformFaktura" }, { "AssessmentChart", "PerformInvoiceEmployeeAmountDistribution" } };
      for( String[] chart : charts ) {
         Document parameters = new Document( admin );
         ValueList input = new ValueList();
         input.add( new Value( ( chart[0].equals( "AssessmentChart" ) ? project : employee ).createDocumentLink() ) );
         parameters.setValue( "Inputdata", new Value( input ) );
         parameters.setValue( "Start", new Value( day( -60 ) ) );
         parameters.setValue( "End", new Value( day( 60 ) ) );
         assertTrue( ChartRegistry.createChart( admin, chart[0], chart[1] ).execute( new DocumentBasedChartParameters( parameters ), false )
            .getValid(), chart[1] );
      }
      // the earned value of the project view, with the intervals its settings give
      admin.show( admin.load( project.createDocumentLink() ) );
      // The earned-value action runs with the consolidator switched off, for the reason given in
      // the Gantt test, and switches it back on in finally.
      TimeTrackingConsolidator.setActive( false, admin.currentTransaction() );
      try {
         admin.performViewAction( admin.getCurrentView(), "ExecuteEarnedValue" );
      } finally {
         TimeTrackingConsolidator.setActive( true, admin.currentTransaction() );
      }
      assertEquals( "EarnedValueChart", admin.getCurrentView().getCaption( false ) );
   }

}
