package de.norvovex.modules.multiCurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The multi-currency recalculation of the shipped installation: a receipt in dollars whose internal
 * amount no longer matches the exchange rate of its date is offered for recalculation when its
 * view opens, and recalculated on confirmation; one that matches is not offered.
 */
class MultiCurrencyTest {

   private static Document receipt( UserApplication application, String key, double internal ) throws Exception {
      Document receipt = application.create( "Receipt" );
      receipt.setValue( "Receipt", new Value( key ) );
      receipt.setValue( "Currency", new Value( new DocumentLink( "Default", "Currency", new Value( "USD" ) ) ) );
      receipt.setValue( "Date", new Value( new DateTime( "3.3.2026", true ) ) );
      receipt.setValue( "AmountTotal", new Value( 100.0 ) );
      receipt.setValue( "AmountInternal", new Value( internal ) );
      receipt.save();
      return receipt;
   }

   /** The receipt's view as the host opens it (AfterViewCreation raised on its listener). */
   private static View open( UserApplication application, Document receipt ) throws Exception {
      application.show( receipt );
      View view = application.getCurrentView();
      application.performViewAction( view, "AfterViewCreation" );
      return view;
   }

   @Test
   void aReceiptOffByTheRateIsRecalculatedIntoTheInternalCurrency() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         User user = new User( 7311, Server.getServer().getClientId(), "admin" );
         Server.getServer().getAccessManager().addUser( user );
         UserApplication application = new UserApplication( user );
         Document rate = application.create( "ExchangeRate" );
         rate.setValue( "ExchangeRate", new Value( "X1" ) );
         rate.setValue( "FromCurrency", new Value( new DocumentLink( "Default", "Currency", new Value( "USD" ) ) ) );
         rate.setValue( "ToCurrency", new Value( new DocumentLink( "Default", "Currency", new Value( "EUR" ) ) ) );
         rate.setValue( "Date", new Value( new DateTime( "1.1.2026", true ) ) );
         rate.setValue( "Factor", new Value( 1.0 ) );
         rate.setValue( "Rate", new Value( 0.8 ) );
         rate.save();
         Document stale = receipt( application, "R1", 50 );
         Document current = receipt( application, "R2", 80 );

         assertNull( open( application, current ).getDialog() );
         View view = open( application, stale );
         assertNotNull( view.getDialog() );
         view.getDialog().answer( "yes" );
         assertEquals( 80.0, view.getDocument().doubleValue( "AmountInternal" ), 1e-9 );
      } finally {
         runner.stopServer();
      }
   }

}
