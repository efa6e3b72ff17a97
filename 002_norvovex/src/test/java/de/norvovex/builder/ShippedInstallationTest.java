package de.norvovex.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ApplicationPath;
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
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.modules.diamant.DiamantExportTimesStarter;
import de.norvovex.timedAction.Plugin_ImportAbsences;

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

   private static ProjectileRunner runner;

   private static Server server;

   private static UserApplication admin;

   @BeforeAll
   static void start() throws Exception {
      runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      server = Server.getServer();
      admin = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", server.getClientId(), false ) );
   }

   @AfterAll
   static void stop() throws Exception {
      runner.stopServer();
   }

   private static Document stored( String type, String key, Object... values ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Document
            ? new Value( ( (Document) values[i + 1] ).createDocumentLink() ) : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   private static Document employee() throws Exception {
      return server.load( new DocumentLink( "Default", "Employee", new Value( "admin" ) ) );
   }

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
      com.cyteto.v20.document.CollectionDocument modules =
         com.cyteto.v20.application.components.ConfigDatastore.getInstance( server ).query( Query.create( false, "Module" ) );
      assertTrue( modules.getDocumentCount() > 30 );
      for( int i = 0; i < modules.getDocumentCount(); i++ ) {
         String name = modules.getDocument( i ).getKeyValue().stringValue();
         assertTrue( admin.hasModule( name ), name );
         assertTrue( server.getComponents().contains( admin.getModule( name ) ), name );
         assertTrue( server.getComponents().contains( admin.getModule( name ).getConfig() ), name );
      }
      assertTrue( admin.getModule( "TicketImport" ) instanceof de.norvovex.modules.ticketImport.TicketImportModule );
   }

   /** The times of an employee on a top project go to the Diamant interface datastore as the Billex settings map them. */
   @Test
   void theDiamantExportWritesTheTimesIntoItsInterfaceDatastore() throws Exception {
      Document employee = employee();
      employee.setValue( "CostCenter", new Value( "CC1" ) );
      employee.setValue( "PersonalNumber", new Value( "4711" ) );
      employee.save();
      Document project = stored( "Project", "D1", "Unit", stored( "Unit", "D1", "CostCenter", "CC7" ) );
      Document job = stored( "Job", "D1", "Employee", employee, "TopProject", project, "Project", project,
         "BeginDatePlanning", day( -30 ), "EndDatePlanning", day( 30 ) );
      Document time = stored( "TimeBit", "D1", "Job", job, "Date", day( -1 ), "Time", 2.5 );

      new SimpleAction( DiamantExportTimesStarter.class ).perform( admin );
      View view = admin.getCurrentView();
      view.getDocument().setValue( "Start", new Value( day( -3 ) ) );
      view.getDocument().setValue( "End", new Value( day( 0 ) ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Perform" ) );

      Document exported = server.perform( Query.create( false, "DiamantTime" ), "Diamant" ).getDocument( 0 );
      assertEquals( "4711 CC1 CC7 2.5", exported.stringValue( "PersonalNumber" ) + " " + exported.stringValue( "CostCenter" )
         + " " + exported.stringValue( "ProjectCostCenter" ) + " " + exported.doubleValue( "Time" ) );
      assertEquals( "EXPORTED", server.load( time.createDocumentLink() ).stringValue( "DiamantExportState" ) );
   }

   /** Activating a project in the state dialog asks the unit's manager; his approval activates it. */
   @Test
   void activatingAProjectAsksTheUnitManagerForConfirmation() throws Exception {
      User approver = new User( 3101, server.getClientId(), "approver" );
      AccessManager.getInstance().addUser( approver );
      Document unit = stored( "Unit", "A1", "UnitManagers", new ValueList() );
      unit.collectionValue( "UnitManagers" ).add( new Value( stored( "Employee", "approver" ).createDocumentLink() ) );
      unit.save();
      Document employee = employee();
      employee.setValue( "Unit", new Value( new ValueList() ) );
      employee.collectionValue( "Unit" ).add( new Value( unit.createDocumentLink() ) );
      employee.save();
      Document project = stored( "Project", "A1", "Active", "Open" );

      admin.show( admin.load( project.createDocumentLink() ) );
      admin.performViewAction( admin.getCurrentView(), "SetActivity" );
      admin.performViewAction( admin.getCurrentView(), "ChangeState_Active" );
      assertEquals( "Open", server.load( project.createDocumentLink() ).stringValue( "Active" ) );
      Ballot ballot = WorkflowContainer.getInstance().getOpenBallots( server.getClientId(), new BsmWorkflowUser( approver ) ).get( 0 );
      assertEquals( "ProjectActivityConfirmation", ballot.getDescription() );
      WorkflowContainer.getInstance().vote( server, ballot.getId(), new SimpleVote( new BsmWorkflowUser( approver ), true, null, null ) );
      assertEquals( "Active", server.load( project.createDocumentLink() ).stringValue( "Active" ) );
   }

   /** The function points of a project are shown as the installation's report. */
   @Test
   void theFunctionPointsOfAProjectAreShownAsItsReport() throws Exception {
      admin.show( admin.load( stored( "Project", "F1" ).createDocumentLink() ) );
      admin.performViewAction( admin.getCurrentView(), "CalculateFunctionPoints" );
      assertEquals( "Function points", admin.getCurrentView().getCaption( false ) );
   }

   /** The absences of the import file in the run directory become absences of the employee. */
   @Test
   void absencesAreImportedFromTheRunDirectory() throws Exception {
      Document employee = employee();
      employee.setValue( "PersonalNumber", new Value( "4711" ) );
      employee.setValue( "Active", true );
      employee.setValue( "WorkTime", 100.0 );
      employee.save();
      File file = ApplicationPath.getFile( "import/absences.csv" );
      file.getParentFile().mkdirs();
      Files.write( file.toPath(), "Number;Name;Type;Start;End;Days\n4711;Admin;Holiday;04.01.2027;06.01.2027;2\n".getBytes() );

      new Plugin_ImportAbsences( admin, null ).performAction( admin, null, null, (com.cyteto.v20.mail.mail2.MailRecipient[]) null, null );
      Query query = Query.create( false, "WorkingTime" );
      query.add( Query.exp( "Date", ">=", new Value( new DateTime( "4.1.2027", true ) ) ) );
      assertEquals( 2, server.perform( query ).getDocumentCount() );
   }

   /** The charts read the customization, the application settings and the looks of the installation. */
   @Test
   void theChartsReadTheSettingsDocuments() throws Exception {
      Document employee = stored( "Employee", "carol", "Active", true );
      Document project = stored( "Project", "C1", "Active", "Active", "ProjectManagers", new ValueList(),
         "ProjectBeginDatePlanning", day( -30 ), "ProjectEndDatePlanning", day( 30 ) );
      project.collectionValue( "ProjectManagers" ).add( new Value( employee.createDocumentLink() ) );
      project.collectionValue( "Jobs" ).add( new Value( stored( "Job", "C1", "Project", project, "Employee", employee,
         "EstimatedTime", 10.0, "BeginDatePlanning", day( -30 ), "EndDatePlanning", day( 30 ) ).createDocumentLink() ) );
      project.save();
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
      admin.performViewAction( admin.getCurrentView(), "ExecuteEarnedValue" );
      assertEquals( "EarnedValueChart", admin.getCurrentView().getCaption( false ) );
   }

}
