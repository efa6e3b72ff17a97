/*
 * Checks two chart families against documents stored in a fresh in-memory application per test.
 * The invoice test stores four invoice headers, of which only two are billed within the period. It
 * runs the invoice chart directly, then drives the chart's starter dialog through two OK presses.
 * The occupation test stores a working calendar and two employees with different work times, each
 * with one job and one time booking. It then compares the overview chart with the reduced one on
 * the same parameters. Results are checked through row counts from rows() and plain substring
 * searches in the HTML.
 */
package de.norvovex.charts.assessmentCharts;

import static de.norvovex.charts.ChartTestServer.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.ChartTestServer;
import de.norvovex.util.InvoiceChartStarter;

import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The invoice chart (from its starter and registered) and the employee occupation charts compute
 * from the stored documents.
 */
class InvoiceAndOccupationChartsTest {

   /**
    * Static, so JUnit gives all tests of this class one directory for the charts' files.
    */
   @TempDir
   static File chartsRoot;

   /**
    * Splitting on "<tr" with limit -1 yields one piece more than there are row tags. Subtracting 2
    * therefore counts every row tag but one: four tags give five pieces and a count of 3.
    */
   private static int rows( String html ) {
      return html.split( "<tr", -1 ).length - 2;
   }

   @Test
   void invoiceChartListsTheBilledInvoicesOfThePeriodWithTheirSum() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "invoicechart" );
      // Field names shared by the store calls below, paired by index with each array of values.
      String[] fields = { "InvoiceHeader", "InvoiceStatus", "InvoiceDate", "InvoiceAmount" };
      store( application, "InvoiceHeader", fields, new Value[] { new Value( "I1" ), new Value( "Billed" ),
         new Value( new DateTime( 2026, 2, 20 ) ), new Value( 1200.0 ) } );
      store( application, "InvoiceHeader", fields, new Value[] { new Value( "I2" ), new Value( "Billed" ),
         new Value( new DateTime( 2026, 2, 3 ) ), new Value( 300.5 ) } );
      // not billed, and billed after the period: left out
      store( application, "InvoiceHeader", fields, new Value[] { new Value( "I3" ), new Value( "Being edited" ),
         new Value( new DateTime( 2026, 2, 10 ) ), new Value( 7000.0 ) } );
      // I4 is billed but dated after End, so it is left out.
      store( application, "InvoiceHeader", fields, new Value[] { new Value( "I4" ), new Value( "Billed" ),
         new Value( new DateTime( 2026, 3, 2 ) ), new Value( 9000.0 ) } );

      Document parameters = application.createDocument( "AssessmentChart" );
      parameters.setValue( "Start", new Value( new DateTime( 2026, 2, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2026, 2, 28 ) ) );
      String html = ChartTestServer.run( application, "AssessmentChart", "PerformInvoiceChart", parameters );
      // Only I1 and I2 are billed within Start and End.
      assertEquals( 3, rows( html ), html );
      // I2 (day 3, 300.5) comes before I1 (day 20, 1200), so the rows follow the invoice date;
      // 1200 + 300.5 = 1500.5 is their sum.
      assertTrue( html.indexOf( "300.5" ) < html.indexOf( "1200" ) && html.contains( "1500.5" ), html );
      assertFalse( html.contains( "7000" ) || html.contains( "9000" ), html );

      // the starter: OK without both dates leaves the dialog open, with them it shows the chart
      new SimpleAction( InvoiceChartStarter.class ).perform( application );
      View dialog = application.getCurrentView();
      dialog.getDocument().setValue( "DateBegin", new Value( new DateTime( 2026, 2, 1 ) ) );
      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "OK" ) );
      // With DateEnd still empty, OK leaves the same dialog as the current view.
      assertSame( dialog, application.getCurrentView() );
      dialog.getDocument().setValue( "DateEnd", new Value( new DateTime( 2026, 2, 28 ) ) );
      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "OK" ) );
      // With both dates set, OK replaces the current view.
      assertNotSame( dialog, application.getCurrentView() );
   }

   @Test
   void occupationOverviewAddsAnIndicatorLinePerEmployeeThatTheReducedChartLeavesOut() throws Exception {
      Application application = ChartTestServer.start( chartsRoot, "occupationoverview" );
      // 5 working days a week at 8 hours a day; the employees name this calendar in their Filiale
      // field.
      store( application, "Calendar", new String[] { "Calendar", "WorkingDaysWeek", "WorkingHoursDay" },
         new Value[] { new Value( "Standard" ), new Value( 5.0 ), new Value( 8.0 ) } );
      String[] employeeFields = { "Employee", "Name", "Active", "Filiale", "WorkTime" };
      Document miller = store( application, "Employee", employeeFields, new Value[] { new Value( "E1" ), new Value( "Miller" ),
         new Value( true ), new Value( "Standard" ), new Value( 100.0 ) } );
      // WorkTime 50 against 100 for the first employee, so this employee's expected capacity is
      // half.
      Document baker = store( application, "Employee", employeeFields, new Value[] { new Value( "E2" ), new Value( "Baker" ),
         new Value( true ), new Value( "Standard" ), new Value( 50.0 ) } );
      String[] jobFields = { "Job", "Employee", "EstimatedTime", "BeginDatePlanning", "EndDatePlanning" };
      Value from = new Value( new DateTime( 2026, 2, 1 ) );
      Value till = new Value( new DateTime( 2026, 2, 28 ) );
      // Each employee gets one job planned over the whole period, and below one time booking on
      // it.
      Document design = store( application, "Job", jobFields, new Value[] { new Value( "J1" ),
         new Value( miller.createDocumentLink() ), new Value( 40.0 ), from, till } );
      Document review = store( application, "Job", jobFields, new Value[] { new Value( "J2" ),
         new Value( baker.createDocumentLink() ), new Value( 20.0 ), from, till } );
      String[] bitFields = { "TimeBit", "Job", "Date", "Time" };
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T1" ), new Value( design.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 2 ) ), new Value( 7.5 ) } );
      store( application, "TimeBit", bitFields, new Value[] { new Value( "T2" ), new Value( review.createDocumentLink() ),
         new Value( new DateTime( 2026, 2, 3 ) ), new Value( 4.0 ) } );

      Document parameters = application.createDocument( "AssessmentChart" );
      // An empty list is stored first, then both employee links are appended to the list held
      // under Inputdata.
      parameters.setValue( "Inputdata", new Value( new ValueList() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( miller.createDocumentLink() ) );
      parameters.collectionValue( "Inputdata" ).add( new Value( baker.createDocumentLink() ) );
      parameters.setValue( "Start", from );
      parameters.setValue( "End", till );
      String overview = ChartTestServer.run( application, "AssessmentChart", "PerformEmployeeOccupation_Overview", parameters );
      String reduced = ChartTestServer.run( application, "AssessmentChart", "PerformEmployeeOccupation_Reduced", parameters );
      assertEquals( 2, rows( reduced ), reduced );
      // The overview has two more counted rows than the reduced chart for the same two employees:
      // one indicator line each.
      assertEquals( 4, rows( overview ), overview );
      // February 2026 has 20 working days: 160 hours for Miller, 80 for Baker working half time
      assertTrue( overview.contains( "160" ) && overview.contains( "80" ), overview );
      // The reduced chart leaves out the indicator lines, so the full-time capacity of 160 does
      // not appear in it.
      assertFalse( reduced.contains( "160" ), reduced );
   }

}
