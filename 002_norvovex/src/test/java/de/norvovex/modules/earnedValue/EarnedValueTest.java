package de.norvovex.modules.earnedValue;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.util.CompletionEstimationView;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The earned value analysis of a project (its view's ExecuteEarnedValue): the project's own job
 * counts, and its state report of 40 % earns 40 % of the job's 40 planned hours.
 */
class EarnedValueTest {

   /**
    * A job of 40 planned hours with a state of 40 % reported for its project must earn 40 % × 40 h
    * = 16.00 h as BCWP. GregorianCalendar counts months from 0, so month 10 is the eleventh month,
    * and every date here falls inside the project's period.
    */
   @Test
   void theProjectsOwnJobEarnsItsReportedState() throws Exception {
      TestServer.runAs( 4705, "admin", application -> {
         Document employee = stored( application, "Employee", "e1", "Name", "One", "WorkTime", 100 );
         Document project = stored( application, "Project", "P1", "ProjectBeginDatePlanning",
            new GregorianCalendar( 2026, 10, 1 ).getTime(), "ProjectEndDatePlanning", new GregorianCalendar( 2026, 10, 30 ).getTime() );
         Document job = stored( application, "Job", "P1J1", "Project", project, "Employee", employee, "EstimatedTime", 40.0,
            "BeginDatePlanning", new GregorianCalendar( 2026, 10, 2 ).getTime(), "EndDatePlanning", new GregorianCalendar( 2026, 10, 27 ).getTime() );
         // The 8 h time bit does not show in the asserted value, because 16.00 equals the reported
         // 40 % of the job's 40 h.
         stored( application, "TimeBit", null, "Job", job, "Date", new GregorianCalendar( 2026, 10, 3 ).getTime(), "Time", 8.0 );
         stored( application, "State", null, "Project", project, "ReportDate", new GregorianCalendar( 2026, 10, 12 ).getTime(),
            "State", 40.0 );

         application.show( project );
         // the consolidator is one per program: the jobs read their time bits themselves
         TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
         // The action writes the chart as an HTML file, which earnedValue() reads back. The
         // consolidator therefore has to be switched off before this call.
         application.performViewAction( application.getCurrentView(), "ExecuteEarnedValue" );

         // The cell of 16.00 has to follow the BCWP label directly.
         assertTrue( earnedValue().contains( "BCWP</td><td>16.00</td>" ), earnedValue() );
      } );
   }

   /**
    * This reads the file of the last ExecuteEarnedValue run under the application path, with the
    * platform's default charset. Each call reads it again, so the assertion message shows the file
    * as it stands.
    */
   private static String earnedValue() throws Exception {
      return new String( Files.readAllBytes( Paths.get( ApplicationPath.getApplicationPath(), "charts", "EarnedValueChart.html" ) ) );
   }

   /**
    * Today without its time, moved by offset days, where a negative offset goes back. Planning
    * dates built from it keep the project running whatever day the test runs.
    */
   private static DateTime day( int offset ) {
      DateTime day = new DateTime().dateOnly();
      day.add( Calendar.DAY_OF_MONTH, offset );
      return day;
   }

   /**
    * The states of a running project that the project view's CreateProjectStates makes (tracked share of tracked and
    * open time: 8 of 40 h) and then a completion estimate of 40 % (8 h tracked, 12 h left) saved in the
    * CompletionEstimationView each give the project's completion, as the completion figure and as the earned value; the
    * estimate's confirmation books it in SAP (the Billex export IM3_State into the interface datastore IM3).
    */
   @Test
   void theProjectsStatesAndEstimatesGiveItsCompletion() throws Exception {
      // The project's completion is checked twice. First the project view's states give 8 of 40 h
      // = 20 %. Then an estimate of 12 h left beside 8 h tracked gives 8 / (8 + 12) = 40 %.
      TestServer.runAs( 4706, "admin", application -> {
         Document project = stored( application, "Project", "P1", "Active", "Active", "TypeCommision", "Festpreis",
            "CurrentOfferAmountNetto", 10000.0, "ProjectBeginDatePlanning", day( -20 ), "ProjectEndDatePlanning", day( 10 ) );
         stored( project, null, "TopProject", project );
         Document employee = stored( application, "Employee", "e1", "Name", "One", "WorkTime", 100 );
         // ActualTime 8 matches the single 8 h time bit, which makes the tracked share 8 of 40 h.
         Document job = stored( application, "Job", "P1J1", "Project", project, "Employee", employee, "EstimatedTime", 40.0,
            "ActualTime", 8.0,
            "BeginDatePlanning", day( -20 ), "EndDatePlanning", day( 10 ) );
         stored( application, "TimeBit", null, "Job", job, "Date", day( -10 ), "Time", 8.0 );
         TimeTrackingConsolidator.setActive( false, application.currentTransaction() );

         application.show( application.load( project.createDocumentLink() ) );
         application.performViewAction( application.getCurrentView(), "CreateProjectStates" );
         // A completion of 20 % earns 20 % × 40 h = 8.00 h.
         assertCompletion( application, project, 20.0, "8.00" );

         ValueList projects = new ValueList();
         projects.add( project.createDocumentLink() );
         View view = new CompletionEstimationView( application, day( 0 ), projects );
         application.show( view );
         Document estimate = view.getDocument().collectionValue( "ProjectList" ).get( 0 ).documentLinkValue().getDocument();
         // 8 h tracked plus 12 h left makes 20 h in all, of which 8 are done: 40 %.
         estimate.setValue( "RemainingEffortEstimatedH", new Value( 12.0 ) );
         // The estimate must be saved before its export is confirmed.
         view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Save" ) );
         view.getActionListener().actionPerformed( new ActionEvent( view, 0, "ConfirmExport" ) );
         // the view closed; the estimate is booked in SAP (IM3): the completed share of the offer (40 % of 10000) on two accounts
         assertTrue( application.getCurrentView() != view );
         List<String> bookings = new ArrayList<>();
         for( Document booking : application.perform( Query.create( false, "IM3Booking" ), "IM3" ) ) {
            bookings.add( booking.stringValue( "SapInvoiceNumber" ) + " " + booking.intValue( "PositionNumber" ) + " "
               + booking.stringValue( "BookingKey" ) + " " + booking.stringValue( "BookingAccount" ) + " " + booking.doubleValue( "GrosAmount" ) );
         }
         // Sorting makes the comparison independent of the order in which IM3 returns the
         // bookings. The strings then order by invoice number and position.
         Collections.sort( bookings );
         // the SAP number the estimate got
         assertEquals( "1", estimate.stringValue( "SANumber" ) );
         // 40 % of the offer's 10000 is 4000.0, booked on each of the two positions.
         assertEquals( Arrays.asList( "1 1 40 159500 4000.0", "1 2 50 805000 4000.0" ), bookings );
         // 40 % of the job's 40 h earns 16.00 h.
         assertCompletion( application, project, 40.0, "16.00" );
      } );
   }

   /** The project's completion figure of its period, and the value its earned value analysis earns up to today. */
   private static void assertCompletion( UserApplication application, Document project, double completion, String earned )
      throws Exception {
      // The figure is read from a freshly loaded copy of the project, over the same monthly period
      // of day(-20) to day(10) that the project's planning uses.
      Document stored = application.load( project.createDocumentLink() );
      assertEquals( completion, application.getFiguresManager().getFigure( application.getClientId(),
         application.getFiguresManager().getIdManager().getId( "Completion", "ManagerEstimated", "Project" ),
         new BasicParam( stored, FigureRange.PERIOD, TimeInterval.MONTHLY, day( -20 ).getTime(), day( 10 ).getTime(), false ),
         new FigureAgeDefinition( 0.0 ), true ).getValue().getValue().doubleValue(), 1e-9 );
      application.show( stored );
      application.performViewAction( application.getCurrentView(), "ExecuteEarnedValue" );
      // the earned value of the last interval (its months up to the project's end)
      assertTrue( earnedValue().matches( "(?s).*BCWP</td>(<td>[0-9.]+</td>)*<td>" + earned + "</td></tr>.*" ), earnedValue() );
   }

   /**
    * Remaining days entered instead of hours (1.5 days of 8 h: 12 h left beside 8 h tracked) give the same completion
    * and revenue as the 12 hours would.
    */
   @Test
   void remainingDaysEnteredGiveTheCompletionOfTheirHours() throws Exception {
      TestServer.runAs( 4707, "admin", application -> {
         Document project = stored( application, "Project", "PD1", "Active", "Active", "TypeCommision", "Festpreis",
            "CurrentOfferAmountNetto", 5000.0, "ProjectBeginDatePlanning", day( -20 ), "ProjectEndDatePlanning", day( 10 ) );
         stored( project, null, "TopProject", project );
         Document employee = stored( application, "Employee", "ed1", "Name", "Days", "WorkTime", 100 );
         Document job = stored( application, "Job", "PD1J1", "Project", project, "Employee", employee, "EstimatedTime", 40.0,
            "ActualTime", 8.0, "BeginDatePlanning", day( -20 ), "EndDatePlanning", day( 10 ) );
         stored( application, "TimeBit", null, "Job", job, "Date", day( -10 ), "Time", 8.0 );
         TimeTrackingConsolidator.setActive( false, application.currentTransaction() );

         ValueList projects = new ValueList();
         projects.add( project.createDocumentLink() );
         View view = new CompletionEstimationView( application, day( 0 ), projects );
         application.show( view );
         Document estimate = view.getDocument().collectionValue( "ProjectList" ).get( 0 ).documentLinkValue().getDocument();
         estimate.setValue( "RemainingEffortEstimatedPT", new Value( 1.5 ) );
         view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Save" ) );

         assertEquals( 12.0, estimate.doubleValue( "RemainingEffortEstimatedH" ), 1e-9 );
         assertEquals( 40.0, estimate.doubleValue( "CompletionPercent" ), 1e-9 );
         assertEquals( 2000.0, estimate.doubleValue( "RevenueCumulated" ), 1e-9 );
      } );
   }

}
