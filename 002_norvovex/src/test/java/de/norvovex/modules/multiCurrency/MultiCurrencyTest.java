package de.norvovex.modules.multiCurrency;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The multi-currency recalculation of the shipped installation: a receipt in dollars whose internal
 * amount no longer matches the exchange rate of its date is offered for recalculation when its
 * view opens, and recalculated on confirmation; one that matches is not offered.
 */
class MultiCurrencyTest {

   /**
    * A dollar receipt of 100 dated 3.3.2026; the internal amount passed in is what gets compared
    * with the rate in force on that date.
    */
   private static Document receipt( UserApplication application, String key, double internal ) throws Exception {
      return stored( application, "Receipt", key, "Currency", new DocumentLink( "Default", "Currency", new Value( "USD" ) ),
         "Date", new DateTime( "3.3.2026", true ), "AmountTotal", 100.0, "AmountInternal", internal );
   }

   /** The receipt's view as the host opens it. */
   private static View open( UserApplication application, Document receipt ) throws Exception {
      application.show( receipt );
      return application.getCurrentView();
   }

   @Test
   void aReceiptOffByTheRateIsRecalculatedIntoTheInternalCurrency() throws Exception {
      TestServer.runAs( 7311, "admin", application -> {
         // The rate is dated 1.1.2026, before both receipts, so it is the one in force for them: 1
         // USD is 0.8 EUR.
         stored( application, "ExchangeRate", "X1", "FromCurrency", new DocumentLink( "Default", "Currency", new Value( "USD" ) ),
            "ToCurrency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ), "Date", new DateTime( "1.1.2026", true ),
            "Factor", 1.0, "Rate", 0.8 );
         // At 0.8, 100 USD is 80 internally, so R1 at 50 is off by the rate and R2 at 80 matches.
         Document stale = receipt( application, "R1", 50 );
         Document current = receipt( application, "R2", 80 );

         assertNull( open( application, current ).getDialog() );
         View view = open( application, stale );
         assertNotNull( view.getDialog() );
         view.getDialog().answer( "yes" );
         assertEquals( 80.0, view.getDocument().doubleValue( "AmountInternal" ), 1e-9 );
      } );
   }

   /** A rate stored after a receipt was opened is the one the next receipt opened is recalculated by. */
   @Test
   void aRateStoredLaterIsOfferedForTheNextReceipt() throws Exception {
      TestServer.runAs( 7312, "admin", application -> {
         Document first = receipt( application, "R3", 50 );
         // No rate is stored yet, so the first receipt has nothing to be recalculated by.
         assertNull( open( application, first ).getDialog() );
         stored( application, "ExchangeRate", "X2", "FromCurrency", new DocumentLink( "Default", "Currency", new Value( "USD" ) ),
            "ToCurrency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ), "Date", new DateTime( "1.1.2026", true ),
            "Factor", 1.0, "Rate", 0.9 );
         // At the rate stored after R3 was opened, 100 USD is 90, so R4 at 50 is off and must be
         // offered; getDialog would be null if only the rates seen at R3 were used.
         View view = open( application, receipt( application, "R4", 50 ) );
         view.getDialog().answer( "yes" );
         assertEquals( 90.0, view.getDocument().doubleValue( "AmountInternal" ), 1e-9 );
      } );
   }

}
