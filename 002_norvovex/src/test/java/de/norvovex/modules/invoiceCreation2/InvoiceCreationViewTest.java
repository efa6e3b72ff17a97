/*
 * Drives the invoice creation view of the running test server through its actions, with the same
 * calls a user would trigger. The user sets the period and "ConfirmDate" fills `ProjectList`. The
 * test then points a `CurrentlyOpenedEntry` at a project and "ConfirmProject_ProjectList" fills
 * `JobList` and `Sum`. "CreateInvoice" bills the opened project. Each action reads the state that
 * the one before it left in the view's document, so the order is date, project, create. The second
 * test also opens each created invoice through the same entry and runs "PrintInvoice", then reads
 * the written RTF file back.
 */
package de.norvovex.modules.invoiceCreation2;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The invoice creation view on the running application server: the period finds the external
 * projects with invoiceable work, opening one lists its jobs' positions, and creating the invoice
 * bills them.
 */
class InvoiceCreationViewTest {

   @Test
   void theOpenedProjectsPositionsAreBilledOnTheNewInvoice() throws Exception {
      // Runs the body as user 7101 with login "ann", and hands it the signed-in application.
      TestServer.runAs( 7101, "ann", application -> {
         Document employee = stored( application, "Employee", "ann" );
         // P1 is external, active, and planned over the whole year, so the period falls inside it.
         Document project = stored( application, "Project", "P1", "External", true, "Active", "Active",
            "Customer", stored( application, "Customer", "C" ), "Currency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ),
            "ProjectBeginDatePlanning", new DateTime( "1.1.2026", true ), "ProjectEndDatePlanning", new DateTime( "31.12.2026", true ) );
         Document job = stored( application, "Job", "J1", "Project", project, "TopProject", project, "Employee", employee,
            "ExternalPrice", 100.0 );
         // Job J1 gets 5 assessable hours and job J2 gets 3 below, each at 100, which gives 800 in
         // all.
         stored( application, "TimeBit", "B1", "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 5.0,
            "AssessableTime", 5.0, "Billed", false );
         Document job2 = stored( application, "Job", "J2", "Project", project, "TopProject", project, "Employee", employee,
            "ExternalPrice", 100.0 );
         stored( application, "TimeBit", "B2", "Job", job2, "Date", new DateTime( "3.3.2026", true ), "Time", 3.0,
            "AssessableTime", 3.0, "Billed", false );
         // P2 is not external and has no time, so it must not appear in the project list.
         stored( application, "Project", "P2", "External", false, "Active", "Active" );

         application.performAction( "java:" + InvoiceCreationViewStarter.class.getName() );
         View view = application.getCurrentView();
         view.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         // "ConfirmDate" fills `ProjectList` from the period set just before, so it must come
         // after Start and End.
         application.performViewAction( view, "ConfirmDate" );
         assertEquals( 1, view.getDocument().collectionValue( "ProjectList" ).size() );
         // the user opens the project in the list (the host knows the entry opened last)
         CurrentlyOpenedEntry opened = new CurrentlyOpenedEntry();
         // The entry is registered with the application, so view actions can read which document
         // is opened.
         application.addComponent( opened );
         // Pointing the entry at the project plays the part of the user opening it in the list.
         opened.getCurrentlyOpenedValue().setValue( project.createDocumentLink() );
         application.performViewAction( view, "ConfirmProject_ProjectList" );
         // a row for each job, each its own
         ValueList rows = view.getDocument().collectionValue( "JobList" );
         // There is one row per job (J1 and J2), and the two rows must differ, so no job's
         // position is listed twice.
         assertEquals( 2, rows.size() );
         assertFalse( rows.get( 0 ).equals( rows.get( 1 ) ) );
         // (5 + 3) hours × 100 = 800.
         assertEquals( 800.0, view.getDocument().doubleValue( "Sum" ), 1e-9 );
         application.performViewAction( view, "CreateInvoice" );

         Query query = Query.create( false, "InvoiceHeader" );
         // Only invoices whose status is "Billed" are counted, so the create action must have
         // billed the invoice, not just stored it.
         query.add( Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ) );
         CollectionDocument invoices = application.performQuery( query );
         assertEquals( 1, invoices.getDocumentCount() );
         assertEquals( project.createDocumentLink(), invoices.getDocument( 0 ).documentLinkValue( "Project" ) );
         assertEquals( 800.0, invoices.getDocument( 0 ).doubleValue( "InvoiceAmount" ), 1e-9 );
         // After creating, the view's `InvoiceList` shows the new invoice.
         assertEquals( 1, view.getDocument().collectionValue( "InvoiceList" ).size() );
      } );
   }

   /**
    * The invoices of two projects (neither given a project currency: the installation's currency is
    * theirs), created in the view, are printed from its invoice list with the installation's invoice
    * template: each file (named by the number the invoice gets) holds only the filled invoice, from its
    * customer on: project, position with its job's description and amounts, the project's payment terms.
    */
   @Test
   void theInvoicesOfTwoProjectsArePrintedWithTheirValues() throws Exception {
      TestServer.runAs( 7102, "ann", application -> {
         // The time tracking consolidator is switched off inside the application's current
         // transaction before any data is stored.
         de.norvovex.consolidator.TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
         Document employee = stored( application, "Employee", "ann" );
         application.performAction( "java:" + InvoiceCreationViewStarter.class.getName() );
         View view = application.getCurrentView();
         view.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         // One entry serves all opens, both for projects in the loop and for invoices later.
         CurrentlyOpenedEntry opened = new CurrentlyOpenedEntry();
         application.addComponent( opened );
         for( int p = 1; p <= 2; p++ ) {
            // Project p is given description "Bridge p", payment terms "net 10p days" and customer
            // "Acme p", which the print checks below look for.
            Document project = stored( application, "Project", "P" + p, "External", true, "Active", "Active",
               "Description", "Bridge " + p, "PaymentTerms", "net " + ( 10 * p ) + " days", "Customer", stored( application, "Customer", "C" + p, "Customer1", "Acme " + p ),
               "ProjectBeginDatePlanning", new DateTime( "1.1.2026", true ), "ProjectEndDatePlanning", new DateTime( "31.12.2026", true ) );
            Document job = stored( application, "Job", "J" + p, "Project", project, "TopProject", project, "Employee", employee,
               "ExternalPrice", 100.0, "Description", "Piers " + p );
            // Project p books 2 + p assessable hours: 3 hours (300) for P1 and 4 hours (400) for
            // P2.
            stored( application, "TimeBit", "B" + p, "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 2.0 + p,
               "AssessableTime", 2.0 + p, "Billed", false );
            // The project list is confirmed again in each round, after that round's project is
            // stored, so the new project is in the list when it is opened.
            application.performViewAction( view, "ConfirmDate" );
            opened.getCurrentlyOpenedValue().setValue( project.createDocumentLink() );
            application.performViewAction( view, "ConfirmProject_ProjectList" );
            application.performViewAction( view, "CreateInvoice" );
         }
         CollectionDocument invoices = application.performQuery( Query.create( false, "InvoiceHeader" ) );
         assertEquals( 2, invoices.getDocumentCount() );
         // The two invoices got different numbers, which keeps their print files apart.
         assertFalse( invoices.getDocument( 0 ).stringValue( "Invoice" ).equals( invoices.getDocument( 1 ).stringValue( "Invoice" ) ) );
         for( Document invoice : invoices ) {
            String project = invoice.documentLinkValue( "Project" ).getKey().stringValue();
            // Here the entry points at an invoice, which "PrintInvoice" then prints.
            opened.getCurrentlyOpenedValue().setValue( invoice.createDocumentLink() );
            application.performViewAction( view, "PrintInvoice" );
            // The project key tells which round made the invoice, so the expected values can be
            // rebuilt from p.
            int p = project.equals( "P1" ) ? 1 : 2;
            // The file is read from the "invoices" folder as Invoice_<number>.rtf, decoded as
            // ISO-8859-1.
            String printed = new String( java.nio.file.Files.readAllBytes( java.nio.file.Paths.get( application.fullname( "invoices" ), "Invoice_" + invoice.stringValue( "Invoice" ) + ".rtf" ) ),
               java.nio.charset.StandardCharsets.ISO_8859_1 );
            // The print begins with the customer name, so nothing of the template comes before it.
            assertTrue( printed.startsWith( "Acme " + p + "\n" ), printed );
            assertTrue( printed.contains( "project " + project + " Bridge " + p ), printed );
            // For P1 the position line reads tab, "Piers 1", tab, "3.00", tab, "100.00", tab,
            // "300.00", newline: hours, price and amount.
            assertTrue( printed.contains( "\tPiers " + p + "\t" + ( 2 + p ) + ".00\t100.00\t" + ( 2 + p ) + "00.00\n" ), printed );
            // For P1 the sums line reads "net 300.00, VAT 0 % 0.00, total 300.00 EUR"; no tax is
            // added, so the total equals the net amount.
            assertTrue( printed.contains( "net " + ( 2 + p ) + "00.00, VAT 0 % 0.00, total " + ( 2 + p ) + "00.00 EUR" ), printed );
            // the project's payment terms, set after the address's default terms
            assertTrue( printed.contains( "payment net " + ( 10 * p ) + " days within" ), printed );
         }
      } );
   }

}
