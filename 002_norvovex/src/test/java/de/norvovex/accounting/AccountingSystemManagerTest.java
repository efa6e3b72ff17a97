/*
 * Sets up an application server for each test through TestServer's runner, logs in as admin,
 * stores EUR accounts with `stored`, and drives the AccountingSystemManager of a shown view. It
 * then checks the balances read back from the accounts' "Amount" field, or the captions of the
 * label components of the current view. One test bypasses the views and books from two threads at
 * once through AccountingSystem.perform. Every test stops the server in a finally block, so a
 * failed assertion still shuts it down before the next test starts its own.
 */
package de.norvovex.accounting;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.accounting.view.AccountingSystemManager;
import de.norvovex.builder.ProjectileRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The accounting of a user's application on the application server: a transaction opened from an
 * account's view books the amount from that account to the one chosen.
 */
class AccountingSystemManagerTest {

   /**
    * Links to the Account document of the "Default" system keyed by the given name. Two links
    * built from the same key compare equal, which the source-account check relies on.
    */
   private static DocumentLink account( String key ) {
      return new DocumentLink( "Default", "Account", new Value( key ) );
   }

   @Test
   void aTransactionOfPositionsOpensFromAnAccount() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      runner.startServer();
      try {
         UserApplication application = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", "0", false ) );
         stored( application, "Account", "Cash", "Currency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ) );
         // The transaction is opened from the account's view, so the account has to be loaded and
         // shown first. The manager component is then looked up in the application.
         application.show( application.load( account( "Cash" ) ) );
         application.getComponentOfType( AccountingSystemManager.class ).newTransaction();
         // Opening the transaction replaces the current view, so the positions view is read from
         // the application afterwards.
         View positions = application.getCurrentView();
         List<String> captions = new ArrayList<>();
         // Collects the caption of every label among the view's components. "New Amount" is the
         // caption that the positions view is expected to carry.
         for ( ViewComponent component : positions.getAllComponents( true ).values() ) {
            if ( component instanceof LabelComponent ) {
               captions.add( ( (LabelComponent) component ).getCaption() );
            }
         }
         // The collected captions serve as the failure message, so a missing caption shows what
         // was found instead.
         assertTrue( captions.contains( "New Amount" ), captions.toString() );
      } finally {
         runner.stopServer();
      }
   }

   @Test
   void eachTransferAddsToTheBalanceOfEarlierOnes() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      runner.startServer();
      try {
         UserApplication application = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", "0", false ) );
         // Both accounts must exist with a currency before a transfer can link them as source and
         // target.
         for ( String key : new String[] { "Cash", "Bank" } ) {
            stored( application, "Account", key, "Currency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ) );
         }
         // The Cash view is reopened on each pass because performing the transfer leaves a
         // different view current. Three transfers of 100 from freshly stored accounts give Cash
         // -300 and Bank +300.
         for ( int i = 0; i < 3; i++ ) {
            application.show( application.load( account( "Cash" ) ) );
            application.getComponentOfType( AccountingSystemManager.class ).newSimpleTransaction();
            View transaction = application.getCurrentView();
            transaction.getDocument().setValue( "TargetAccount", new Value( account( "Bank" ) ) );
            transaction.getDocument().setValue( "Amount", new Value( 100.0 ) );
            application.performViewAction( transaction, "actionEvent:Perform" );
         }
         assertEquals( -300.0, application.load( account( "Cash" ) ).doubleValue( "Amount" ), 1e-9 );
         assertEquals( 300.0, application.load( account( "Bank" ) ).doubleValue( "Amount" ), 1e-9 );
      } finally {
         runner.stopServer();
      }
   }

   @Test
   void transfersBookedAtOnceBySessionsAllCount() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      runner.startServer();
      try {
         UserApplication application = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", "0", false ) );
         for ( String key : new String[] { "Cash", "Bank" } ) {
            stored( application, "Account", key, "Currency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ) );
         }
         // Each run gets its own UserApplication for the same user and its own AccountingSystem,
         // so the two threads book through separate sessions. Only a successful perform counts
         // towards the 50 bookings. An ACCOUNT_LOCKED refusal repeats the same booking, and any
         // other exception type fails the assertion.
         Runnable bookings = () -> {
            AccountingSystem system = new AccountingSystem( new UserApplication( application.getUser() ) );
            for ( int booked = 0; booked < 50; ) {
               AccountingSystem.TransactionStruct transaction = new AccountingSystem.TransactionStruct();
               transaction.date = new DateTime();
               transaction.sourceAccount = new Value( account( "Cash" ) );
               transaction.targetAccount = new Value( account( "Bank" ) );
               transaction.currency = new Value( new DocumentLink( "Default", "Currency", new Value( "EUR" ) ) );
               transaction.amount = 1.0;
               try {
                  system.perform( transaction, false );
                  booked++;
               } catch ( AccountingException ex ) {
                  assertEquals( AccountingException.ACCOUNT_LOCKED, ex.getType() );
               }
            }
         };
         // The other thread runs the bookings while this thread runs them too, and join waits for
         // it before the balance is read. Two sessions times 50 bookings of 1.0 give -100 on Cash,
         // but only if no booking is lost.
         Thread other = new Thread( bookings );
         other.start();
         bookings.run();
         other.join();
         assertEquals( -100.0, application.load( account( "Cash" ) ).doubleValue( "Amount" ), 1e-9 );
      } finally {
         runner.stopServer();
      }
   }

   @Test
   void aTransactionOpenedFromAnAccountBooksTheTransfer() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      runner.startServer();
      try {
         UserApplication application = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", "0", false ) );
         for ( String key : new String[] { "Cash", "Bank" } ) {
            stored( application, "Account", key, "Currency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ) );
         }
         application.show( application.load( account( "Cash" ) ) );
         application.getComponentOfType( AccountingSystemManager.class ).newSimpleTransaction();
         View transaction = application.getCurrentView();
         // The transaction opened from the Cash view has Cash filled in as its source account.
         assertEquals( account( "Cash" ), transaction.getDocument().documentLinkValue( "SourceAccount" ) );

         transaction.getDocument().setValue( "TargetAccount", new Value( account( "Bank" ) ) );
         transaction.getDocument().setValue( "Amount", new Value( 100.0 ) );
         application.performViewAction( transaction, "actionEvent:Perform" );
         assertEquals( -100.0, application.load( account( "Cash" ) ).doubleValue( "Amount" ), 1e-9 );
         assertEquals( 100.0, application.load( account( "Bank" ) ).doubleValue( "Amount" ), 1e-9 );

         // a transaction of positions lists the accounts it books with their amounts before and after
         application.show( application.load( new DocumentLink( "Default", "Currency", new Value( "EUR" ) ) ) );
         application.getComponentOfType( AccountingSystemManager.class ).newTransaction();
         View positions = application.getCurrentView();
         // Each pair names the view action that adds a position and the account it books.
         // AddPosition puts 30 on Bank, from 100 to 130. AddNegPosition takes 30 from Cash, from
         // -100 to -130. "OK" closes each position in turn.
         for ( String[] position : new String[][] { { "AddPosition", "Bank" }, { "AddNegPosition", "Cash" } } ) {
            application.performViewAction( positions, position[0] );
            positions.getDocument().setValue( "Account", new Value( account( position[1] ) ) );
            positions.getDocument().setValue( "Amount", new Value( 30.0 ) );
            positions.getDocument().setValue( "Currency", new Value( new DocumentLink( "Default", "Currency",
               new Value( "EUR" ) ) ) );
            application.performViewAction( positions, "OK" );
         }
         List<String> captions = new ArrayList<>();
         for ( ViewComponent component : positions.getAllComponents( true ).values() ) {
            if ( component instanceof LabelComponent ) {
               captions.add( ( (LabelComponent) component ).getCaption() );
            }
         }
         // Keeps only the captions after the "New Amount" header, joined with "|", so each account
         // appears as its name, old amount and new amount. If the header is missing, indexOf gives
         // -1, so the whole list is kept and the message shows all of it.
         String accounts = String.join( "|", captions.subList( captions.indexOf( "New Amount" ) + 1, captions.size() ) );
         assertTrue( accounts.contains( "Bank|100.00 EUR|130.00 EUR" ) && accounts.contains( "Cash|-100.00 EUR|-130.00 EUR" ),
            accounts );
      } finally {
         runner.stopServer();
      }
   }

}
