/*
 * Binds the template listeners of de.norvovex.templates.application to a stand-alone application
 * over an in-memory H2 database, then raises or checks them directly on distribution documents.
 * Each header is saved with an invoice amount of 1000; distributions link to their header and
 * carry an amount and an empty Percent. The tests use a separate header each, so one test's stored
 * distributions never count against another's. The listener binding is reset after all tests.
 */
package de.norvovex.templates.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A cost-center distribution of an invoice takes its share from its amount, and all distributions
 * together may not exceed the invoice amount.
 */
class InvoiceCostCenterDistributionTest {

   private static Application application;

   @BeforeAll
   static void setUp() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:distribution" + System.nanoTime() ) );
      TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
   }

   /**
    * Builds an unsaved distribution; its key is also written to Id.
    */
   private static Document distribution( String key, Document header, double amount ) throws Exception {
      Document distribution = new Document( application );
      distribution.setType( "InvoiceCostCenterDistribution" );
      distribution.setValue( "InvoiceCostCenterDistribution", new Value( key ) );
      distribution.setValue( "Id", new Value( key ) );
      distribution.setValue( "InvoiceHeader", header.createDocumentLink() );
      distribution.setValue( "Amount", new Value( amount ) );
      // Percent starts as a typed double with no number, for the BeforeInsert listener to fill.
      distribution.setValue( "Percent", new Value( Value.TYPE_DOUBLE ) );
      return distribution;
   }

   private static Document header( String key ) throws Exception {
      Document header = new Document( application );
      header.setType( "InvoiceHeader" );
      header.setValue( "InvoiceHeader", new Value( key ) );
      header.setValue( "InvoiceAmount", new Value( 1000.0 ) );
      // A header starts with no distributions, so only those linked later count toward its total.
      header.setValue( "InvoiceCostCenterDistributions", new Value( Collections.emptyList() ) );
      header.save();
      return header;
   }

   @Test
   void aNewDistributionTakesItsShareOfTheInvoiceAmount() throws Exception {
      Document header = header( "H1" );
      Document distribution = distribution( "D1", header, 250.0 );
      // 250 of an invoice amount of 1000 gives 25 percent.
      TemplateListeners.raise( distribution, "BeforeInsert" );
      assertEquals( 25.0, distribution.doubleValue( "Percent" ), 1e-9 );
   }

   @Test
   void distributionsBeyondTheInvoiceAmountAreInvalid() throws Exception {
      // The stored 800 is linked into the header's distributions: adding 200 reaches exactly 1000
      // and is valid, while 300 makes 1100 and is not. D3 and D4 are never saved.
      Document header = header( "H2" );
      Document stored = distribution( "D2", header, 800.0 );
      stored.save();
      header.setValue( "InvoiceCostCenterDistributions", new Value( Arrays.asList( new Object[] { stored.createDocumentLink() } ) ) );
      header.save();
      assertTrue( TemplateListeners.checkValidity( distribution( "D3", header, 200.0 ) ) );
      assertFalse( TemplateListeners.checkValidity( distribution( "D4", header, 300.0 ) ) );
   }

   /** the listeners bound here go with the test, as the host's go when it stops */
   @AfterAll
   static void unbindListeners() {
      // Clears the listener binding made in setUp.
      TemplateListeners.reset();
   }

   @Test
   void aDistributionCorrectedAfterAFailedCheckIsValidAgain() throws Exception {
      // 1200 exceeds the header's 1000 and fails; after the amount is lowered to 900 the same
      // document passes, so a failed check does not make later checks on it fail.
      Document header = header( "H-Corrected" );
      Document distribution = distribution( "D-Corrected", header, 1200.0 );
      assertFalse( TemplateListeners.checkValidity( distribution ) );
      distribution.setValue( "Amount", new Value( 900.0 ) );
      assertTrue( TemplateListeners.checkValidity( distribution ) );
   }

}
