package de.norvovex.views;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * A receipt of goods line shows the hours of its order line that remain after it and the other
 * lines booked on that order line.
 */
class FrontendListener_ReceiptOfGoodsLineTest {

   @Test
   void theRemainingHoursCountTheOtherLinesOfTheSameReceipt() throws Exception {
      TestServer.runAs( 4618, "admin", application -> {
         // Every line is booked on the same order line and job.
         Document job = stored( application, "Job", "RGJ1" );
         Document orderLine = stored( application, "OrderLine", "RGO1", "Hours", 40.0 );
         Document receipt = stored( application, "ReceiptOfGoodsHeader", "RGR1" );
         Document other = stored( application, "ReceiptOfGoodsHeader", "RGR2" );
         Document line = stored( application, "ReceiptOfGoodsLine", "RGL1", "ReceiptOfGoods", receipt, "Position", 1.0,
            "OrderLine", orderLine, "Job", job, "Hours", 10.0 );
         stored( application, "ReceiptOfGoodsLine", "RGL2", "ReceiptOfGoods", receipt, "Position", 2.0,
            "OrderLine", orderLine, "Job", job, "Hours", 15.0 );
         // A line on another receipt counts too: 40 − 10 − 15 − 5 = 10 hours remain.
         stored( application, "ReceiptOfGoodsLine", "RGL3", "ReceiptOfGoods", other, "Position", 1.0,
            "OrderLine", orderLine, "Job", job, "Hours", 5.0 );
         // The toolbar action gets no event, only the line's view.
         new FrontendListener_ReceiptOfGoodsLine().afterToolbarAction( null, new View( line ) );
         // 40 ordered, 10 on this line, 15 on the receipt's second line, 5 on another receipt
         assertEquals( 10.0, line.doubleValue( "RemainingHours" ), 1e-9 );
      } );
   }
}
