/*
 * Checks the views that follow invoice creation for several projects, driven as a user would
 * through the `run` helper. `run` opens the dialog of a given starter, sets one fixed period and
 * the projects, and confirms. The first test shows that the creation starter and the work starter
 * both end in the edit-and-print view listing the two invoices. The second test collects every
 * action reply through an overridden `setActionReply`. It then runs "IncludeInvoice" on each
 * invoice and checks its status, its time bit's `Billed` flag and the last reply's message.
 */
package de.norvovex.modules.invoiceCreationEdit;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The invoice creation of two projects opens the edit view on the two new invoices (in the status
 * "No Invoice" a new invoice has), and the invoice work view lists them for the same period.
 */
class InvoiceCreationEditTest {

   /**
    * Starts the dialog of the given starter, sets the same period for every call, adds each
    * project, and confirms with "OK".
    */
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
         // The customer is stored without a key (null) and is identified by its contact number.
         Document customer = stored( application, "Customer", null, "ContactNumber", "C1", "Name", "Acme" );
         Document[] projects = new Document[2];
         // Each project gets one job at 100 with one bit of 2 assessable hours (3 booked), so each
         // has something to bill.
         for( int p = 0; p < 2; p++ ) {
            projects[p] = stored( application, "Project", "P" + p, "Customer", customer );
            Document job = stored( application, "Job", "J" + p, "Project", projects[p], "ExternalPrice", 100.0 );
            stored( application, "TimeBit", "B" + p, "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 3.0,
               "AssessableTime", 2.0, "Billed", false );
         }
         run( application, InvoiceCreationViewStarter.class, projects );
         View edit = application.getCurrentView();
         // The creation starter ends in the edit-and-print view, which lists the two new invoices.
         assertTrue( edit instanceof InvoiceEditAndPrintView );
         assertEquals( 2, edit.getDocument().collectionValue( "InvoiceList" ).size() );

         // The work starter, given the same period and projects, lists the same two invoices
         // again, with no new ones created.
         run( application, InvoiceWorkViewStarter.class, projects );
         assertTrue( application.getCurrentView() instanceof InvoiceEditAndPrintView );
         assertEquals( 2, application.getCurrentView().getDocument().collectionValue( "InvoiceList" ).size() );
      } );
   }

   /**
    * "Include invoice" in the edit view bills two listed invoices through each invoice's own view
    * (billed, its time marked billed); the service invoice whose job got more time since it was
    * included is refused by the check before billing: it stays unbilled, and the view replies with the
    * check's message. It is included first, as the view, built anew after each include, includes new
    * time into the invoices it lists.
    */
   @Test
   void includedInvoicesAreBilledUnlessTheirCheckRefusesThem() throws Exception {
      TestServer.runAs( 4305, "admin", signedIn -> {
         List<ActionReply> replies = new ArrayList<ActionReply>();
         // An anonymous subclass collects every action reply, so the test can read the message the
         // latest action sent.
         UserApplication application = new UserApplication( signedIn.getUser() ) {
            @Override
            public void setActionReply( ActionReply reply ) {
               replies.add( reply );
            }
         };
         Document customer = stored( application, "Customer", null, "ContactNumber", "C1", "Name", "Acme" );
         Document[] projects = new Document[3];
         Document[] bits = new Document[3];
         for( int p = 0; p < 3; p++ ) {
            projects[p] = stored( application, "Project", "P" + p, "Customer", customer );
            Document job = stored( application, "Job", "J" + p, "Project", projects[p], "ExternalPrice", 100.0 );
            bits[p] = stored( application, "TimeBit", "B" + p, "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 3.0,
               "AssessableTime", 2.0, "Billed", false );
         }
         run( application, InvoiceCreationViewStarter.class, projects );
         Document[] invoices = new Document[3];
         // The invoice goes into the slot matching the digit of its project key ("P2" gives 2),
         // and is stored again as a service invoice with `BillingPeriod` "Service".
         for( Document invoice : application.performQuery( Query.create( false, "InvoiceHeader" ) ) ) {
            invoices[invoice.documentLinkValue( "Project" ).getKey().stringValue().charAt( 1 ) - '0'] =
               stored( invoice, null, "BillingPeriod", "Service" );
         }
         // A further 2 hours go onto the job of project P2 after its invoice was created, so that
         // invoice's time has changed.
         stored( application, "TimeBit", "B9", "Job", bits[2].getValue( "Job" ).documentLinkValue(), "Date",
            new DateTime( "4.3.2026", true ), "Time", 3.0, "AssessableTime", 2.0, "Billed", false );

         CurrentlyOpenedEntry opened = new CurrentlyOpenedEntry();
         application.addComponent( opened );
         for( int p : new int[] { 2, 0, 1 } ) {
            // The entry points at the invoice, and "IncludeInvoice" runs on whatever view is
            // current at that moment.
            opened.getCurrentlyOpenedValue().setValue( invoices[p].createDocumentLink() );
            application.performViewAction( application.getCurrentView(), "IncludeInvoice" );
            // Only P2's invoice keeps the status "No Invoice"; the other two become "Billed".
            assertEquals( p == 2 ? "No Invoice" : "Billed", application.load( invoices[p].createDocumentLink() ).stringValue( "InvoiceStatus" ) );
            // The original time bit is marked billed only for P0 and P1; B2 stays unbilled.
            assertEquals( p != 2, application.load( bits[p].createDocumentLink() ).booleanValue( "Billed" ) );
            String message = replies.get( replies.size() - 1 ).getMessage();
            // The latest reply carries the changed-times message only for P2, and for the others
            // it is null or another text.
            assertEquals( p == 2, message != null && message.startsWith( "Times have been changed for invoice position" ), message );
         }
      } );
   }

}
