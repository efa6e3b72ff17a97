/*
 * Checks that billing an ILVRelevant invoice writes its hours to file B01 as man days. Each test
 * stores a customer, a project, a job with an external price, an invoice with one line from that
 * job, and bills it. It then reads B01 from ILVUtils.PATH_NAME in the application directory and
 * looks for a fifteen-digit quantity followed by '+'. The expected values take eight hours as one
 * man day, written with three implied decimals: 2 h gives 0.25, written 250.
 */
package de.norvovex.modules.ilv;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.pmkernel.util.BillingUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Billing an ILV relevant invoice exports its bookings (module ILV) to data/ilv/B01.txt. */
class ILVExportTest {

   @Test
   void aBilledIlvRelevantInvoiceIsExported() throws Exception {
      TestServer.runAs( 4305, "admin", application -> {
         Document customer = stored( application, "Customer", null, "ContactNumber", "C1", "Name", "Acme" );
         Document project = stored( application, "Project", "P1", "Customer", customer );
         Document job = stored( application, "Job", "J1", "Project", project, "Employee", stored( application, "Employee", "E1" ),
            "ExternalPrice", 100.0 );
         // The invoice is saved before its line links to it.
         Document invoice = stored( application, "InvoiceHeader", "I1", "Project", project, "InvoiceDate", new DateTime(),
            "DateBegin", new DateTime(), "DateEnd", new DateTime(), "ILVRelevant", true );
         stored( application, "InvoiceLine", "L1", "Invoice", invoice, "Source", job, "Hours", 2.0, "AmountExternal", 200.0 );
         // Billing works on a fresh load of the stored header, not on the object saved before its
         // line existed.
         BillingUtils.billInvoice( application, application.load( invoice.createDocumentLink() ), null );
         // Both tests build the same path, so each bill writes the same B01 file.
         File b01 = new File( Fullname.fullname( "." ), ILVUtils.PATH_NAME + File.separator + ILVUtils.FILE_NAME_B01 );
         assertTrue( b01.exists() );
         // the two hours as a quarter man day
         assertTrue( new String( Files.readAllBytes( b01.toPath() ) ).contains( "000000000000250+" ) );
      } );
   }

   /** 8.04 hours are 1.005 man days, written with their three implied decimals as 1005. */
   @Test
   void theManDaysAreWrittenWithoutLosingAThousandth() throws Exception {
      TestServer.runAs( 7970, "admin", application -> {
         Document customer = stored( application, "Customer", null, "ContactNumber", "C4870", "Name", "Acme" );
         Document project = stored( application, "Project", "4870", "Customer", customer );
         Document job = stored( application, "Job", "4871", "Project", project, "Employee", stored( application, "Employee", "7970" ),
            "ExternalPrice", 100.0 );
         Document invoice = stored( application, "InvoiceHeader", "4872", "Project", project, "InvoiceDate", new DateTime(),
            "DateBegin", new DateTime(), "DateEnd", new DateTime(), "ILVRelevant", true );
         // 8.04 h / 8 = 1.005 man days, and 1.005 × 1000 = 1005, so a result cut to two decimals
         // would not match.
         stored( application, "InvoiceLine", "4873", "Invoice", invoice, "Source", job, "Hours", 8.04, "AmountExternal", 804.0 );
         BillingUtils.billInvoice( application, application.load( invoice.createDocumentLink() ), null );
         File b01 = new File( Fullname.fullname( "." ), ILVUtils.PATH_NAME + File.separator + ILVUtils.FILE_NAME_B01 );
         String written = new String( Files.readAllBytes( b01.toPath() ) );
         // The file's content is the failure message, so a failing run shows what was written.
         assertTrue( written.contains( "000000000001005+" ), written );
      } );
   }

}
