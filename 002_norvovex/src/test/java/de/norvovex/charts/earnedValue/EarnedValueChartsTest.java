/*
 * Drives the earned value charts, the earned value comparison report and the RTF project status
 * report against one shared server and a new application per test. startServer runs once: it saves
 * the earned value module's Module document in the configuration datastore, restarts the server
 * with that document stored, and creates the currency EURO. Each test calls start for a fresh
 * application of user E1 over new in-memory H2 databases, with every chart registered. It seeds
 * the same project P1 through project and checks substrings of the rendered HTML, or of the
 * written RTF and image files. stopServer shuts the server down and removes the components
 * property.
 */
package de.norvovex.charts.earnedValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.charts.ChartTestServer;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.modules.earnedValue.DocumentBasedEarnedValueConfig;
import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.util.projectReport.ProjectReportDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The earned value charts, registered as the host lets them at start, compare the planned, the
 * tracked and the earned effort of the stored jobs of a project per month; the project status
 * report writes them into an RTF page.
 */
class EarnedValueChartsTest {

   /**
    * Shared by all tests; the application path, the charts root and the report directory all point
    * into it.
    */
   @TempDir
   static File chartsRoot;

   /** The host with the earned value module installed from its stored settings and the currency EURO. */
   @BeforeAll
   static void startServer() throws Exception {
      // Sets the application path into the temporary directory before the first start.
      ApplicationPath.setApplicationPath( chartsRoot.getAbsolutePath() );
      // Names a nested class of another test as the server's component list; stopServer clears the
      // property again.
      System.setProperty( Server.COMPONENTS_PROPERTY, "de.norvovex.money.CurrencyManagerTest$NoComponents" );
      assertTrue( Server.startServer() );
      // The Module document names the module, its class and its config class; save writes it to
      // the configuration datastore of the running server.
      Document module = Server.getServer().createDocument( ConfigDatastore.getInstance( Server.getServer() ), "Module" );
      module.setValue( "Module", new Value( "EarnedValue" ) );
      module.setValue( "Class", new Value( EarnedValueModule.class.getName() ) );
      module.setValue( "ConfigClass", new Value( DocumentBasedEarnedValueConfig.class.getName() ) );
      module.save();
      // Shutting down and dropping the server instance lets the second start begin anew with the
      // module already stored.
      Server.shutdown( false );
      Server.setNull();
      // the host's list of the chart types, which the module adds its chart to
      ServerCollectionManager.getInstance().setCollection( "AvailableCharts", new ValueListImpl() );
      // Second start, with the module stored and an empty list of chart types in place.
      assertTrue( Server.startServer() );
      // EURO, with print constant EUR and 2 digits of precision; the Config document that project
      // stores links it as its currency.
      Document euro = Server.getServer().create( "Currency" );
      euro.setValue( "Currency", new Value( "EURO" ) );
      euro.setValue( "PrintConstant", new Value( "EUR" ) );
      euro.setValue( "CurrencyPrecision", new Value( 2 ) );
      euro.save();
   }

   @AfterAll
   static void stopServer() {
      // Shuts down and drops the shared server and removes the components property set at start.
      Server.shutdown( false );
      Server.setNull();
      System.clearProperty( Server.COMPONENTS_PROPERTY );
   }

   @Test
   void earnedValueOfTheJobsPerMonth() throws Exception {
      Application application = start();
      Document project = project( application );
      // Fixed to 2024, the year in which project stores its dates.
      int year = 2024;

      Document parameters = new Document( application );
      parameters.setType( "EarnedValue" );
      ValueList input = new ValueList();
      input.add( project.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );
      parameters.setValue( "Start", new Value( new DateTime( year, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( year, Calendar.APRIL, 30 ) ) );
      // Monthly intervals over March and April, jobs grouped by job and employee, the parent
      // project included, progress from the plan, and the result written as HTML.
      parameters.setValue( "Intervals", new Value( "MONTHLY" ) );
      parameters.setValue( "Grouping", new Value( "GROUP_JOB_EMPLOYEE" ) );
      parameters.setValue( "IncludeParentProject", new Value( true ) );
      parameters.setValue( "ProgressCalculation", new Value( "PROGRESS_FROM_PLAN" ) );
      parameters.setValue( "Display", new Value( "HTML" ) );
      // planned 40 h (Anna, March) and 20 h (Ben, April); 30 h tracked by Anna, earned as tracked
      String html = ChartTestServer.run( application, "EarnedValue", "EVA", parameters );
      // Anna's row holds 40 / 60 ≈ 66.67 as her share of the 60 h planned in all; Ben's row below
      // holds 20 / 60 ≈ 33.33.
      assertTrue( html.contains( "<tr><td>E1</td><td>66.67</td><td>40.00</td><td>40.00</td><td>0.00</td></tr>" ), html );
      assertTrue( html.contains( "<tr><td>E2</td><td>33.33</td><td>20.00</td><td>0.00</td><td>20.00</td></tr>" ), html );
      // -10.00 is Anna's 30 h tracked less her 40 h planned.
      assertTrue( html.contains( "<tr><td>E1</td><td>-10.00</td><td>30.00</td><td>30.00</td><td>0.00</td></tr>" ), html );
      // BCWS runs cumulatively: 40 in March and 40 + 20 = 60 in April. BCWP stays at 30 because
      // nothing is tracked in April, so BCWP - BCWS gives 30 - 40 = -10 and 30 - 60 = -30.
      assertTrue( html.contains( "<td>BCWS</td><td>40.00</td><td>60.00</td></tr>" ), html );
      assertTrue( html.contains( "<td>BCWP</td><td>30.00</td><td>30.00</td></tr>" ), html );
      assertTrue( html.contains( "<td>BCWP - BCWS</td><td>-10.00</td><td>-30.00</td></tr>" ), html );
      // The HTML refers by name to one JPEG per chart.
      assertTrue( html.contains( "EarnedValueChart_1.jpg" ) && html.contains( "EarnedValueChart_2.jpg" ), html );

      // the report: a line per month, the project and the costs in the default currency
      html = ChartTestServer.run( application, "EarnedValue", "PerformReportEarnedValue", parameters );
      // Splitting with limit -1 counts each "<tr>", and the report must hold exactly three.
      assertEquals( 3, html.split( "<tr>", -1 ).length - 1, html );
      assertTrue( html.contains( "<p>Projects:</p>\n<p>P1</p>" ) && html.contains( " EUR " ), html );
   }

   /** The costs of the project's receipts count once, though the jobs fall into a group per employee. */
   @Test
   void theReceiptCostsOfTheProjectCountOnceOverTheGroupsOfTheJobs() throws Exception {
      Application application = start();
      Document project = project( application );
      store( application, "Receipt", "Receipt", new Value( "R1" ), "Project", new Value( project.createDocumentLink() ),
         "Date", new Value( new DateTime( 2024, Calendar.MARCH, 20 ) ), "Amount", new Value( 500.0 ) );

      Document parameters = new Document( application );
      parameters.setType( "EarnedValue" );
      ValueList input = new ValueList();
      input.add( project.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );
      parameters.setValue( "Start", new Value( new DateTime( 2024, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2024, Calendar.APRIL, 30 ) ) );
      parameters.setValue( "Intervals", new Value( "MONTHLY" ) );
      parameters.setValue( "Grouping", new Value( "GROUP_JOB_EMPLOYEE" ) );
      parameters.setValue( "IncludeParentProject", new Value( true ) );
      parameters.setValue( "ProgressCalculation", new Value( "PROGRESS_FROM_PLAN" ) );
      // With ShowCosts set, the expected figures are amounts rather than hours.
      parameters.setValue( "ShowCosts", new Value( true ) );
      parameters.setValue( "Display", new Value( "HTML" ) );
      String html = ChartTestServer.run( application, "EarnedValue", "EVA", parameters );
      // tracked: Anna's 30 h at the average 50 EUR and the receipt's 500 EUR in March, in her group alone
      assertTrue( html.contains( "<tr><td>E2</td><td>-800.00</td><td>0.00</td><td>0.00</td><td>0.00</td></tr>" ), html );
      // ACWP is 30 h × 50 salary = 1500 plus the 500 receipt = 2000 in March, unchanged in April
      // because nothing more is tracked. A second count of the receipt in Ben's group would show
      // 2500.
      assertTrue( html.contains( "<td>ACWP</td><td>2000.00</td><td>2000.00</td></tr>" ), html );
   }

   /**
    * With the progress taken from the jobs, the jobs' state is their tracked time over tracked and
    * remaining time, the remaining time of each job counted once: in March Anna's 30 h tracked and
    * 10 h left and Ben's 20 h left give 50 %, in April Ben's 5 h more (15 h left) 58.33 %.
    */
   @Test
   void theProgressOfTheJobsCountsTheRemainingTimeOfEachJobOnce() throws Exception {
      Application application = start();
      Document project = project( application );
      // 5 h of Ben's in April
      DocumentLink j2 = new DocumentLink( "Default", "Job", new Value( "J2" ) );
      // A time bit of 5 h on April 10 for J2 and Ben, with Time and NormalizedTime both 5.
      store( application, "TimeBit", "Job", new Value( j2 ), "Employee", new Value( new DocumentLink( "Default", "Employee", new Value( "E2" ) ) ),
         "Date", new Value( new DateTime( 2024, Calendar.APRIL, 10 ) ), "Time", new Value( 5.0 ), "NormalizedTime", new Value( 5.0 ) );
      // The job's ActualTime is raised by hand to the 5 h just stored, just as project keeps J1's
      // at 30.
      Document job = application.getDocument( j2 );
      job.setValue( "ActualTime", new Value( 5.0 ) );
      job.save();

      Document parameters = new Document( application );
      parameters.setType( "EarnedValue" );
      ValueList input = new ValueList();
      input.add( project.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );
      parameters.setValue( "Start", new Value( new DateTime( 2024, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2024, Calendar.APRIL, 30 ) ) );
      parameters.setValue( "Intervals", new Value( "MONTHLY" ) );
      // Unlike the other chart tests, grouping is by job phase and progress comes from the jobs.
      parameters.setValue( "Grouping", new Value( "GROUP_JOB_PHASE" ) );
      parameters.setValue( "IncludeParentProject", new Value( true ) );
      parameters.setValue( "ProgressCalculation", new Value( "PROGRESS_FROM_JOB" ) );
      parameters.setValue( "Display", new Value( "HTML" ) );
      String html = ChartTestServer.run( application, "EarnedValue", "EVA", parameters );
      // March 30 of 30 + 10 + 20 h, April 35 of 30 + 10 + 5 + 15 h
      assertTrue( html.contains( "<td>in progress</td><td>58.33</td><td>50.00</td><td>8.33</td></tr>" ), html );
      // BCWP follows the tracked time: 30 in March and 30 + 5 = 35 in April.
      assertTrue( html.contains( "<td>BCWP</td><td>30.00</td><td>35.00</td></tr>" ), html );
   }

   /** Left empty, Start and End of a project without planned dates are its first and last tracked day. */
   @Test
   void withoutStartAndEndAProjectWithoutPlannedDatesRunsOverItsTrackedTime() throws Exception {
      Application application = start();
      Document project = project( application );
      // Removing both planned dates and saving leaves the project with no planned span to take
      // Start and End from.
      project.removeValue( "ProjectBeginDatePlanning" );
      project.removeValue( "ProjectEndDatePlanning" );
      project.save();
      // 5 h of Ben's in April
      store( application, "TimeBit", "Job", new Value( new DocumentLink( "Default", "Job", new Value( "J2" ) ) ),
         "Employee", new Value( new DocumentLink( "Default", "Employee", new Value( "E2" ) ) ),
         "Date", new Value( new DateTime( 2024, Calendar.APRIL, 10 ) ), "Time", new Value( 5.0 ), "NormalizedTime", new Value( 5.0 ) );

      Document parameters = new Document( application );
      parameters.setType( "EarnedValue" );
      ValueList input = new ValueList();
      input.add( project.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );
      // Start and End are not set at all.
      parameters.setValue( "Intervals", new Value( "MONTHLY" ) );
      parameters.setValue( "Grouping", new Value( "GROUP_JOB_EMPLOYEE" ) );
      parameters.setValue( "IncludeParentProject", new Value( true ) );
      parameters.setValue( "ProgressCalculation", new Value( "PROGRESS_FROM_PLAN" ) );
      parameters.setValue( "Display", new Value( "HTML" ) );
      String html = ChartTestServer.run( application, "EarnedValue", "EVA", parameters );
      // from Anna's 30 h on March 12 to Ben's 5 h on April 10
      assertTrue( html.contains( "<p>Mar 12, 2024 - Apr 10, 2024</p>" ), html );
      assertTrue( html.contains( "<td>BCWP</td><td>30.00</td><td>35.00</td></tr>" ), html );
   }

   @Test
   void compareThePlannedCostsOfTheProjectWithItsStoredBaseline() throws Exception {
      Application application = start();
      Document project = project( application );
      // 2000 billed in April
      store( application, "ConfirmationHeader", "ConfirmationHeader", new Value( "C1" ), "Project", new Value( project.createDocumentLink() ),
         "ConfirmationStatus", new Value( "Billed" ), "ConfirmationDate", new Value( new DateTime( 2024, Calendar.APRIL, 15 ) ), "Amount", new Value( 2000.0 ) );
      // the baseline V1 of P1: Anna's job planned with 60 h in March
      Document job = store( application, "PlanJob", "PlanJob", new Value( "B1-J1" ),
         "Employee", new Value( new DocumentLink( "Default", "Employee", new Value( "E1" ) ) ), "EstimatedTime", new Value( 60.0 ),
         "BeginDatePlanning", new Value( new DateTime( 2024, Calendar.MARCH, 1 ) ), "EndDatePlanning", new Value( new DateTime( 2024, Calendar.MARCH, 31 ) ) );
      // The baseline chain: PlanProject B1 links PlanProcess B1-P, which links PlanJob B1-J1,
      // Anna's 60 h in March. The confirmation above, billed on April 15 over 2000, belongs to the
      // project P1.
      Document process = store( application, "PlanProcess", "PlanProcess", new Value( "B1-P" ), "Jobs", new Value( Arrays.asList( new Value( job.createDocumentLink() ) ) ) );
      Document baseline = store( application, "PlanProject", "PlanProject", new Value( "B1" ), "BaselineDescription", new Value( "V1" ),
         "Processes", new Value( Arrays.asList( new Value( process.createDocumentLink() ) ) ) );

      Document parameters = new Document( application );
      parameters.setType( "EarnedValue" );
      ValueList input = new ValueList();
      input.add( project.createDocumentLink() );
      // Both the project and its baseline are input, and each gets a report of its own.
      input.add( baseline.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );
      parameters.setValue( "Start", new Value( new DateTime( 2024, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2024, Calendar.APRIL, 30 ) ) );
      parameters.setValue( "Intervals", new Value( "MONTHLY" ) );
      parameters.setValue( "Display", new Value( "HTML" ) );
      // per month planned, tracked (30 h of Anna) and billed costs, running totals beside them; the
      // baseline's lines plan its own job and take the billed costs of the project
      String html = ChartTestServer.run( application, "EarnedValue", "PerformReportEarnedValueCompare", parameters );
      // Splitting on "<h1>" gives the text before the first heading plus one part per report, so
      // two reports make three parts.
      String[] reports = html.split( "<h1>" );
      assertEquals( 3, reports.length, html );
      assertTrue( reports[1].startsWith( "ReportEarnedValueCompare / P1" ), html );
      // P1 in March: planned 40 h × 50 = 2000 (running 2000), tracked 30 h × 50 = 1500 (running
      // 1500), nothing billed.
      assertTrue( reports[1].contains( "<td>2000</td><td>2000</td><td>1500</td><td>1500</td><td>0</td><td>0</td></tr>" ), html );
      // P1 in April: Ben's 20 h × 40 = 800 planned, running 2800; nothing tracked, running 1500;
      // the 2000 billed on April 15, running 2000.
      assertTrue( reports[1].contains( "<td>800</td><td>2800</td><td>0</td><td>1500</td><td>2000</td><td>2000</td></tr>" ), html );
      assertTrue( reports[2].startsWith( "ReportEarnedValueCompare / B1" ), html );
      // B1 plans its 60 h × 50 = 3000 in March and tracks nothing.
      assertTrue( reports[2].contains( "<td>3000</td><td>3000</td><td>0</td><td>0</td><td>0</td><td>0</td></tr>" ), html );
      // In April B1 plans nothing more and shows the project's 2000 billed.
      assertTrue( reports[2].contains( "<td>0</td><td>3000</td><td>0</td><td>0</td><td>2000</td><td>2000</td></tr>" ), html );
   }

   /** Left empty, Start and End are the project's planned begin and end, as the project view gives them. */
   @Test
   void compareWithoutStartAndEndRunsOverThePlannedMonthsOfTheProject() throws Exception {
      Application application = start();
      Document project = project( application );

      Document parameters = new Document( application );
      parameters.setType( "EarnedValue" );
      ValueList input = new ValueList();
      input.add( project.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );
      parameters.setValue( "Intervals", new Value( "MONTHLY" ) );
      parameters.setValue( "Display", new Value( "HTML" ) );
      // March and April 2024: planned 2000 and 800, tracked 1500 in March, nothing billed
      String html = ChartTestServer.run( application, "EarnedValue", "PerformReportEarnedValueCompare", parameters );
      // With the project as the only input there is one report, so the split gives two parts.
      assertEquals( 2, html.split( "<h1>" ).length, html );
      assertTrue( html.contains( "<td>2000</td><td>2000</td><td>1500</td><td>1500</td><td>0</td><td>0</td></tr>" ), html );
      // No confirmation is stored here, so nothing is billed in either month.
      assertTrue( html.contains( "<td>800</td><td>2800</td><td>0</td><td>1500</td><td>0</td><td>0</td></tr>" ), html );
   }

   @Test
   void projectReportIsWrittenAsRtfWithTheEarnedValueOfTheJobs() throws Exception {
      Application application = start();
      Document project = project( application );
      // The report settings document lives in the clients datastore. PfadReport names the
      // directory that receives the RTF and the image, and HoursPerDay sets the length of a person
      // day.
      Document reports = application.create( ClientsDatastore.DATASTORE_NAME, "AareonReports" );
      reports.setValue( "AareonReports", new Value( "Default" ) );
      reports.setValue( "PfadReport", new Value( new File( chartsRoot, "reports" ).getAbsolutePath() ) );
      reports.setValue( "HoursPerDay", new Value( 8.0 ) );
      reports.save();
      // The dialog document names the project. printReport writes the report from it, with a
      // replacer over the same dialog and true passed as it stands.
      Document dialog = store( application, "ProjectReportDialog", "ProjectReportDialog", new Value( "R1" ),
         "Project", new Value( project.createDocumentLink() ) );
      ProjectReportDialog.printReport( dialog, new TemplateReplacer( dialog ), true );
      // Read as ISO-8859-1, which maps every byte to one char. The text below replaces each RTF
      // control word with a space: a backslash, lowercase letters, an optional signed number and
      // one optional space. It then collapses runs of spaces, so "\b0 Name" becomes " Name".
      String rtf = new String( Files.readAllBytes( new File( chartsRoot, "reports/Statusbericht_P1.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
      // a landscape RTF page with the project, its user and its dates; the earned value graph as a JPEG beside it
      String text = rtf.replaceAll( "\\\\[a-z]+-?[0-9]* ?", " " ).replaceAll( " +", " " );
      // The raw RTF must hold the landscape section control word.
      assertTrue( rtf.contains( "\\lndscpsxn" ), rtf );
      // E1 is the name of the application's fixed user.
      assertTrue( text.contains( "Project No. P1 Created by E1" ), text );
      // The project's planned March 1 and April 30, April 30 a second time, then the 60 planned
      // hours.
      assertTrue( text.contains( "Mar 1, 2024 Apr 30, 2024 Apr 30, 2024 60 " ), text );
      // the effort of the jobs in person days of 8 h: 60 h planned, 30 h tracked, half done
      assertTrue( text.contains( " 7.50 7.50 3.75 3.75 7.50 0.00 0.00 50.00 in progress " ), text );
      // The status report image must decode as a picture 800 pixels wide.
      assertEquals( 800, ImageIO.read( new File( chartsRoot, "reports/StatusReport_P1.jpg" ) ).getWidth() );
   }

   /**
    * The settings and the project P1 of the user's client: Anna's job of 40 h in March (30 h
    * tracked), Ben's of 20 h in April; their salaries 50 and 40 an hour.
    */
   private static Document project( Application application ) throws Exception {
      // A Config of branch Standard with EURO as its currency, and a Standard calendar of 8 h a
      // day and 5 days a week.
      store( application, "Config", "Config", new Value( "Config" ), "Filiale", new Value( "Standard" ),
         "Currency", new Value( new DocumentLink( "Default", "Currency", new Value( "EURO" ) ) ) );
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "Filiale", new Value( "Standard" ),
         "WorkingHoursDay", new Value( 8.0 ), "WorkingDaysWeek", new Value( 5.0 ) );
      int year = 2024;
      // Anna and Ben are internal, with hourly rates of 100 and 80 and salaries of 50 and 40. The
      // cost figures of the tests follow the salaries, e.g. Anna's 30 h × 50 = 1500.
      Document anna = store( application, "Employee", "Employee", new Value( "E1" ), "Filiale", new Value( "Standard" ), "Status", new Value( "Internal" ),
         "HourlyRate", new Value( 100.0 ), "Salary", new Value( 50.0 ) );
      Document project = store( application, "Project", "Project", new Value( "P1" ),
         "ProjectBeginDatePlanning", new Value( new DateTime( year, Calendar.MARCH, 1 ) ),
         "ProjectEndDatePlanning", new Value( new DateTime( year, Calendar.APRIL, 30 ) ) );
      // J1 is stored with a State of 50.0, and J2 with 0.0.
      Document j1 = job( application, "J1", anna, project, 40, 50.0, new DateTime( year, Calendar.MARCH, 1 ), new DateTime( year, Calendar.MARCH, 31 ) );
      Document ben = store( application, "Employee", "Employee", new Value( "E2" ), "Filiale", new Value( "Standard" ), "Status", new Value( "Internal" ),
         "HourlyRate", new Value( 80.0 ), "Salary", new Value( 40.0 ) );
      Document j2 = job( application, "J2", ben, project, 20, 0.0, new DateTime( year, Calendar.APRIL, 1 ), new DateTime( year, Calendar.APRIL, 30 ) );
      ValueList links = new ValueList();
      links.add( j1.createDocumentLink() );
      links.add( j2.createDocumentLink() );
      // The project lists both jobs in its Jobs field; the save writes that link list.
      project.setValue( "Jobs", new Value( links ) );
      project.save();
      // Anna's 30 h tracked on March 12, the first tracked day that the test without Start and End
      // expects.
      store( application, "TimeBit", "Job", new Value( j1.createDocumentLink() ), "Employee", new Value( anna.createDocumentLink() ),
         "Date", new Value( new DateTime( year, Calendar.MARCH, 12 ) ), "Time", new Value( 30.0 ), "NormalizedTime", new Value( 30.0 ) );
      // the job's total of the tracked time, as time tracking keeps it
      j1.setValue( "ActualTime", new Value( 30.0 ) );
      j1.save();
      // No host runs the time tracking consolidator here, so it is switched off on the current
      // transaction.
      TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
      // Declares ConfirmationHeader's ConfirmationDate as a DATE in a session template for
      // datastore Default, built from the helper's put lines.
      DocumentHelper types = new DocumentHelper();
      types.put( "DocumentType=ConfirmationHeader" );
      types.put( "FieldName=ConfirmationDate Type=DATE" );
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( types.getDocument( null ), "Default", false ) );

      return project;
   }

   /** The application of the user E1 as the server starts it, with every chart registered. */
   private static Application start() throws Exception {
      // Each application points the chart results into the shared temporary directory.
      System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, chartsRoot.getPath() );
      // The fixed user, whose third argument E1 shows up as "Created by E1" in the status report.
      final User user = new User( 1, "0", "E1" );
      // An application whose components are the three listed classes, whose parent is the running
      // server and whose user is fixed; the server must have started before this runs.
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return Server.getServer();
         }
         public User getUser() {
            return user;
         }
      };
      // System.nanoTime gives each database a new name, so every call gets an empty in-memory H2
      // database and the tests share no stored data.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:earnedvalue" + System.nanoTime() ) );
      // The clients datastore runs on its own connection to a further fresh in-memory database and
      // is added both as a datastore and as a component.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:evclients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // Registers every chart found under the package, as the server does at its start.
      ChartRegistry.registerCharts( "de.norvovex" );
      return application;
   }

   /**
    * Stores a Job under the given key linking employee and project, with EstimatedTime, State and
    * the planned begin and end.
    */
   private static Document job( Application application, String key, Document employee, Document project, double hours, double state,
                                DateTime begin, DateTime end ) throws Exception {
      return store( application, "Job", "Job", new Value( key ), "Employee", new Value( employee.createDocumentLink() ),
         "Project", new Value( project.createDocumentLink() ), "EstimatedTime", new Value( hours ), "State", new Value( state ),
         "BeginDatePlanning", new Value( begin ), "EndDatePlanning", new Value( end ) );
   }

   /** A job that no employee is assigned to counts as internal effort; the report is written with it. */
   @Test
   void projectReportIsWrittenForAJobWithoutAnEmployee() throws Exception {
      Application application = start();
      project( application );
      // A second project, PN, planned over May, beside the seeded P1.
      Document project = store( application, "Project", "Project", new Value( "PN" ),
         "ProjectBeginDatePlanning", new Value( new DateTime( 2024, Calendar.MAY, 1 ) ),
         "ProjectEndDatePlanning", new Value( new DateTime( 2024, Calendar.MAY, 31 ) ) );
      // JN is stored without any Employee field.
      Document job = store( application, "Job", "Job", new Value( "JN" ), "Project", new Value( project.createDocumentLink() ),
         "EstimatedTime", new Value( 16.0 ), "BeginDatePlanning", new Value( new DateTime( 2024, Calendar.MAY, 1 ) ),
         "EndDatePlanning", new Value( new DateTime( 2024, Calendar.MAY, 31 ) ) );
      ValueList links = new ValueList();
      links.add( job.createDocumentLink() );
      project.setValue( "Jobs", new Value( links ) );
      project.save();
      Document reports = application.create( ClientsDatastore.DATASTORE_NAME, "AareonReports" );
      reports.setValue( "AareonReports", new Value( "Default" ) );
      reports.setValue( "PfadReport", new Value( new File( chartsRoot, "reports" ).getAbsolutePath() ) );
      reports.setValue( "HoursPerDay", new Value( 8.0 ) );
      reports.save();
      Document dialog = store( application, "ProjectReportDialog", "ProjectReportDialog", new Value( "RN" ),
         "Project", new Value( project.createDocumentLink() ) );
      ProjectReportDialog.printReport( dialog, new TemplateReplacer( dialog ), true );
      String rtf = new String( Files.readAllBytes( new File( chartsRoot, "reports/Statusbericht_PN.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
      String text = rtf.replaceAll( "\\\\[a-z]+-?[0-9]* ?", " " ).replaceAll( " +", " " );
      assertTrue( text.contains( "Project No. PN" ), text );
      // the job's 16 h in person days of 8 h, as internal effort; the earned value graph beside it
      String internal = text.substring( text.indexOf( "Internal effort state" ), text.indexOf( "External effort state" ) );
      // The text is cut from the internal effort heading to the external one, so only the internal
      // section is searched. There, 16 h at 8 h a day give 2.00 person days, and with nothing
      // tracked the state reads planned.
      assertTrue( internal.contains( " 2.00 2.00 0.00 2.00 2.00 0.00 0.00 0.00 planned " ), text );
      // The image only has to exist with some content.
      assertTrue( new File( chartsRoot, "reports/StatusReport_PN.jpg" ).length() > 0 );
   }

}
