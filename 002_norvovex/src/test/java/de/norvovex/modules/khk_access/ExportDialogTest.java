/*
 * Checks the KHK export from its dialog. A billed invoice, with one line, and a billed foreign
 * invoice, with one line listed in `ForeignInvoiceLines`, are stored with a shared tax rate and
 * project. Running "Export" must leave two `TransferPos` documents in the datastore named "KHK".
 * Each of the two reloaded invoices must carry in `KhkIdBilled` a `BelID` that exactly one of
 * those positions has.
 */
package de.norvovex.modules.khk_access;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The KHK export (its dialog, Export): a billed invoice and a billed foreign invoice become
 * transfers of the KHK datastore, each with its positions under the transfer's BelID, and are
 * marked with that transfer.
 */
class ExportDialogTest {

   @Test
   void billedInvoicesBecomeTransfersWithTheirPositions() throws Exception {
      TestServer.runAs( 4703, "admin", application -> {
         // A tax rate keyed "19" with tax code 3 and a rate of 19 is used by both the invoice and
         // the foreign invoice line.
         Document vat = stored( application, "ValueAddedTax", "19", "TaxCode", 3, "TaxAmount", 19.0 );
         Document project = stored( application, "Project", "P1", "CostCenter", "CC1", "CostUnit", "CU1" );
         // `GregorianCalendar` months count from 0, so month 10 is November.
         Document invoice = stored( application, "InvoiceHeader", null, "Invoice", "R-1", "Project", project,
            "InvoiceStatus", "Billed", "InvoiceDate", new GregorianCalendar( 2026, 10, 30 ).getTime(), "ValueAddedTax", vat );
         // The invoice line is tied to its invoice only through its `Invoice` field.
         stored( application, "InvoiceLine", null, "Invoice", invoice, "AmountExternal", 1000.0 );
         Document foreign = stored( application, "ForeignInvoice", null, "Invoice", "E-1", "InvoiceStatus", "Billed",
            "InvoiceDate", new GregorianCalendar( 2026, 10, 20 ).getTime() );
         Document line = stored( application, "ForeignInvoiceLine", null, "Invoice", foreign, "AmountInternal", 100.0,
            "ValueAddedTax", vat, "Project", project );
         // The foreign line is also added to the foreign invoice's `ForeignInvoiceLines`, and the
         // invoice is saved again to store that list.
         foreign.collectionValue( "ForeignInvoiceLines" ).add( new Value( line.createDocumentLink() ) );
         foreign.save();

         // Unlike the other tests, this action is the bare class name with no "java:" prefix.
         application.performAction( ExportDialog.class.getName() );
         View dialog = application.getCurrentView();
         application.performViewAction( dialog, "actionEvent:Export" );

         // The query runs against the "KHK" datastore: 2 positions means one for each exported
         // invoice.
         CollectionDocument positions = application.perform( Query.create( false, "TransferPos" ), "KHK" );
         assertEquals( 2, positions.getDocumentCount() );
         for( Document marked : new Document[] { invoice, foreign } ) {
            Document reloaded = application.load( marked.createDocumentLink() );
            Query ofTransfer = Query.create( false, "TransferPos" );
            // The `KhkIdBilled` set on the reloaded document must match the `BelID` of exactly one
            // position.
            ofTransfer.add( "BelID", "=", reloaded.getValue( "KhkIdBilled" ) );
            assertEquals( 1, application.perform( ofTransfer, "KHK" ).getDocumentCount() );
         }
      } );
   }

}
