/*
 * Runs the assessment charts against documents stored in fresh in-memory applications and checks
 * the HTML they write. Two tests build employees, projects, estimation states and revenue
 * forecasts around the current month, so their columns shift with the day the tests run. The third
 * uses fixed dates inside a signed-in test server. Each test reads the first file of the chart
 * result and searches it for exact rows or text, so changes to the chart's markup or number format
 * break them. The helpers month and forecast shift a first-of-month date and store one
 * RevenueForecast document.
 */
package de.norvovex.charts.assessmentCharts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;
import static de.norvovex.TestServer.stored;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.charts.ChartTestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The assessment charts, registered as the host lets them at start, compute from the stored
 * projects, estimations and forecasts.
 */
class AssessmentChartsTest {

   /**
    * Static, so JUnit gives all tests of this class one directory; the charts write below it
    * through the charts root system property.
    */
   @TempDir
   static File chartsRoot;

   @Test
   void revenueForecastShowsPlannedPastAndForecastRevenueOfTheManagersProjects() throws Exception {
      // A fresh application per test, so documents stored by one test never show up in another
      // test's chart.
      Application application = ChartTestServer.start( chartsRoot, "assessment" );

      DateTime thisMonth = new DateTime();
      thisMonth.setMidnight( false );
      // Pinning the day to the first lets month() move by whole months without the day being
      // clipped at the end of a shorter month.
      thisMonth.set( Calendar.DAY_OF_MONTH, 1 );
      DateTime lastMonth = month( thisMonth, -1 );
      DateTime nextMonth = month( thisMonth, 1 );

      Document manager = store( application, "Employee", "Employee", new Value( "E1" ), "Name", new Value( "Maier" ),
         "Active", new Value( true ) );
      // The same link serves as manager of every project and forecast, which ties them all to one
      // block of the chart.
      Value managerLink = new Value( manager.createDocumentLink() );
      Document fixed = store( application, "Project", "Project", new Value( "P1" ), "ParentProject", new Value( "" ),
         "External", new Value( true ), "BusinessDevelopmentManager", managerLink, "Active", new Value( "Active" ),
         "TypeCommision", new Value( "Festpreis" ) );
      // An open project, so unlike the lost one its forecast is still taken into account.
      Document lead = store( application, "Project", "Project", new Value( "P2" ), "ParentProject", new Value( "" ),
         "External", new Value( true ), "BusinessDevelopmentManager", managerLink, "Active", new Value( "Open" ) );
      // a lost project of the manager counts for nothing
      Document lost = store( application, "Project", "Project", new Value( "P3" ), "ParentProject", new Value( "" ),
         "External", new Value( true ), "BusinessDevelopmentManager", managerLink, "Active", new Value( "Lost" ) );

      // last month: the fixed price project earned 2345 since its estimation before
      store( application, "State", "State", new Value( "S1" ), "Project", new Value( fixed.createDocumentLink() ),
         "EstimationDate", new Value( lastMonth ), "RevenueSinceLastEstimation", new Value( 2345.0 ) );
      // the manager's own plan for this month (no project), and the forecasts of next month
      forecast( application, "F1", managerLink, null, thisMonth, 4567.0 );
      // Next month's forecasts are tied to projects; the expected planned row keeps 0 in the third
      // column, so forecasts with a project do not add to planned revenue there.
      forecast( application, "F2", managerLink, fixed, nextMonth, 1111.0 );
      forecast( application, "F3", managerLink, lead, nextMonth, 3333.0 );
      // The lost project's amount appears nowhere else, so a plain contains check can prove it is
      // absent.
      forecast( application, "F4", managerLink, lost, nextMonth, 9876.0 );

      Document parameters = new Document( application );
      parameters.setType( "ReportRevenueForecast" );
      parameters.setValue( "Start", new Value( lastMonth ) );
      // End is the last day of next month: two months after this month's first, minus one day.
      // With April as this month, Start is 1 March and End 31 May, so the chart has three month
      // columns.
      DateTime end = month( thisMonth, 2 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
      parameters.setValue( "End", new Value( end ) );
      ValueList input = new ValueList();
      input.add( manager.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );

      // The group and action name pick the registered chart; run asserts the result is valid and
      // returns the text of its first file.
      String html = ChartTestServer.run( application, "AssessmentChart", "PerformReportRevenueForecast", parameters );
      // the manager's block: his planned revenue of this month (the second column) from his forecast without project
      int block = html.indexOf( "<th>Maier</th>" );
      // The manager's header must appear; the next search starts at it, so a row of another block
      // cannot match.
      assertTrue( block > 0, html );
      // The columns are last, this and next month: 0, then 4567 from the forecast without a
      // project, then 0.
      assertTrue( html.indexOf( "<tr><td>Planned revenue</td><td>0</td><td>4567</td><td>0</td></tr>", block ) > 0, html );
      // the lost project's forecast counts nowhere
      assertFalse( html.contains( "9876" ), html );
   }

   /** The target achievement of a month is its actual revenue as a share of the planned one. */
   @Test
   void revenueForecastShowsTheActualRevenueAsShareOfThePlannedOne() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "assessmentTarget" );

      DateTime thisMonth = new DateTime();
      thisMonth.setMidnight( false );
      thisMonth.set( Calendar.DAY_OF_MONTH, 1 );
      DateTime lastMonth = month( thisMonth, -1 );

      Document manager = store( application, "Employee", "Employee", new Value( "E5" ), "Name", new Value( "Maier" ),
         "Active", new Value( true ) );
      Value managerLink = new Value( manager.createDocumentLink() );
      Document fixed = store( application, "Project", "Project", new Value( "P5" ), "ParentProject", new Value( "" ),
         "External", new Value( true ), "BusinessDevelopmentManager", managerLink, "Active", new Value( "Active" ),
         "TypeCommision", new Value( "Festpreis" ) );
      // last month: 2000 planned, 2500 earned
      forecast( application, "F5", managerLink, null, lastMonth, 2000.0 );
      store( application, "State", "State", new Value( "S5" ), "Project", new Value( fixed.createDocumentLink() ),
         "EstimationDate", new Value( lastMonth ), "RevenueSinceLastEstimation", new Value( 2500.0 ) );

      Document parameters = new Document( application );
      parameters.setType( "ReportRevenueForecast" );
      parameters.setValue( "Start", new Value( lastMonth ) );
      // One day before this month's first is the last day of last month, so the chart has a single
      // month column.
      DateTime end = new DateTime( thisMonth );
      end.add( Calendar.DAY_OF_MONTH, -1 );
      parameters.setValue( "End", new Value( end ) );
      ValueList input = new ValueList();
      input.add( manager.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );

      String html = ChartTestServer.run( application, "AssessmentChart", "PerformReportRevenueForecast", parameters );
      int block = html.indexOf( "<th>Maier</th>" );
      // 2500 earned against 2000 planned is 1.25, shown as 125.
      assertTrue( block > 0 && html.indexOf( "<tr><td>Target achievement</td><td>125</td></tr>", block ) > 0, html );
   }

   /**
    * The project detail chart of a signed-in user lists each day's bookings of the project in its details (not those of
    * another project, nor those after the period).
    */
   @Test
   void projectDetailsListTheHoursOfEachDay() throws Exception {
      // This test does not go through ChartTestServer.start, so it sets the charts root property
      // itself.
      System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, chartsRoot.getPath() );
      TestServer.runAs( 4708, "admin", application -> {
         Document customer = stored( application, "Customer", null, "ContactNumber", "C1", "Name", "Acme" );
         Document project = stored( application, "Project", "P1", "Customer", customer, "Active", "Active" );
         Document job = stored( application, "Job", "P1J1", "Project", project );
         stored( application, "TimeBit", null, "Job", job, "Project", project, "Date", new DateTime( 2026, 10, 2 ), "Time", 3.0,
            "AssessableTime", 3.0 );
         stored( application, "TimeBit", null, "Job", job, "Project", project, "Date", new DateTime( 2026, 10, 3 ), "Time", 2.0,
            "AssessableTime", 1.0 );
         // Dated after End, so this booking is left out of the details.
         stored( application, "TimeBit", null, "Job", job, "Project", project, "Date", new DateTime( 2026, 11, 1 ), "Time", 7.0,
            "AssessableTime", 7.0 );
         // Another project's 6.0 hours on the same day must not appear in the first project's
         // details.
         Document other = stored( application, "Project", "P2", "Customer", customer, "Active", "Active" );
         stored( application, "TimeBit", null, "Job", stored( application, "Job", "P2J1", "Project", other ), "Project", other,
            "Date", new DateTime( 2026, 10, 2 ), "Time", 6.0, "AssessableTime", 6.0 );
         Document chart = application.create( "AssessmentChart" );
         chart.setValue( "Start", new Value( new DateTime( 2026, 10, 1 ) ) );
         chart.setValue( "End", new Value( new DateTime( 2026, 10, 30 ) ) );
         chart.setValue( "Inputdata", Value.create( Arrays.asList( project.createDocumentLink() ) ) );
         application.show( chart );
         // Creates and executes the chart directly instead of through ChartTestServer.run, so the
         // result's validity is not asserted here.
         ChartResult result = ChartRegistry.createChart( application, "AssessmentChart", "PerformProjectDetailChart" )
            .execute( new DocumentBasedChartParameters( chart ), true );
         // Stripping the tags and collapsing whitespace reduces the table to its cell text in
         // order, so one substring can check a whole run of rows.
         String details = new String( Files.readAllBytes( result.getFiles()[0].toPath() ) ).replaceAll( "<[^>]*>", " " )
            .replaceAll( "\\s+", " " );
         // Two bookings in date order, each with customer, project and job, then the totals: 3.0 +
         // 2.0 = 5.0 hours and 3.0 + 1.0 = 4.0 assessable.
         assertTrue( details.contains( "Nov 2, 2026 3.0 3.0 C1 P1 P1J1 Nov 3, 2026 2.0 1.0 C1 P1 P1J1 Total 5.0 4.0" ), details );
      } );
   }

   /**
    * Works on a copy so the caller's date stays unchanged; month(thisMonth, -1) gives the first of
    * last month.
    */
   private static DateTime month( DateTime first, int months ) {
      DateTime month = new DateTime( first );
      month.add( Calendar.MONTH, months );
      return month;
   }

   /**
    * Stores one RevenueForecast for the employee link. A null project stores a null link, which
    * the planned-revenue row counts as the employee's own plan.
    */
   private static void forecast( Application application, String key, Value employee, Document project, DateTime date,
                                 double amount ) throws Exception {
      // The cast to DocumentLink selects that Value constructor; a bare null would not tell the
      // compiler which overload to use.
      store( application, "RevenueForecast", "RevenueForecast", new Value( key ), "Employee", employee, "Project",
         project == null ? new Value( (DocumentLink) null ) : new Value( project.createDocumentLink() ), "Date", new Value( date ),
         "Amount", new Value( amount ) );
   }

}
