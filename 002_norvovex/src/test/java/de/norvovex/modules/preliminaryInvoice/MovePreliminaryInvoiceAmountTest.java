/*
 * Runs as admin on the test server: it stores one customer and two active external projects, opens
 * P1, and runs the action by class name on P1's current view. It then fills the dialog and, after
 * OK, answers its confirmation question. The outcome is read from freshly loaded projects.
 */
package de.norvovex.modules.preliminaryInvoice;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * Moving a preliminary invoice amount (the action on P1's view, P2 chosen, confirmed): both
 * invoices are billed and the amount leaves P1's preliminary amount and enters P2's, which had
 * none.
 */
class MovePreliminaryInvoiceAmountTest {

   @Test
   void theAmountMovesFromOneProjectToTheOther() throws Exception {
      TestServer.runAs( 4706, "admin", application -> {
         Document customer = stored( application, "Customer", "C1", "Customer1", "C1" );
         Document p1 = stored( application, "Project", "P1", "Customer", customer, "External", true, "Active", "Active",
            "PreliminaryInvoiceAmount", 500.0 );
         Document p2 = stored( application, "Project", "P2", "Customer", customer, "External", true, "Active", "Active" );
         application.show( p1 );
         application.performAction( MovePreliminaryInvoiceAmount.class.getName(), application.getCurrentView() );
         View dialog = application.getCurrentView();
         dialog.getDocument().setValue( "DestProject", new Value( p2.createDocumentLink() ) );
         dialog.getDocument().setValue( "Description", "move" );
         // The amount is entered as -200, yet P1 drops by 200 and P2 rises by 200.
         dialog.getDocument().setValue( "Amount", -200.0 );
         application.performViewAction( dialog, "OK" );
         // OK alone does not move the amount; the dialog's question must be answered "yes".
         dialog.getDialog().answer( "yes" );

         // 500 - 200 = 300 stays on P1.
         assertEquals( 300.0, application.load( p1.createDocumentLink() ).doubleValue( "PreliminaryInvoiceAmount" ), 1e-9 );
         assertEquals( 200.0, application.load( p2.createDocumentLink() ).doubleValue( "PreliminaryInvoiceAmount" ), 1e-9 );
      } );
   }

}
