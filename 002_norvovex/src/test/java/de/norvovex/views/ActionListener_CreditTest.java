/*
 * Prints a credit note from its view as the administrator inside a TestServer run and checks the
 * resulting RTF. The credit links a project with a customer and a value-added-tax document. The
 * test opens the stored credit, sends Print to the view's action listener and reads Credit_G17.rtf
 * from the invoices folder under the application path. It looks for the customer address, the
 * description with its receipt date, the net, tax and total amounts, and the sender line.
 */
package de.norvovex.views;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * A credit note printed from its view by the administrator: the shipped credit template filled with
 * the credit's customer, amounts and tax and with the administrator as the sender.
 */
class ActionListener_CreditTest {

   @Test
   void aPrintedCreditNoteHoldsItsCustomerAmountsAndTax() throws Exception {
      TestServer.runAs( 7301, "ann", application -> {
         // The administrator user is looked up in the run application's client, and every document
         // below is stored and printed through that user's application.
         UserApplication admin = new UserApplication( AccessManager.getInstance().getUserByName( application.getClientId(), "admin" ) );
         Document project = stored( admin, "Project", "CP1", "Number", "700",
            "Customer", stored( admin, "Customer", "CC", "Customer1", "Acme Ltd", "PostalCode", "12345", "City", "Town" ) );
         Document credit = stored( admin, "Credit", "G17", "Project", project, "Description", "Refund March", "CreditAmount", 100.0,
            "AmountTotal", 119.0, "ReceiptDate", new DateTime( "31.3.2026", true ),
            "ValueAddedTax", stored( admin, "ValueAddedTax", "V19", "TaxAmount", 19.0 ) );
         admin.show( admin.load( credit.createDocumentLink() ) );
         View view = admin.getCurrentView();
         view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Print" ) );
         String printed = new String( Files.readAllBytes( Paths.get( com.cyteto.v20.application.ApplicationPath.getApplicationPath(), "invoices", "Credit_G17.rtf" ) ), StandardCharsets.ISO_8859_1 );
         assertTrue( printed.contains( "Acme Ltd\n\n12345 Town" ), printed );
         assertTrue( printed.contains( "credit note Refund March of Mar 31, 2026" ), printed );
         // The expected figures agree with the stored credit: 100.00 net plus 19.00 tax gives the
         // 119.00 total.
         assertTrue( printed.contains( "net 100.00 , VAT 19 % 19.00 , total 119.00" ), printed );
         assertTrue( printed.contains( "Admin Admin (, Standard), , admin@example.com" ), printed );
      } );
   }

}
