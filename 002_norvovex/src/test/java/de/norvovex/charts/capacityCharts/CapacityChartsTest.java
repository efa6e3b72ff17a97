/*
 * Runs the capacity charts end to end on an application built over a temporary directory. Each
 * test starts an application with a stubbed project workflow config and every chart registered. It
 * then stores calendars, contracts, employees, projects, jobs and absences as field and value
 * pairs through the shared store helper. Finally it either renders a chart to HTML or image files
 * through the chart registry, or queries a PeriodicEmployeeCapacity directly. startApplication
 * must run before anything is stored, and the time tracking consolidator is switched off on the
 * current transaction before each run. The cells and job helpers build expected table cells and
 * stored jobs.
 */
package de.norvovex.charts.capacityCharts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.ChartTestServer;
import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capacity charts, registered as the host lets them at start, compute each employee's planned
 * job time, absences and totals per period from the stored employees, jobs and absences.
 */
class CapacityChartsTest {

   /**
    * Shared by every test of the class, since JUnit fills a static TempDir field once per class;
    * each test still starts its own application over it.
    */
   @TempDir
   static File chartsRoot;

   /** The application as the server starts it, with the project workflow's active state "Active". */
   private Application startApplication() throws Exception {
      // Builds the application over the shared directory; the name "capacity" is passed as it
      // stands.
      Application application = ChartTestServer.application( chartsRoot, "capacity" );
      final Collection<Value> active = Collections.singletonList( new Value( "Active" ) );
      // Stands in for the project workflow config with a dynamic proxy. getActiveStates answers
      // the single state "Active", any other method declared to return a Collection gets an empty
      // list, and every remaining method returns null.
      application.addComponent( Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { ProjectWorkflowConfig.class },
         ( Object proxy, Method method, Object[] args ) -> method.getName().equals( "getActiveStates" ) ? active
            : method.getReturnType() == Collection.class ? Collections.emptyList() : null ) );
      // as the server does at its start: every chart registers itself
      ChartRegistry.registerCharts( "de.norvovex" );

      return application;
   }

   @Test
   void infoCapacityChartShowsThePlannedHoursPerProjectAbsencesAndTotalsPerMonth() throws Exception {
      Application application = startApplication();

      // Next calendar year, so every stored date of the test lies after the current date of the
      // application's local time.
      int year = application.getLocalTime().now().get( Calendar.YEAR ) + 1;
      // One standard calendar with 8 working hours a day; the asserted half day off of 4 h is half
      // of these 8 h.
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "WorkingHoursDay", new Value( 8.0 ) );
      // One contract from January 1 with full work time and capability; both employees link it
      // through the same list.
      Document contract = store( application, "EmployeeContract", "EmployeeContract", new Value( "C1" ),
         "ContractBegin", new Value( new DateTime( year, Calendar.JANUARY, 1 ) ), "WorkTime", new Value( 100.0 ),
         "MaxCapability", new Value( 100.0 ) );
      ValueList contracts = new ValueList();
      contracts.add( contract.createDocumentLink() );
      Document anna = store( application, "Employee", "Employee", new Value( "E1" ), "Name", new Value( "Anna" ),
         "Active", new Value( true ), "MaxCapability", new Value( 100.0 ), "Contracts", new Value( contracts ) );
      Document ben = store( application, "Employee", "Employee", new Value( "E2" ), "Name", new Value( "Ben" ),
         "Active", new Value( true ), "MaxCapability", new Value( 100.0 ), "Contracts", new Value( contracts ) );
      Document alpha = store( application, "Project", "Project", new Value( "P1" ), "Name", new Value( "Alpha" ),
         "Active", new Value( "Active" ) );
      Document beta = store( application, "Project", "Project", new Value( "P2" ), "Name", new Value( "Beta" ),
         "Active", new Value( "Active" ) );
      // Anna: 40 h on Alpha in March, 20 h on Beta in April; Ben: 10 h on Alpha
      job( application, "J1", anna, alpha, 40, new DateTime( year, Calendar.MARCH, 1 ), new DateTime( year, Calendar.MARCH, 31 ) );
      job( application, "J2", anna, beta, 20, new DateTime( year, Calendar.APRIL, 1 ), new DateTime( year, Calendar.APRIL, 30 ) );
      job( application, "J3", ben, alpha, 10, new DateTime( year, Calendar.MARCH, 1 ), new DateTime( year, Calendar.MARCH, 31 ) );
      // Starts at April 1 and steps a day at a time past Saturday and Sunday, so the half day off
      // lands on the first weekday of April and falls inside the April column.
      DateTime dayOff = new DateTime( year, Calendar.APRIL, 1 );
      while( dayOff.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY || dayOff.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY ) {
         dayOff.add( Calendar.DAY_OF_MONTH, 1 );
      }
      // a half day off
      store( application, "WorkingTime", "Employee", new Value( anna.createDocumentLink() ), "Date", new Value( dayOff ),
         "Presence", new Value( "Holiday" ), "Mode", new Value( 1L ) );

      // The chart parameters as an unsaved document of type InfoCapacityChart: March 1 to April 30
      // in monthly periods, shown in hours ("h").
      Document parameters = new Document( application );
      parameters.setType( "InfoCapacityChart" );
      parameters.setValue( "Start", new Value( new DateTime( year, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( year, Calendar.APRIL, 30 ) ) );
      parameters.setValue( "Period", new Value( "Monthly" ) );
      parameters.setValue( "DisplayCapacity", new Value( "h" ) );
      ValueList input = new ValueList();
      input.add( anna.createDocumentLink() );
      input.add( ben.createDocumentLink() );
      // an employee that is not stored is left out
      input.add( new DocumentLink( "Default", "Employee", new Value( "E9" ) ) );
      // All three links, the unstored E9 among them, go in as Inputdata.
      parameters.setValue( "Inputdata", new Value( input ) );

      // no host runs the time tracking consolidator here: the jobs read their time bits themselves
      TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
      // Renders the chart PerformInfoCapacityChart of the CapacityChart group to an HTML string;
      // each check below is a substring search in it, with the HTML as the failure message.
      String html = ChartTestServer.run( application, "CapacityChart", "PerformInfoCapacityChart", parameters );
      // The two monthly column headers are named with month and year, and the second cell is
      // shaded.
      assertTrue( html.contains( "March-" + year + "</td><td BGCOLOR=\"#e5e5e5\">April-" + year ), html );
      // Anna: her projects' hours in their months, the half day off in April, the totals with it
      assertTrue( html.contains( ">E1</td><td></td><td>P1</td><td>Active</td><td></td>" + cells( 40, 0 ) ), html );
      // cells(0, 20) gives two PRECISION="2" cells holding 0.0 and 20.0 and then </tr>, so Anna's
      // Beta row must show nothing in March and 20 h in April.
      assertTrue( html.contains( "<td>P2</td><td>Active</td><td></td>" + cells( 0, 20 ) ), html );
      // Absences are 0 in March and 4 in April, half of the calendar's 8 h day.
      assertTrue( html.contains( "<td>Absences</td><td></td><td></td>" + cells( 0, 4 ) ), html );
      // Anna's totals row: 40 h in March, and in April the 20 h on Beta plus the 4 h absence make
      // 24.0.
      assertTrue( html.contains( ">40.0</td><td PRECISION=\"2\" BGCOLOR=\"#e5e5e5\">24.0</td></tr>" ), html );
      // Ben: his hours on Alpha only; the employee that is not stored has no rows
      assertTrue( html.contains( ">E2</td><td></td><td>P1</td><td>Active</td><td></td>" + cells( 10, 0 ) ), html );
      // Splitting with limit -1 keeps trailing empty parts, so the number of parts less one counts
      // each "Total": one per stored employee, none for E9.
      assertEquals( 2, html.split( "Total", -1 ).length - 1 );
   }

   /** An inactive employee is left out of the info capacity chart where no customization shows inactive ones. */
   @Test
   void infoCapacityChartLeavesOutAnInactiveEmployee() throws Exception {
      Application application = startApplication();
      int year = application.getLocalTime().now().get( Calendar.YEAR ) + 1;
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "WorkingHoursDay", new Value( 8.0 ) );
      Document anna = store( application, "Employee", "Employee", new Value( "E1" ), "Name", new Value( "Anna" ),
         "Active", new Value( true ) );
      // Carl is stored inactive with a March job of his own, so only his Active flag can keep him
      // out of the chart.
      Document carl = store( application, "Employee", "Employee", new Value( "E3" ), "Name", new Value( "Carl" ),
         "Active", new Value( false ) );
      Document alpha = store( application, "Project", "Project", new Value( "P1" ), "Active", new Value( "Active" ) );
      job( application, "J1", anna, alpha, 40, new DateTime( year, Calendar.MARCH, 1 ), new DateTime( year, Calendar.MARCH, 31 ) );
      job( application, "J3", carl, alpha, 10, new DateTime( year, Calendar.MARCH, 1 ), new DateTime( year, Calendar.MARCH, 31 ) );

      Document parameters = new Document( application );
      parameters.setType( "InfoCapacityChart" );
      parameters.setValue( "Start", new Value( new DateTime( year, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( year, Calendar.MARCH, 31 ) ) );
      parameters.setValue( "Period", new Value( "Monthly" ) );
      parameters.setValue( "DisplayCapacity", new Value( "h" ) );
      ValueList input = new ValueList();
      input.add( anna.createDocumentLink() );
      input.add( carl.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );

      TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
      String html = ChartTestServer.run( application, "CapacityChart", "PerformInfoCapacityChart", parameters );
      // E1 must appear as a row key and E3 must not.
      assertTrue( html.contains( ">E1</td>" ) && !html.contains( ">E3</td>" ), html );
   }

   /** With the image option the capacity charts draw the booked employee's bars, not the no-data line. */
   @Test
   void infoCapacityChartProjectDrawsTheBookedCapacityInItsImage() throws Exception {
      Application application = startApplication();
      int year = application.getLocalTime().now().get( Calendar.YEAR ) + 1;
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "WorkingHoursDay", new Value( 8.0 ) );
      Document anna = store( application, "Employee", "Employee", new Value( "E1" ), "Name", new Value( "Anna" ),
         "Active", new Value( true ), "MaxCapability", new Value( 100.0 ) );
      Document alpha = store( application, "Project", "Project", new Value( "P1" ), "Active", new Value( "Active" ) );
      job( application, "J1", anna, alpha, 40, new DateTime( year, Calendar.MARCH, 1 ), new DateTime( year, Calendar.MARCH, 31 ) );

      Document parameters = new Document( application );
      parameters.setType( "InfoCapacityChart" );
      parameters.setValue( "Start", new Value( new DateTime( year, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( year, Calendar.MARCH, 31 ) ) );
      parameters.setValue( "Period", new Value( "Monthly" ) );
      parameters.setValue( "DisplayCapacity", new Value( "h" ) );
      // WithImage, with a Width of 400 and a LineHeight of 12, makes the run's files include an
      // image.
      parameters.setValue( "WithImage", new Value( true ) );
      parameters.setValue( "Width", new Value( 400 ) );
      parameters.setValue( "LineHeight", new Value( 12 ) );
      ValueList input = new ValueList();
      input.add( anna.createDocumentLink() );
      parameters.setValue( "Inputdata", new Value( input ) );

      TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
      // Creates and executes the chart through the registry so the written files are at hand; the
      // false flag is passed as it stands.
      File[] files = ChartRegistry.createChart( application, "CapacityChart", "PerformInfoCapacityChartProject" )
         .execute( new com.cyteto.v20.chart.base.DocumentBasedChartParameters( parameters ), false ).getFiles();
      // Decodes the second written file; with 12 px line heights the no-data image would be 36 px
      // high, so anything taller shows drawn bars.
      java.awt.image.BufferedImage image = javax.imageio.ImageIO.read( files[1] );
      // the no-data image is three line heights high
      assertTrue( image.getHeight() > 3 * 12, "" + image.getHeight() );
      // so does the employees' capacity chart for its one employee
      files = ChartRegistry.createChart( application, "CapacityChart", "PerformInfoCapacityChart" )
         .execute( new com.cyteto.v20.chart.base.DocumentBasedChartParameters( parameters ), false ).getFiles();
      image = javax.imageio.ImageIO.read( files[1] );
      assertTrue( image.getHeight() > 3 * 12, "" + image.getHeight() );
   }

   /**
    * Expected tail of a table row: two PRECISION="2" cells for March and April and the closing
    * </tr>. The doubles print in Java's default form, so cells(40, 0) yields 40.0 and 0.0.
    */
   private static String cells( double march, double april ) {
      return "<td PRECISION=\"2\">" + march + "</td><td PRECISION=\"2\">" + april + "</td></tr>";
   }

   @Test
   void capacityOfAnEmployeeIsSplitIntoCutPeriodsAndSummedUpToTopProjectsOfRelevantStatesOnly() throws Exception {
      Application application = startApplication();
      int year = application.getLocalTime().now().get( Calendar.YEAR ) + 1;
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "WorkingHoursDay", new Value( 8.0 ) );
      Document contract = store( application, "EmployeeContract", "EmployeeContract", new Value( "C1" ),
         "ContractBegin", new Value( new DateTime( year, Calendar.JANUARY, 1 ) ), "WorkTime", new Value( 100.0 ) );
      ValueList contracts = new ValueList();
      contracts.add( contract.createDocumentLink() );
      // Anna links the full-time contract but, unlike in the first test, has no MaxCapability.
      Document anna = store( application, "Employee", "Employee", new Value( "E1" ), "Active", new Value( true ),
         "Contracts", new Value( contracts ) );
      Document alpha = store( application, "Project", "Project", new Value( "P1" ), "Active", new Value( "Active" ) );
      // Gamma is a subproject of Alpha through ParentProject; P4 is stored in the state Closed.
      Document gamma = store( application, "Project", "Project", new Value( "P3" ), "Active", new Value( "Active" ),
         "ParentProject", new Value( alpha.createDocumentLink() ) );
      Document closed = store( application, "Project", "Project", new Value( "P4" ), "Active", new Value( "Closed" ) );
      // All three jobs are planned over March 16 to 31 only.
      DateTime from = new DateTime( year, Calendar.MARCH, 16 );
      DateTime to = new DateTime( year, Calendar.MARCH, 31 );
      job( application, "J1", anna, alpha, 40, from, to );
      job( application, "J4", anna, gamma, 16, from, to );
      job( application, "J5", anna, closed, 99, from, to );
      TimeTrackingConsolidator.setActive( false, application.currentTransaction() );

      // Only projects whose state is in this list are counted, and "Closed" is not in it.
      ValueList relevant = new ValueList();
      relevant.add( new Value( "Active" ) );
      // Built directly rather than through a chart, over March 16 to April 10 in monthly periods.
      // The period constant and factor come from the chart's own conversion of "Monthly", and the
      // application's computation cache and false are passed last.
      PeriodicEmployeeCapacity capacity = new PeriodicEmployeeCapacity( anna, from, new DateTime( year, Calendar.APRIL, 10 ),
         CapacityChart.periodString2Constant( "Monthly" ), CapacityChart.periodString2Factor( "Monthly" ), relevant,
         ComputationCache.getInstance( application ), false );

      // the months cut at begin and end
      assertEquals( 2, capacity.periodCount() );
      // The first period's statement is day.month.year without leading zeros, as 16.3.Y - 31.3.Y.
      assertEquals( "16." + 3 + "." + year + " - 31.3." + year,
         CapacityChart.getPeriodStatement( "Monthly", capacity.getPeriodInterval( 0 ).getStart(), capacity.getPeriodInterval( 0 ).getEnd() ) );
      // The first period ends with the jobs on March 31.
      assertEquals( to.getTime(), capacity.getPeriodInterval( 0 ).getEnd().getTime() );
      // The second period is cut at April 10, not at the end of April.
      assertEquals( new DateTime( year, Calendar.APRIL, 10 ).getTime(), capacity.getPeriodInterval( 1 ).getEnd().getTime() );
      // the subproject's job counts for itself, or for its top project; the closed project's not at all
      assertEquals( 2, capacity.getProjects( true ).size() );
      assertEquals( 1, capacity.getProjects( false ).size() );
      // Alpha's own job gives 40 h. With the flag set, Gamma's 16 h count for its top project, 40
      // + 16 = 56, and April stays at 0.
      assertEquals( 40.0, capacity.getCapacity( alpha.createDocumentLink(), false, CapacityDisplayMode.HOURS )[0], 1e-9 );
      assertEquals( 56.0, capacity.getCapacity( alpha.createDocumentLink(), true, CapacityDisplayMode.HOURS )[0], 1e-9 );
      assertEquals( 0.0, capacity.getCapacity( alpha.createDocumentLink(), true, CapacityDisplayMode.HOURS )[1], 1e-9 );
      // A link to the closed project's job J5 yields null rather than an array of zeros.
      assertEquals( null, capacity.getCapacity( new DocumentLink( "Default", "Job", new Value( "J5" ) ), CapacityDisplayMode.HOURS ) );
      // the contract's working time of the weekdays, and the planned time as its part
      int weekdays = 0;
      // Counts the weekdays from March 16 through March 31 inclusive; compare stays at or below
      // zero up to the last day.
      for( DateTime day = new DateTime( from ); day.compare( to ) <= 0; day.add( Calendar.DAY_OF_MONTH, 1 ) ) {
         weekdays += day.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY || day.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY ? 0 : 1;
      }
      // Available hours are the weekdays times the calendar's 8 h at 100 % work time. For example,
      // 12 weekdays give 96 h and 12 person days, and the planned share 56 / 96 ≈ 0.583 is a
      // fraction, not a number of percent.
      assertEquals( weekdays * 8.0, capacity.getAvailableCapacity( CapacityDisplayMode.HOURS )[0], 1e-9 );
      assertEquals( weekdays, capacity.getAvailableCapacity( CapacityDisplayMode.PERSON_DAYS )[0], 1e-9 );
      assertEquals( 56.0 / ( weekdays * 8.0 ), capacity.getTotalCapacity( CapacityDisplayMode.PERCENT )[0], 1e-9 );
   }

   /**
    * Stores a Job under the given key linking employee and project, with the hours as
    * EstimatedTime and begin and end as planned dates.
    */
   private static void job( Application application, String key, Document employee, Document project, double hours,
                            DateTime begin, DateTime end ) throws Exception {
      store( application, "Job", "Job", new Value( key ), "Employee", new Value( employee.createDocumentLink() ),
         "Project", new Value( project.createDocumentLink() ), "EstimatedTime", new Value( hours ),
         "BeginDatePlanning", new Value( begin ), "EndDatePlanning", new Value( end ) );
   }

}
