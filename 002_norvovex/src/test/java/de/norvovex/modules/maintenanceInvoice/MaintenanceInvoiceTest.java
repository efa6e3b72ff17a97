/*
 * Checks the maintenance invoice of a maintenance project. A project in the maintenance category,
 * with an active contract of 1200 a year starting in January, is shown. "CreateMaintenanceInvoice"
 * opens the period dialog. Confirming November alone must give an invoice, shown as the current
 * view, with a single line of a twelfth of the yearly amount, whose `Source` is the contract.
 */
package de.norvovex.modules.maintenanceInvoice;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The maintenance invoice of a maintenance project (its view's CreateMaintenanceInvoice, the
 * period November): the project's active contract is billed for the month, a twelfth of its
 * amount per year.
 */
class MaintenanceInvoiceTest {

   @Test
   void theActiveContractIsBilledForTheMonthsOfThePeriod() throws Exception {
      TestServer.runAs( 4701, "admin", application -> {
         // The category value marks the project as an external maintenance project.
         Document project = stored( application, "Project", "P1", "Category", "Externe - Wartungsprojekt (WP)" );
         // The contract is active from January with a yearly amount of 1200.
         Document contract = stored( application, "Contract", "K1", "Project", project, "Status", "Active",
            "DateBegin", new GregorianCalendar( 2026, 0, 1 ).getTime(), "NormalizedByYear", 1200.0, "Description", "Support" );
         // The project is shown first, so its view is current when "CreateMaintenanceInvoice"
         // runs.
         application.show( project );
         application.performViewAction( application.getCurrentView(), "CreateMaintenanceInvoice" );
         View dialog = application.getCurrentView();
         // Months count from 0, so the period covers November 1 to 30, one full month.
         dialog.getDocument().setValue( "BillingPeriodBegin", new GregorianCalendar( 2026, 10, 1 ).getTime() );
         dialog.getDocument().setValue( "BillingPeriodEnd", new GregorianCalendar( 2026, 10, 30 ).getTime() );
         application.performViewAction( dialog, "OK" );

         Document invoice = application.getCurrentView().getDocument();
         // After "OK" the current view shows the new invoice, which has exactly one line.
         assertEquals( 1, invoice.collectionValue( "InvoiceLines" ).size() );
         Document line = application.load( invoice.collectionValue( "InvoiceLines" ).get( 0 ).documentLinkValue() );
         // One month of a 1200 yearly amount: 1200 / 12 = 100.
         assertEquals( 100.0, line.doubleValue( "AmountExternal" ), 1e-9 );
         assertEquals( contract.createDocumentLink(), line.documentLinkValue( "Source" ) );
      } );
   }

}
