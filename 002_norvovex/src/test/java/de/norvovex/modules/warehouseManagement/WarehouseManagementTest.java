package de.norvovex.modules.warehouseManagement;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;
import de.norvovex.modules.warehouseManagement.createChangeInStock.CreateChangeInStockView;

import org.junit.jupiter.api.Test;

/**
 * Including a receipt of goods with the warehouse module: its line of an item is booked as a change
 * in stock on the item's batch in its stock location, and then the receipt is included. A delivery
 * note sums its lines.
 */
class WarehouseManagementTest {

   @Test
   void anIncludedReceiptOfGoodsBooksAChangeInStockOnTheBatchOfItsItem() throws Exception {
      TestServer.runAs( 4310, "admin", application -> {
         Document item = stored( application, "Item", "Screw" );
         Document warehouse = stored( application, "Warehouse", "W1", "Capacity", 1000.0 );
         Document location = stored( application, "StockLocation", "L1", "Warehouse", warehouse, "Item", item );
         // The only batch of item Screw, in its stock location, with stock and not blocked: the
         // batch the change in stock should be proposed on.
         Document batch = stored( application, "Batch", "B1", "StockLocation", location, "Stock", 50.0, "Blocked", false );
         Document receipt = stored( application, "ReceiptOfGoodsHeader", "R1" );
         // One line of 4 items of Screw on the receipt.
         Document line = stored( application, "ReceiptOfGoodsLine", "RL1", "ReceiptOfGoods", receipt, "Item", item, "NumberItemDbl", 4.0 );

         application.show( application.load( receipt.createDocumentLink() ) );
         // Including first opens the view creating the changes in stock; the receipt is only
         // included once that is confirmed.
         application.performViewAction( application.getCurrentView(), "actionEvent:includeReceiptOfGoods" );
         View creator = application.getCurrentView();
         assertTrue( creator instanceof CreateChangeInStockView );
         // Batch_0 is the batch proposed for the receipt's first line.
         assertEquals( batch.createDocumentLink(), creator.getDocument().documentLinkValue( "Batch_0" ) );
         application.performViewAction( creator, "Confirm" );
         Document booked = application.load( line.createDocumentLink() );
         // The receipt line links the change in stock booked for it.
         Document change = application.load( booked.documentLinkValue( "ChangeInStock" ) );
         assertEquals( batch.createDocumentLink(), change.documentLinkValue( "Batch" ) );
         assertEquals( 4.0, change.doubleValue( "Quantity" ), 1e-9 );
         assertEquals( "Included", application.load( receipt.createDocumentLink() ).stringValue( "ReceiptOfGoodsStatus" ) );
      } );
   }

   /** A delivery note of a project sums its lines when it is checked, net and with its value added tax. */
   @Test
   void aDeliveryNoteSumsItsLines() throws Exception {
      TestServer.runAs( 4311, "admin", user -> {
         // the administrator of the installation: the note's rights are its project's
         UserApplication application = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", user.getClientId(), false ) );
         Document note = stored( application, "DeliveryNote", "D1", "Project", stored( application, "Project", "P1" ),
            "ValueAddedTax", stored( application, "ValueAddedTax", "V19", "TaxAmount", 19.0 ) );
         stored( application, "DeliveryNoteLine", "DL1", "DeliveryNote", note, "AmountExternal", 100.0 );
         stored( application, "DeliveryNoteLine", "DL2", "DeliveryNote", note, "AmountExternal", 50.0 );
         Document checked = application.load( note.createDocumentLink() );
         // The check sums the lines; the note is saved and loaded anew, so the stored sums are
         // asserted.
         application.performDocumentAction( checked, "actionEvent:ValidityChecking" );
         checked.save();
         checked = application.load( note.createDocumentLink() );
         // Net 100 + 50 = 150; with the 19 percent tax 150 × 1.19 = 178.5.
         assertEquals( 150.0, checked.doubleValue( "DeliveryNoteAmount" ), 1e-9 );
         assertEquals( 178.5, checked.doubleValue( "DeliveryNoteTotal" ), 1e-9 );
      } );
   }

}
