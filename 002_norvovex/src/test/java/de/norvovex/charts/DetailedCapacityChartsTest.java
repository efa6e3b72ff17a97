/*
 * Stores a working calendar, two employees, two occupations, two projects and three jobs with
 * planned hours in March and April of next year. It then runs the employee and the project variant
 * of the detailed capacity chart for March to April by month. The expected cells are planned hours
 * divided by the calendar's 8 working hours per day, for example 40 h / 8 = 5.0 days. Old JPEGs
 * are deleted first, so the size check at the end only passes on images drawn by this run. The
 * helpers parameters, jobs and job build the chart input, link jobs back to their project and
 * store one job.
 */
package de.norvovex.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The detailed capacity charts, registered as the host lets them at start, sum the planned time of
 * the stored jobs per period in person days: of the chosen employees per project, of the chosen
 * projects per occupation; and draw it as a JPEG.
 */
class DetailedCapacityChartsTest {

   @TempDir
   static File chartsRoot;

   @Test
   void plannedDaysPerProjectOfTheEmployeesAndPerOccupationOfTheProjects() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "detailedcapacity" );
      // The first downloadable directory for "./charts" is where both JPEGs are expected and what
      // their img tags point to.
      File charts = new File( application.getDownloadableDirectories( "./charts", "$charts", true )[0] );
      for( String chart : new String[] { "Employee", "Project" } ) {
         // Deleting a file that does not exist just returns false, which is ignored.
         new File( charts, "DetailedEmployeeCapacityChart_" + chart + ".jpg" ).delete();
      }
      // Uses the year after the current one in the application's local time, so both months always
      // lie in the same future year.
      int year = application.getLocalTime().now().get( Calendar.YEAR ) + 1;
      store( application, "Config", "Config", new Value( "Config" ), "Filiale", new Value( "Standard" ) );
      // The 8 working hours per day are what turn the planned hours into the person days below.
      store( application, "Calendar", "Calendar", new Value( "Standard" ), "Filiale", new Value( "Standard" ),
         "WorkingHoursDay", new Value( 8.0 ), "WorkingDaysWeek", new Value( 5.0 ) );
      Document anna = store( application, "Employee", "Employee", new Value( "E1" ) );
      Document ben = store( application, "Employee", "Employee", new Value( "E2" ) );
      Document developer = store( application, "Occupation", "Occupation", new Value( "Developer" ) );
      Document tester = store( application, "Occupation", "Occupation", new Value( "Tester" ) );
      Document alpha = store( application, "Project", "Project", new Value( "P1" ), "Category", new Value( "Internal" ) );
      Document beta = store( application, "Project", "Project", new Value( "P2" ), "Category", new Value( "Internal" ) );
      DateTime march = new DateTime( year, Calendar.MARCH, 1 );
      DateTime marchEnd = new DateTime( year, Calendar.MARCH, 31 );
      // J1 is 40 h of alpha in March and J2 is 20 h of beta in April, both anna's as developer. J3
      // is 10 h of alpha in March by ben as tester.
      Document j1 = job( application, "J1", anna, alpha, developer, 40, march, marchEnd );
      Document j2 = job( application, "J2", anna, beta, developer, 20, new DateTime( year, Calendar.APRIL, 1 ),
         new DateTime( year, Calendar.APRIL, 30 ) );
      Document j3 = job( application, "J3", ben, alpha, tester, 10, march, marchEnd );
      // Runs after the jobs exist, since each job holds its project's link and the project then
      // gets the list of its jobs.
      jobs( alpha, j1, j3 );
      jobs( beta, j2 );

      // the employees' jobs by project, each job counted once
      String html = ChartTestServer.run( application, "CapacityChart", "PerformDetailedCapacityChart_Employee",
         parameters( application, year, anna, ben ) );
      assertTrue( html.contains( ">March-" + year + "</td><td BOLD=\"true\">April-" + year + "</td></tr>" ), html );
      // J1 and J3 are each counted once: P1 in March gives (40 + 10) / 8 = 6.25, and P2 in April
      // gives 20 / 8 = 2.5.
      assertTrue( html.contains( "<tr><td>P1</td><td>P1</td><td>6.25</td><td>0.0</td></tr>" ), html );
      assertTrue( html.contains( "<tr><td>P2</td><td>P2</td><td>0.0</td><td>2.5</td></tr>" ), html );
      assertTrue( html.contains( "<tr><td>Total</td><td></td><td>6.25</td><td>2.5</td></tr>" ), html );
      assertTrue( html.contains( "<img src=\"" + new File( charts, "DetailedEmployeeCapacityChart_Employee.jpg" ).getPath() + "\">" ), html );

      // the projects' jobs by occupation
      html = ChartTestServer.run( application, "CapacityChart", "PerformDetailedCapacityChart_Project",
         parameters( application, year, alpha, beta ) );
      // Developer gets J1's 40 / 8 = 5.0 in March and J2's 20 / 8 = 2.5 in April. Tester gets J3's
      // 10 / 8 = 1.25 in March.
      assertTrue( html.contains( "<tr><td>Developer</td><td PRECISION=\"2\">5.0</td><td PRECISION=\"2\">2.5</td></tr>" ), html );
      assertTrue( html.contains( "<tr><td>Tester</td><td PRECISION=\"2\">1.25</td><td PRECISION=\"2\">0.0</td></tr>" ), html );
      assertTrue( html.contains( "<td PRECISION=\"2\">6.25</td><td PRECISION=\"2\">2.5</td></tr>" ), html );
      // with the image drawn
      assertTrue( html.contains( "<img src=\"" + new File( charts, "DetailedEmployeeCapacityChart_Project.jpg" ).getPath() + "\">" ), html );

      // both drawn as 800 x 600 JPEGs in the charts directory
      for( String chart : new String[] { "Employee", "Project" } ) {
         // ImageIO.read throws IIOException when the file is missing, so a chart that drew no
         // image fails here.
         BufferedImage image = ImageIO.read( new File( charts, "DetailedEmployeeCapacityChart_" + chart + ".jpg" ) );
         assertEquals( 800, image.getWidth() );
         assertEquals( 600, image.getHeight() );
      }
   }

   /**
    * Builds a CapacityChart parameter document for 1 March to 30 April by month, with CSV display
    * and an image. The given documents' links go into Inputdata: employees or projects, depending
    * on the chart.
    */
   private static Document parameters( Application application, int year, Document... input ) {
      Document parameters = new Document( application );
      parameters.setType( "CapacityChart" );
      parameters.setValue( "Start", new Value( new DateTime( year, Calendar.MARCH, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( year, Calendar.APRIL, 30 ) ) );
      parameters.setValue( "Period", new Value( "Monthly" ) );
      parameters.setValue( "Display", new Value( "CSV" ) );
      parameters.setValue( "WithImage", new Value( true ) );
      ValueList links = new ValueList();
      for( Document document : input ) {
         links.add( document.createDocumentLink() );
      }
      parameters.setValue( "Inputdata", new Value( links ) );
      return parameters;
   }

   /**
    * Replaces the project's Jobs list with the given jobs' links and saves the project again.
    */
   private static void jobs( Document project, Document... jobs ) throws Exception {
      ValueList links = new ValueList();
      for( Document job : jobs ) {
         links.add( job.createDocumentLink() );
      }
      project.setValue( "Jobs", new Value( links ) );
      project.save();
   }

   /**
    * Stores a job under key, with its employee, project and occupation links, hours as
    * EstimatedTime, and begin and end as its planning dates.
    */
   private static Document job( Application application, String key, Document employee, Document project, Document occupation,
                            double hours, DateTime begin, DateTime end ) throws Exception {
      return store( application, "Job", "Job", new Value( key ), "Employee", new Value( employee.createDocumentLink() ),
         "Project", new Value( project.createDocumentLink() ), "Occupation", new Value( occupation.createDocumentLink() ),
         "EstimatedTime", new Value( hours ), "BeginDatePlanning", new Value( begin ), "EndDatePlanning", new Value( end ) );
   }

}
