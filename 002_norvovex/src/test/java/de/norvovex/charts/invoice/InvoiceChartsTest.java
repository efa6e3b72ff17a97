/*
 * Checks the invoice list chart against stored invoices. It builds a chart test application, adds
 * a condition manager and registers every chart found under the package prefix. It then stores a
 * unit, a customer location, a customer, a project and four invoices of that project. The chart
 * runs for March and its HTML is checked, then it runs again for May, a month without billed
 * invoices. The helpers `invoice` and `parameters` build the invoice documents and the period
 * document the chart reads.
 */
package de.norvovex.charts.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.ChartTestServer;

import java.io.File;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The invoice charts, registered as the host lets them at start, list the stored invoices.
 */
class InvoiceChartsTest {

   /**
    * Static, so one temp directory serves the whole class as the root of the chart application.
    */
   @TempDir
   static File chartsRoot;

   @Test
   void invoiceListIlvListsTheBilledInvoicesOfThePeriodWithSenderAndReceiverCostCentersAndTheirSum() throws Exception {
      Application application = ChartTestServer.application( chartsRoot, "invoicecharts" );
      application.addComponent( new ConditionManager( application ) );
      // as the server does at its start: every chart registers itself
      ChartRegistry.registerCharts( "de.norvovex" );

      // The place and cost center here, and the customer's location key and cost center below,
      // show up in the fragments "0Stu12345" and "0MUC98765" that the assertions count.
      Document unit = store( application, "Unit", "Unit", new Value( "U1" ), "PlaceShort", new Value( "Stuttgart" ),
         "CostCenter", new Value( "123456" ) );
      Document location = store( application, "LocationCustomer", "LocationCustomer", new Value( "L1" ),
         "LocationKey", new Value( "MUC1" ) );
      Document customer = store( application, "Customer", "Customer", new Value( "C1" ),
         "LocationCustomer", new Value( location.createDocumentLink() ), "CostCenterStr", new Value( "987654" ) );
      Document project = store( application, "Project", "Project", new Value( "P1" ), "Unit", new Value( unit.createDocumentLink() ),
         "Customer", new Value( customer.createDocumentLink() ) );
      // The two billed March invoices give 1234.5 + 100.0 = 1334.5, the sum checked below.
      invoice( application, "I1", "Billed", new DateTime( 2024, Calendar.MARCH, 5 ), 1234.5, project );
      invoice( application, "I2", "Billed", new DateTime( 2024, Calendar.MARCH, 20 ), 100.0, project );
      // not billed yet, and billed outside the period: both left out
      invoice( application, "I3", "Open", new DateTime( 2024, Calendar.MARCH, 10 ), 7000.0, project );
      // I4 gets the same March service period as the others from `invoice`, so only its April
      // invoice date puts it outside the period.
      invoice( application, "I4", "Billed", new DateTime( 2024, Calendar.APRIL, 2 ), 9000.0, project );

      String html = ChartTestServer.run( application, "AssessmentChart", "PerformInvoiceListILV", parameters( application, Calendar.MARCH ) );
      // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every occurrence,
      // even one at the very end; 2 means one per billed invoice.
      assertEquals( 2, html.split( "0Stu12345", -1 ).length - 1, html );
      assertEquals( 2, html.split( "0MUC98765", -1 ).length - 1, html );
      // The amounts appear zero-padded to 15 characters with two decimals, e.g. 1234.5 as
      // "000000001234.50".
      assertTrue( html.contains( "000000001234.50" ) && html.contains( "000000000100.00" ), html );
      assertTrue( html.contains( "000000001334.50" ), html );
      assertFalse( html.contains( "7000" ) || html.contains( "9000" ), html );

      // a month without billed invoices: no data
      ChartResult empty = ChartRegistry.createChart( application, "AssessmentChart", "PerformInvoiceListILV" )
         .execute( new DocumentBasedChartParameters( parameters( application, Calendar.MAY ) ), false );
      // The chart is created and executed directly so that the ChartResult itself can be checked;
      // no billed invoice in May makes it invalid.
      assertFalse( empty.getValid() );
   }

   /**
    * Builds the period document for a month of 2024: Start is day 1 of the month, End is day 0 of
    * the next month, the day before its first. With "HTML" as Display, the run returns text the
    * assertions can search.
    */
   private static Document parameters( Application application, int month ) {
      Document parameters = new Document( application );
      parameters.setType( "InvoiceListILV" );
      parameters.setValue( "Start", new Value( new DateTime( 2024, month, 1 ) ) );
      parameters.setValue( "End", new Value( new DateTime( 2024, month + 1, 0 ) ) );
      parameters.setValue( "Display", new Value( "HTML" ) );
      return parameters;
   }

   /**
    * Every invoice gets the project link, the project's own Customer value and a service period of
    * 1 to 31 March. Its status and invoice date are therefore the only things that set the
    * invoices apart.
    */
   private static void invoice( Application application, String key, String status, DateTime date, double amount,
                                Document project ) throws Exception {
      store( application, "InvoiceHeader", "InvoiceHeader", new Value( key ), "InvoiceStatus", new Value( status ),
         "InvoiceDate", new Value( date ), "InvoiceAmount", new Value( amount ), "Project", new Value( project.createDocumentLink() ),
         "Customer", project.getValue( "Customer" ),
         "DateBegin", new Value( new DateTime( 2024, Calendar.MARCH, 1 ) ), "DateEnd", new Value( new DateTime( 2024, Calendar.MARCH, 31 ) ) );
   }

}
