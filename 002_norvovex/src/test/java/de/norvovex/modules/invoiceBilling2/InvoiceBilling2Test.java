/*
 * Checks the contract invoice runs on one project. Both runs are started as java: actions.
 * invoiceBilling3 runs at once with no view open, while invoiceBilling2 runs after its view's OK.
 * The order matters: K1 exists before the first run, and K3 is made only after it. The second run
 * must then invoice K3 once, leave K1 at its single invoice and K2, which is closed, at none. The
 * test also checks K3's invoice: its project, its end date at the end of the contract's first
 * quarter, and its first line's amount.
 */
package de.norvovex.modules.invoiceBilling2;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The invoice creation for contracts: each active periodic contract whose period is due gets an
 * invoice of its project, a closed one none; invoiceBilling2 after its dialog, invoiceBilling3 at once
 * (also with no view open).
 */
class InvoiceBilling2Test {

   /**
    * Only the key, project and status differ between contracts. Each one is periodic by quarter,
    * covers four quarters and has an Amount of 300.
    */
   private static Document contract( UserApplication application, String key, Document project, String status ) throws Exception {
      return stored( application.create( "Contract" ), null, "Contract", key, "Project", project, "Status", status, "PaymentMode", "Periodic",
         "Period", "Quartal", "DateBegin", new DateTime( "1.7.2026", true ), "DateEnd", new DateTime( "30.6.2027", true ), "Amount", 300.0,
         "Description", "Hosting " + key );
   }

   /**
    * The contract is reloaded, so the count shows the Invoices the runs stored, not the stale
    * in-memory list.
    */
   private static int invoices( UserApplication application, Document contract ) throws Exception {
      return application.load( contract.createDocumentLink() ).collectionValue( "Invoices" ).size();
   }

   @Test
   void theDueQuarterOfEachActivePeriodicContractIsInvoiced() throws Exception {
      TestServer.runAs( 4302, "admin", application -> {
         Document project = stored( application, "Project", "P1" );
         Document first = contract( application, "K1", project, "Active" );
         Document closed = contract( application, "K2", project, "Closed" );

         // started first thing, no view open yet
         application.performAction( "java:" + InvoiceBilling3ViewStarter.class.getName() );
         // The first run invoices the one active contract that exists so far.
         assertEquals( 1, invoices( application, first ) );

         // Made after the first run, so only the second run can invoice it.
         Document second = contract( application, "K3", project, "Active" );
         application.performAction( "java:" + InvoiceBilling2ViewStarter.class.getName() );
         // The second run's invoices are made on this OK, not when its starter opens the view.
         application.performViewAction( application.getCurrentView(), "OK" );
         assertEquals( 1, invoices( application, second ) );
         // K1 still has one invoice, so its already invoiced quarter is not billed a second time.
         assertEquals( 1, invoices( application, first ) );
         assertEquals( 0, invoices( application, closed ) );
         Document invoice = application.load( application.load( second.createDocumentLink() ).collectionValue( "Invoices" ).get( 0 )
            .documentLinkValue() );
         assertEquals( project.createDocumentLink(), invoice.documentLinkValue( "Project" ) );
         // The invoice ends with the contract's first quarter.
         assertEquals( new DateTime( "30.9.2026", true ), invoice.dateValue( "DateEnd" ) );
         // The first line carries the contract's Amount of 300 unchanged.
         assertEquals( 300.0, new de.norvovex.project.InvoiceHeader( invoice ).getLines().getDocument( 0 ).doubleValue( "AmountExternal" ), 1e-9 );
      } );
   }

}
