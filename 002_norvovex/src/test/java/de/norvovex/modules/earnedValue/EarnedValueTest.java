package de.norvovex.modules.earnedValue;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.document.Document;

import de.norvovex.TestServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The earned value analysis of a project (its view's ExecuteEarnedValue): the project's own job
 * counts, and its state report of 40 % earns 40 % of the job's 40 planned hours.
 */
class EarnedValueTest {

   @Test
   void theProjectsOwnJobEarnsItsReportedState() throws Exception {
      TestServer.runAs( 4705, "admin", application -> {
         Document employee = stored( application, "Employee", "e1", "Name", "One", "WorkTime", 100 );
         Document project = stored( application, "Project", "P1", "ProjectBeginDatePlanning",
            new GregorianCalendar( 2026, 10, 1 ).getTime(), "ProjectEndDatePlanning", new GregorianCalendar( 2026, 10, 30 ).getTime() );
         Document job = stored( application, "Job", "P1J1", "Project", project, "Employee", employee, "EstimatedTime", 40.0,
            "BeginDatePlanning", new GregorianCalendar( 2026, 10, 2 ).getTime(), "EndDatePlanning", new GregorianCalendar( 2026, 10, 27 ).getTime() );
         stored( application, "TimeBit", null, "Job", job, "Date", new GregorianCalendar( 2026, 10, 3 ).getTime(), "Time", 8.0 );
         stored( application, "State", null, "Project", project, "EstimationDate", new GregorianCalendar( 2026, 10, 12 ).getTime(),
            "PLCompletionPER", 40.0 );

         application.show( project );
         application.performViewAction( application.getCurrentView(), "ExecuteEarnedValue" );

         String chart = new String( Files.readAllBytes( Paths.get( ApplicationPath.getApplicationPath(), "charts", "EarnedValueChart.html" ) ) );
         assertTrue( chart.contains( "BCWP</td><td>16.00</td>" ), chart );
      } );
   }

}
