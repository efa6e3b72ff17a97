package de.norvovex.modules.warehouseManagement;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;
import de.norvovex.modules.warehouseManagement.createChangeInStock.CreateChangeInStockView;

import org.junit.jupiter.api.Test;

/**
 * Including a receipt of goods with the warehouse module: its line of an item is booked as a change
 * in stock on the item's batch in its stock location, and then the receipt is included.
 */
class WarehouseManagementTest {

   @Test
   void anIncludedReceiptOfGoodsBooksAChangeInStockOnTheBatchOfItsItem() throws Exception {
      TestServer.runAs( 4310, "admin", application -> {
         Document item = stored( application, "Item", "Screw" );
         Document warehouse = stored( application, "Warehouse", "W1", "Capacity", 1000.0 );
         Document location = stored( application, "StockLocation", "L1", "Warehouse", warehouse, "Item", item );
         Document batch = stored( application, "Batch", "B1", "StockLocation", location, "Stock", 50.0, "Blocked", false );
         Document receipt = stored( application, "ReceiptOfGoodsHeader", "R1" );
         Document line = stored( application, "ReceiptOfGoodsLine", "RL1", "ReceiptOfGoods", receipt, "Item", item, "NumberItemDbl", 4.0 );

         application.show( application.load( receipt.createDocumentLink() ) );
         application.performViewAction( application.getCurrentView(), "actionEvent:includeReceiptOfGoods" );
         View creator = application.getCurrentView();
         assertTrue( creator instanceof CreateChangeInStockView );
         assertEquals( batch.createDocumentLink(), creator.getDocument().documentLinkValue( "Batch_0" ) );
         application.performViewAction( creator, "Confirm" );
         Document booked = application.load( line.createDocumentLink() );
         Document change = application.load( booked.documentLinkValue( "ChangeInStock" ) );
         assertEquals( batch.createDocumentLink(), change.documentLinkValue( "Batch" ) );
         assertEquals( 4.0, change.doubleValue( "Quantity" ), 1e-9 );
         assertEquals( "Included", application.load( receipt.createDocumentLink() ).stringValue( "ReceiptOfGoodsStatus" ) );
      } );
   }

}
