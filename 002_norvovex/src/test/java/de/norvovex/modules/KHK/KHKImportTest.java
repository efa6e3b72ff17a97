/*
 * Runs the shipped installation's server and checks two KHK imports. The address import turns the
 * debtor account (KtoArt "D") and its linked address into one customer, and leaves the other
 * account out. The direct-cost import runs twice over one booking and its split line, and must
 * keep one direct cost holding the split's 100, not the booking's 300. Each test seeds KHK records
 * through record, calls the timed-action plugin directly with null and empty arguments, queries
 * the result and stops the server in finally.
 */
package de.norvovex.modules.KHK;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.timedAction.Plugin_KHK_ImportAdresses;
import de.norvovex.timedAction.Plugin_KHK_ImportDirectCosts;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The KHK address import of the shipped installation (its KHK settings and datastore): a debtor
 * account with its one address becomes a customer; an account of another kind is left out.
 */
class KHKImportTest {

   /**
    * Creates a document of the given type through application.create("KHK", type) and passes it
    * with its key and alternating field/value pairs to TestServer.stored.
    */
   private static void record( UserApplication application, String type, String key, Object... values ) throws Exception {
      stored( application.create( "KHK", type ), key, values );
   }

   @Test
   void theDebtorAccountsBecomeCustomers() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = new UserApplication( new User( 7309, Server.getServer().getClientId(), "admin" ) );
         // Both accounts belong to Mandant 1, but only this one has kind "D"; its Adresse "100"
         // ties it to the first address record.
         record( application, "KHKKontoKorrent", "1", "KtoArt", "D", "Adresse", "100", "Mandant", 1, "Kto", "10000", "WKz", "EUR" );
         record( application, "KHKKontoKorrent", "2", "KtoArt", "S", "Adresse", "200", "Mandant", 1, "Kto", "20000", "WKz", "EUR" );
         record( application, "KHKAdressen", "1", "Adresse", "100", "Mandant", 1, "Name1", "Mega AG", "LieferOrt", "Bonn", "LieferLand", "D" );
         // This address belongs to account 2, which has kind "S", so it must not become a
         // customer.
         record( application, "KHKAdressen", "2", "Adresse", "200", "Mandant", 1, "Name1", "Other", "LieferOrt", "Kiel", "LieferLand", "D" );

         // The plugin is built with null and run without recipients; CollectedMails only gathers
         // whatever it reports.
         new Plugin_KHK_ImportAdresses( null ).performAction( application, null, null, new MailRecipient[0], new CollectedMails() );

         CollectionDocument customers = application.performQuery( Query.create( false, "Customer" ) );
         // Exactly one customer proves that account 2 and its address "Other" were skipped.
         assertEquals( 1, customers.getDocumentCount() );
         Document customer = customers.getDocument( 0 );
         assertEquals( "Mega AG", customer.stringValue( "Customer1" ) );
         assertEquals( "Bonn", customer.stringValue( "City" ) );
         // The address stores LieferLand "D", and the customer is expected to hold the country
         // name instead.
         assertEquals( "Germany", customer.stringValue( "Country" ) );
         assertEquals( "Customer", customer.stringValue( "Category" ) );
      } finally {
         // The server is stopped in finally so that a failed assertion does not leave it running
         // for the next test.
         runner.stopServer();
      }
   }

   @Test
   void aSplitBookingWithoutTaxRateKeepsItsAmountWhenImportedAgain() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = new UserApplication( new User( 7950, Server.getServer().getClientId(), "admin" ) );
         // The project's CostUnit matches the split line's KstTraeger, which is how the split's
         // cost finds its project.
         stored( application, "Project", "4850", "CostUnit", "R4851" );
         // The only tax record has TaxAmount 0.0, so an amount and its total should come out
         // equal.
         stored( application, "ValueAddedTax", "4852", "Country", "Germany", "TaxAmount", 0.0,
            "Date", new GregorianCalendar( 2000, 0, 1 ).getTime() );
         // GregorianCalendar months are zero-based, so 1 is the second month.
         Date day = new GregorianCalendar( 2026, 1, 10 ).getTime();
         // The booking carries Tan 4853 and the full amount of 300.
         record( application, "KHKBuchungserfassung", "1", "Tan", "4853", "KtoHaben", "S4854", "Buchungsdatum", day,
            "Buchungswaehrung", "EUR", "Buchungstext", "Split", "Buchungsbetrag", 300.0 );
         // The split line shares Tan 4853 with the booking and carries only 100 of it.
         record( application, "KHKBuchungserfassungTDiv", "1", "ID", "7", "Tan", "4853", "KstTraeger", "R4851", "Betrag", 100.0 );

         // the daily import runs again over the same booking and updates its direct cost
         new Plugin_KHK_ImportDirectCosts( null ).performAction( application, null, null, new MailRecipient[0], new CollectedMails() );
         new Plugin_KHK_ImportDirectCosts( null ).performAction( application, null, null, new MailRecipient[0], new CollectedMails() );

         CollectionDocument costs = application.performQuery( Query.create( false, "DirectCost" ) );
         // After the second run there is still one direct cost, so the rerun updated it rather
         // than adding another.
         assertEquals( 1, costs.getDocumentCount() );
         assertEquals( 100.0, costs.getDocument( 0 ).doubleValue( "Amount" ), 1e-9 );
         // Both values are 100: the second run kept the split's amount instead of the booking's
         // 300. A tax of 0 leaves the total equal to the amount.
         assertEquals( 100.0, costs.getDocument( 0 ).doubleValue( "AmountTotal" ), 1e-9 );
      } finally {
         runner.stopServer();
      }
   }

}
