/*
 * Tests two ExternalJobPricing calculations inside TestServer.runAs, which hands each test a
 * signed-in application. Documents are saved with TestServer.stored, and results are computed
 * through that session's ComputationCache instance.
 */
package de.norvovex.project.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import org.junit.jupiter.api.Test;

class ExternalJobPricingTest {

   /** Without an invoice header, a job at 100 an hour with 2 assessable hours unbilled costs 200 by its assessable time. */
   @Test
   void assessableTimeOfAJobIsPricedWithoutAnInvoiceHeader() throws Exception {
      TestServer.runAs( 8801, "admin", signedIn -> {
         Document job = TestServer.stored( signedIn, "Job", "J1", "ExternalPrice", 100.0 );
         // The time bit links back to the job with 2 assessable hours, so at the job's
         // ExternalPrice of 100 the expected cost is 2 × 100 = 200.
         TestServer.stored( signedIn, "TimeBit", "T1", "Job", job, "Date", new DateTime( 2026, 2, 5 ), "AssessableTime", 2.0 );
         assertEquals( 200.0, ExternalJobPricing.getExternalCost( job, signedIn.getComponentOfType( Projectile.class ).getSettings(),
            null, null, ComputationCache.getInstance( signedIn ), false, ExternalJobPricing.PricingMode.ASSESSABLE_TIME_JOB ), 1e-9 );
      } );
   }

   /** The internal price of a job's single resource item is the item's PriceInternal. */
   @Test
   void internalPriceOfASingleResourceItemIsItsInternalPrice() throws Exception {
      TestServer.runAs( 8802, "admin", signedIn -> {
         // PriceExternal is set to a different value, so an expected 70 rather than 120 shows that
         // the internal field is the one read.
         Document item = TestServer.stored( signedIn, "ResourceItem", "R1", "PriceExternal", 120.0, "PriceInternal", 70.0 );
         Document job = TestServer.stored( signedIn, "Job", "J1", "ResourceItem", item );
         assertEquals( 70.0, ExternalJobPricing.getResourcePrice( job, ComputationCache.getInstance( signedIn ), null, false ), 1e-9 );
      } );
   }

}
