package de.norvovex.charts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The time charts of jobs and employees, registered as the host lets them at start, computed
 * from the stored jobs, time bits and working times.
 */
class TimeChartsTest {

   private static ProjectileRunner runner;

   private static UserApplication application;

   @BeforeAll
   static void setUp() throws Exception {
      File dir = Files.createTempDirectory( "run" ).toFile();
      // Set before the server starts, so the charts it registers get this run's temporary
      // directory as their root.
      System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, new File( dir, "charts" ).getPath() );
      // the application server start registers every chart
      runner = new ProjectileRunner( dir, null );
      runner.startServer();
      // Must follow startServer: the user takes the client id of the running server. It is added
      // to the access manager before the application is built on it.
      User user = new User( 7201, Server.getServer().getClientId(), "tom" );
      Server.getServer().getAccessManager().addUser( user );
      application = new UserApplication( user );
   }

   @AfterAll
   static void tearDown() throws Exception {
      runner.stopServer();
   }

   /**
    * Takes field names and values in pairs, so an odd count fails at i + 1. The document is saved
    * before it is returned, so later documents can link to it.
    */
   private static Document store( String type, Object... fieldsAndValues ) throws Exception {
      Document document = application.createDocument( type );
      for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
         Object value = fieldsAndValues[i + 1];
         // A Value goes in as it is and a Document as a link to it. Any other type is cast to
         // String, so an Integer or Boolean throws ClassCastException. Such values are passed
         // wrapped in a Value, and numbers as double literals such as 10.0.
         document.setValue( (String) fieldsAndValues[i], value instanceof Value ? (Value) value
            : value instanceof Document ? new Value( ( (Document) value ).createDocumentLink() )
            : value instanceof Double ? new Value( ( (Double) value ).doubleValue() )
            : value instanceof DateTime ? new Value( (DateTime) value ) : new Value( (String) value ) );
      }
      document.save();
      return document;
   }

   private static String run( String group, String action, Document parameters ) throws Exception {
      return ChartTestServer.run( application, group, action, parameters );
   }

   @Test
   void billedTimeChartSumsTheTrackedTimeOfEachJobOfAProject() throws Exception {
      // Checked first, so a chart that never got registered fails here rather than in the
      // computation.
      assertTrue( ChartRegistry.isRegistered( "AssessmentChart", "BilledTimeChart" ) );
      Document employee = store( "Employee", "Employee", "E1", "Name", "Miller" );
      Document project = store( "Project", "Project", "P1", "Description", "Portal" );
      // Months count from 0 as in Calendar: (2026, 0, 5) is 5 January 2026.
      DateTime begin = new DateTime( 2026, 0, 5 );
      DateTime end = new DateTime( 2026, 0, 30 );
      Document design = store( "Job", "Job", "J1", "Description", "Design", "Project", project, "Employee", employee,
         "EstimatedTime", 10.0, "BilledTime", 2.0, "BeginDatePlanning", begin, "EndDatePlanning", end );
      Document build = store( "Job", "Job", "J2", "Description", "Build", "Project", project, "Employee", employee,
         "EstimatedTime", 20.0, "BilledTime", 0.0, "BeginDatePlanning", begin, "EndDatePlanning", end );
      // a job outside any project gets no row
      store( "Job", "Job", "J3", "Description", "Loose", "Employee", employee, "EstimatedTime", 5.0,
         "BeginDatePlanning", begin, "EndDatePlanning", end );
      // Tracked time of J1 is 3.0 + 1.5 = 4.5 and of J2 is 6.0, as the rows below expect.
      store( "TimeBit", "Job", design, "Date", new DateTime( 2026, 0, 6 ), "Time", 3.0 );
      store( "TimeBit", "Job", design, "Date", new DateTime( 2026, 0, 7 ), "Time", 1.5 );
      store( "TimeBit", "Job", build, "Date", new DateTime( 2026, 0, 7 ), "Time", 6.0 );

      Document parameters = application.createDocument( "BilledTimeChart" );
      String html = run( "AssessmentChart", "BilledTimeChart", parameters );
      // planned, tracked (the time bits) and billed hours of each job of the project
      assertTrue( html.contains( "<td>J1</td><td>P1</td><td>E1</td><td></td><td></td><td PRECISION=\"2\">10.0</td>"
         + "<td PRECISION=\"2\">4.5</td><td PRECISION=\"2\">2.0</td>" ), html );
      assertTrue( html.contains( "<td>J2</td><td>P1</td><td>E1</td><td></td><td></td><td PRECISION=\"2\">20.0</td>"
         + "<td PRECISION=\"2\">6.0</td><td PRECISION=\"2\">0.0</td>" ), html );
      assertTrue( !html.contains( "<td>J3</td>" ), html );
   }

   @Test
   void workingTimeChartListsThePresencesOfEachEmployee() throws Exception {
      Document anna = store( "Employee", "Employee", "E21", "Name", "Anna", "Filiale", "Default", "Active", new Value( true ), "WorkTime", 100.0 );
      Document ben = store( "Employee", "Employee", "E22", "Name", "Ben", "Filiale", "Default" );
      // Two periods of 4 h and 4.5 h make the 8.5 h duration. The hour from 12:00 to 13:00 is the
      // break of 1 in the second row.
      store( "WorkingTime", "Employee", anna, "Date", new DateTime( 2026, 1, 3 ), "Presence", "Present",
         "Times", "8:00-12:00,13:00-17:30", "Duration", 8.5, "Note", "Review\nTests" );
      // Mode 1 turns this holiday into HalfVacation. Its 4 h show from 00:00 to 04:00.
      store( "WorkingTime", "Employee", anna, "Date", new DateTime( 2026, 1, 4 ), "Presence", "Holiday",
         "Duration", 4.0, "Mode", new Value( 1 ) );
      store( "WorkingTime", "Employee", ben, "Date", new DateTime( 2026, 1, 3 ), "Presence", "Present",
         "Times", "9:00-15:00", "Duration", 6.0 );
      // times that cannot be read: the day counts with its duration
      store( "WorkingTime", "Employee", ben, "Date", new DateTime( 2026, 1, 4 ), "Presence", "Present",
         "Times", "9:00-1x:00", "Duration", 2.0 );

      Document parameters = application.createDocument( "Report_WorkingTimeChart" );
      // The range 2 to 5 February 2026 holds all four working-time days. The 3rd is a Tuesday and
      // the 4th a Wednesday, as the rows show.
      parameters.setValue( "Start", new Value( new DateTime( 2026, 1, 2 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2026, 1, 5 ) ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( anna.createDocumentLink() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( ben.createDocumentLink() ) );
      String html = run( "EmployeeChart", "PerformReport_WorkingTimeChart", parameters );
      // each period of a day in a row of its own, the gap between them as the break
      assertTrue( html.contains( "<td>Present</td><td>08:00</td><td>12:00</td><td>4</td>" ), html );
      assertTrue( html.contains( "<td>Present</td><td>13:00</td><td>17:30</td><td>4.5</td><td>1</td><td></td><td></td><td>8.5</td>" ), html );
      // a holiday of half a day (mode 1) shows as such with its duration
      assertTrue( html.contains( "<td>HalfVacation</td><td>00:00</td><td>04:00</td><td>4</td>" ), html );
      assertTrue( html.contains( "<td>Tue</td><td>Present</td><td>09:00</td><td>15:00</td><td>6</td>" ), html );
      assertTrue( html.contains( "<td>Wed</td><td>Present</td><td>00:00</td><td>02:00</td><td>2</td>" ), html );
   }

   @Test
   void projectBilledTimeChartPutsTheBilledTimeOfTheProjectAgainstItsCost() throws Exception {
      // A salary of 50 per hour times 6 normalized hours gives the 300 in the row.
      Document employee = store( "Employee", "Employee", "E31", "Name", "Carl", "Salary", 50.0 );
      Document project = store( "Project", "Project", "P31", "Description", "Shop" );
      Document job = store( "Job", "Job", "J31", "Project", project, "Employee", employee, "EstimatedTime", 10.0,
         "ExternalPrice", 100.0, "BeginDatePlanning", new DateTime( 2026, 2, 2 ), "EndDatePlanning", new DateTime( 2026, 2, 27 ) );
      // Tracked 4 + 2 = 6 h and assessable 4 + 1 = 5 h. Only this bit is billed, so 4 h are billed
      // and 5 - 4 = 1 h remains.
      store( "TimeBit", "Job", job, "Date", new DateTime( 2026, 2, 3 ), "Time", 4.0, "NormalizedTime", 4.0,
         "AssessableTime", 4.0, "Billed", new Value( true ) );
      store( "TimeBit", "Job", job, "Date", new DateTime( 2026, 2, 4 ), "Time", 2.0, "NormalizedTime", 2.0,
         "AssessableTime", 1.0, "Billed", new Value( false ) );
      // Linked both ways: the job names the project, and the project lists the job in Jobs. The
      // save stores the added link.
      project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
      project.save();

      Document parameters = application.createDocument( "ProjectBilledTimeChart" );
      parameters.collectionValue( "Inputdata" ).add( new Value( project.createDocumentLink() ) );
      String html = run( "AssessmentChart", "ProjectBilledTimeChart", parameters );
      // tracked 6 h, assessable 5 h, billed 4 h (the billed time bit): 1 h not yet billed; the
      // tracked (normalized) hours at the employee's hourly salary
      assertTrue( html.contains( "<tr><td>P31</td><td>6.0</td><td>5.0</td><td>4.0</td><td>1.0</td><td>300.0</td>" ), html );
   }

   @Test
   void accountPaymentChartTakesTheReceiptFromTheGrossOfAllLinesOfAForeignInvoice() throws Exception {
      Document project = store( "Project", "Project", "P745", "Description", "Supplies" );
      // Lines of 300 and 500 give the 800 the receipt of 700 is set against: 800 - 700 = 100 open.
      Document line1 = store( "ForeignInvoiceLine", "ForeignInvoiceLine", "L745", "Project", project, "AmountInternal", 300.0,
         "AmountExternal", 300.0 );
      Document line2 = store( "ForeignInvoiceLine", "ForeignInvoiceLine", "L746", "Project", project, "AmountInternal", 500.0,
         "AmountExternal", 500.0 );
      Document invoice = store( "ForeignInvoice", "ForeignInvoice", "F745", "InvoiceDate", new DateTime( 2026, 2, 2 ) );
      invoice.collectionValue( "ForeignInvoiceLines" ).add( new Value( line1.createDocumentLink() ) );
      invoice.collectionValue( "ForeignInvoiceLines" ).add( new Value( line2.createDocumentLink() ) );
      invoice.save();
      Document payment = store( "ForeignPayment", "ForeignPayment", "Y745", "Invoice", invoice, "InvoiceTotals", 800.0,
         "Receipt", 700.0 );

      Document parameters = application.createDocument( "AccountPaymentChart" );
      parameters.collectionValue( "Inputdata" ).add( new Value( payment.createDocumentLink() ) );
      String html = run( "AssessmentChart", "AccountPaymentChart", parameters );
      // the receipt is set against the 800 of both lines: 100 still open
      assertTrue( html.contains( "<td>500.0</td><td>500.0</td><td>700.0</td><td>100.0</td></tr>" ), html );
      assertTrue( html.contains( "<td>Total</td><td></td><td></td><td></td><td></td><td></td><td>800.0</td><td>800.0</td>"
         + "<td>700.0</td><td>100.0</td></tr>" ), html );
   }

   @Test
   void unfinishedProjectsChartCountsNoPlannedHoursForAJobWithoutEstimate() throws Exception {
      Document employee = store( "Employee", "Employee", "E4760", "Name", "Hugo" );
      Document project = store( "Project", "Project", "P4760", "Description", "Dock", "External", new Value( true ),
         "TypeCommision", "Festpreis", "Active", "Active", "ProjectBeginDatePlanning", new DateTime( 2026, 4, 4 ),
         "ProjectEndDatePlanning", new DateTime( 2026, 4, 29 ) );
      // Only this job carries an estimate. Counting the other one as well would give the 20.0 that
      // the assertion rules out.
      store( "Job", "Job", "J4760", "Project", project, "Employee", employee, "EstimatedTime", 10.0,
         "BeginDatePlanning", new DateTime( 2026, 4, 4 ), "EndDatePlanning", new DateTime( 2026, 4, 29 ) );
      // no estimate: no planned hours
      store( "Job", "Job", "J4761", "Project", project, "Employee", employee,
         "BeginDatePlanning", new DateTime( 2026, 4, 4 ), "EndDatePlanning", new DateTime( 2026, 4, 29 ) );

      Document parameters = application.createDocument( "ProjectUnfinishedChart" );
      parameters.collectionValue( "Inputdata" ).add( new Value( project.createDocumentLink() ) );
      String html = run( "AssessmentChart", "PerformProjectUnfinishedChart", parameters );
      // (?s) lets .* cross line breaks. The 10.0 must come after the project's heading.
      assertTrue( html.matches( "(?s).*P4760 - Dock.*?<td>10\\.0</td>.*" ) && !html.contains( "20.0" ), html );
   }

   @Test
   void personnelPercentageOfEmployeesShowsOnlyTheSelectedProject() throws Exception {
      Document employee = store( "Employee", "Employee", "E4762", "Name", "Ida" );
      Document occupation = store( "Occupation", "Occupation", "O4762" );
      Document selected = store( "Project", "Project", "P4762", "Description", "Pier" );
      Document other = store( "Project", "Project", "P4763", "Description", "Quay" );
      DateTime begin = new DateTime( 2026, 5, 1 );
      DateTime end = new DateTime( 2026, 5, 30 );
      Document pier = store( "Job", "Job", "J4762", "Project", selected, "Employee", employee, "Occupation", occupation,
         "BeginDatePlanning", begin, "EndDatePlanning", end );
      Document quay = store( "Job", "Job", "J4763", "Project", other, "Employee", employee, "Occupation", occupation,
         "BeginDatePlanning", begin, "EndDatePlanning", end );
      // Each project has 3 h or 5 h booked on the same occupation. Only the selected project may
      // appear.
      store( "TimeBit", "Job", pier, "Date", new DateTime( 2026, 5, 3 ), "Time", 3.0 );
      store( "TimeBit", "Job", quay, "Date", new DateTime( 2026, 5, 4 ), "Time", 5.0 );

      Document parameters = application.createDocument( "ProjectControlling_Percentage_Employee" );
      parameters.setValue( "Start", new Value( begin ) );
      parameters.setValue( "End", new Value( end ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( selected.createDocumentLink() ) );
      String html = run( "ProjectChart", "PerformPersonnelPercentageChart_Employee", parameters );
      assertTrue( html.contains( "P4762 Pier" ) && !html.contains( "P4763 Quay" ), html );
   }

   @Test
   void expenseControllingRunsForAProjectWithoutPlannedDates() throws Exception {
      Document employee = store( "Employee", "Employee", "E4764", "Name", "Jan" );
      Document project = store( "Project", "Project", "P4764", "Description", "Lock" );
      store( "Job", "Job", "J4764", "Project", project, "Employee", employee, "EstimatedTime", 4.0,
         "Occupation", store( "Occupation", "Occupation", "O4764" ),
         "BeginDatePlanning", new DateTime( 2026, 6, 1 ), "EndDatePlanning", new DateTime( 2026, 6, 30 ) );

      Document parameters = application.createDocument( "ProjectControlling_Expense" );
      // Only End is set, and the project has no planned dates. The test checks just that the chart
      // runs and names the project.
      parameters.setValue( "End", new Value( new DateTime( 2026, 6, 30 ) ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( project.createDocumentLink() ) );
      String html = run( "ProjectChart", "PerformProjectControllingExpenseChart", parameters );
      assertTrue( html.contains( "P4764" ), html );
   }

   @Test
   void fakturaChartPutsOffersInvoicesAndPaymentsAgainstTheTrackedCostOfAProject() throws Exception {
      // At a salary of 80 per hour, 10 planned hours give 800 and 5 tracked hours give 400.
      Document employee = store( "Employee", "Employee", "E41", "Name", "Dora", "Salary", 80.0 );
      Document project = store( "Project", "Project", "P41", "Description", "Portal" );
      Document job = store( "Job", "Job", "J41", "Project", project, "Employee", employee, "EstimatedTime", 10.0,
         "ExternalPrice", 120.0, "BeginDatePlanning", new DateTime( 2026, 2, 2 ), "EndDatePlanning", new DateTime( 2026, 2, 27 ) );
      store( "TimeBit", "Job", job, "Date", new DateTime( 2026, 2, 3 ), "Time", 5.0, "NormalizedTime", 5.0,
         "AssessableTime", 5.0 );
      project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
      project.save();
      store( "OfferHeader", "OfferHeader", "O41", "Project", project, "OfferTotal", 1200.0 );
      // At the job's price of 120, 10 h give 1200 and 5 h give 600. The invoices make 600 + 300 =
      // 900, and after the payment of 600, 300 are open.
      Document invoice = store( "InvoiceHeader", "InvoiceHeader", "I41", "Project", project, "InvoiceAmount", 600.0, "InvoiceTotal", 600.0,
         "InvoiceStatus", "Billed" );
      store( "InvoiceHeader", "InvoiceHeader", "I42", "Project", project, "InvoiceAmount", 300.0, "InvoiceTotal", 300.0, "InvoiceStatus", "Billed" );
      store( "Payment", "Payment", "Y41", "Project", project, "Invoice", invoice, "Receipt", 600.0 );

      Document parameters = application.createDocument( "FakturaChart" );
      parameters.collectionValue( "Inputdata" ).add( new Value( project.createDocumentLink() ) );
      String html = run( "AssessmentChart", "FakturaChart", parameters );
      // internal: planned 10 h and tracked 5 h at the employee's hourly salary
      assertTrue( html.contains( "<td>Internal</td><td>0</td><td>800</td><td>0</td><td>0</td><td>0</td><td>400</td>" ), html );
      // external net: planned and tracked time at the job's price, both invoices, the payment,
      // what is invoiced and not yet paid
      assertTrue( html.contains( "<td>External Netto</td><td>0</td><td>1200</td><td>900</td><td>600</td><td>300</td><td>600</td>" ), html );
   }

}
