package de.norvovex.modules.datev;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.pmkernel.util.BillingUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The DATEV export of the shipped installation (its Datev settings): a receipt exported by the DATEV
 * export view and, with the booking from documents switched on, one booked from its view are both
 * written to the booking stack, with the cost account and the receipt's counter account, and are
 * included then; an invoice without an amount is not billed.
 */
class DatevExportTest {

   /**
    * a receipt not yet included, on the counter account 1200; its cost gives the cost account
    */
   private static Document receipt( UserApplication application, String key, double amount, Document cost ) throws Exception {
      return stored( application, "Receipt", key, "Description", "Taxi " + key, "Status", "Not Included", "AmountTotal", amount,
         "CounterAccount", "1200", "ReceiptDate", new DateTime(), "Cost", cost );
   }

   @Test
   void receiptsAreBookedFromTheirViewAndFromTheExportView() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = TestServer.userApplication( 7303, "admin" );
         Document cost = stored( application, "Cost", "Travel", "DatevCostAccount", "4660" );
         Document booked = receipt( application, "R1", 119, cost );
         Document exported = receipt( application, "R2", 50, cost );

         // booking from a document's view, switched on in the settings
         Document settings = application.getComponentOfType( ClientsDatastore.class ).getConfigDocument( "Datev", "Default" );
         // switched on, the receipt's view offers BookToDatev, used below
         settings.setValue( "UseFeature", new Value( true ) );
         settings.save();
         DatevExportView view = new DatevExportView( application );
         // confirming the document type selects both receipts not yet included
         view.actionPerformed( new ActionEvent( view, 0, "OnConfirm_DocumentType" ) );
         assertEquals( 2, view.getDocument().collectionValue( "Selection" ).size() );
         // R1 is taken out, so the export view writes R2 only and R1 is booked from its own view
         view.getDocument().collectionValue( "Selection" ).remove( new Value( booked.createDocumentLink() ) );
         assertEquals( 1, view.getDocument().collectionValue( "Selection" ).size() );
         view.actionPerformed( new ActionEvent( view, 0, "Export" ) );
         application.show( booked );
         application.performViewAction( application.getCurrentView(), "BookToDatev" );

         for( Document receipt : new Document[] { booked, exported } ) {
            assertEquals( "Included", application.load( receipt.createDocumentLink() ).stringValue( "Status" ) );
         }

         // an invoice without an amount, approved in its confirmation (by no voter here), is not
         // booked: it is no invoice again
         Document invoice = stored( application, "InvoiceHeader", "I1" );
         application.show( invoice );
         BillingUtils.startWorkflow( invoice, application.getCurrentView() );
         assertEquals( "No Invoice", application.load( invoice.createDocumentLink() ).stringValue( "InvoiceStatus" ) );
         // the booking stack is read as ISO-8859-1
         List<String> lines = Files.readAllLines( new File( ApplicationPath.getApplicationPath(), "data/datev/EXTF_Buchungsstapel.csv" ).toPath(),
            StandardCharsets.ISO_8859_1 );
         // four lines: two heading lines, then one per receipt in the order written, R2 before R1;
         // the invoice added none
         assertEquals( 4, lines.size() );
         // amount with a decimal comma, S, then cost account and counter account padded to eight
         // digits: 4660 becomes 00004660; 26 is the length of the expected text
         assertEquals( "50,00;S;00004660;00001200;", lines.get( 2 ).substring( 0, 26 ) );
         assertEquals( "119,00;S;00004660;00001200;", lines.get( 3 ).substring( 0, 27 ) );
      } finally {
         runner.stopServer();
         new File( "data/datev" ).delete();
         new File( "data" ).delete();
      }
   }

}
