package de.norvovex.util;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The credit note view lists the billed credit memo invoices that have no credit entry yet.
 */
class CreditMemoProcedureViewTest {

   /** An invoice whose project was deleted is listed too, without its project. */
   @Test
   void anInvoiceWhoseProjectIsGoneIsStillListed() throws Exception {
      TestServer.runAs( 4711, "admin", application -> {
         Document project = stored( application, "Project", "CMP1" );
         stored( application, "InvoiceHeader", "CMI1", "Project", project, "Description", "Credit memo invoice",
            "InvoiceStatus", "Billed", "CreditMemoProcedure", true );
         // The project is deleted after the invoice is stored, so the invoice is left linking a
         // project that no longer exists.
         project.delete();

         CollectionDocument invoices = CreditMemoProcedureViewStarter.getInvoices( null, null, application );
         CreditMemoProcedureView view = new CreditMemoProcedureView( application, new Document( application ), invoices );

         // Index 0 is the only invoice listed. Its description shows that the row is built even
         // without the project.
         assertEquals( "Credit memo invoice", view.getDocument().stringValue( "InvoiceDescription_0" ) );
      } );
   }

}
