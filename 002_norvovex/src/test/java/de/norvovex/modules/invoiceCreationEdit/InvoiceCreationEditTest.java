package de.norvovex.modules.invoiceCreationEdit;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The invoice creation of two projects opens the edit view on the two new invoices (in the status
 * "No Invoice" a new invoice has), and the invoice work view lists them for the same period.
 */
class InvoiceCreationEditTest {

   private static void run( UserApplication application, Class<?> starter, Document... projects ) throws Exception {
      application.performAction( "java:" + starter.getName() );
      View dialog = application.getCurrentView();
      dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
      dialog.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
      for( Document project : projects ) {
         dialog.getDocument().collectionValue( "Projects" ).add( new Value( project.createDocumentLink() ) );
      }
      application.performViewAction( dialog, "OK" );
   }

   @Test
   void theInvoicesCreatedForTwoProjectsAreEditedAndWorkedOn() throws Exception {
      TestServer.runAs( 4304, "admin", application -> {
         Document customer = stored( application, "Customer", null, "ContactNumber", "C1", "Name", "Acme" );
         Document[] projects = new Document[2];
         for( int p = 0; p < 2; p++ ) {
            projects[p] = stored( application, "Project", "P" + p, "Customer", customer );
            Document job = stored( application, "Job", "J" + p, "Project", projects[p], "ExternalPrice", 100.0 );
            stored( application, "TimeBit", "B" + p, "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 3.0,
               "AssessableTime", 2.0, "Billed", false );
         }
         run( application, InvoiceCreationViewStarter.class, projects );
         View edit = application.getCurrentView();
         assertTrue( edit instanceof InvoiceEditAndPrintView );
         assertEquals( 2, edit.getDocument().collectionValue( "InvoiceList" ).size() );

         run( application, InvoiceWorkViewStarter.class, projects );
         assertTrue( application.getCurrentView() instanceof InvoiceEditAndPrintView );
         assertEquals( 2, application.getCurrentView().getDocument().collectionValue( "InvoiceList" ).size() );
      } );
   }

}
