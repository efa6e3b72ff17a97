package de.norvovex.modules.invoiceCreation2;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
      TestServer.runAs( 7101, "ann", application -> {
         Document employee = stored( application, "Employee", "ann" );
         Document project = stored( application, "Project", "P1", "External", true, "Active", "Active",
            "Customer", stored( application, "Customer", "C" ), "Currency", new DocumentLink( "Default", "Currency", new Value( "EUR" ) ),
            "ProjectBeginDatePlanning", new DateTime( "1.1.2026", true ), "ProjectEndDatePlanning", new DateTime( "31.12.2026", true ) );
         Document job = stored( application, "Job", "J1", "Project", project, "TopProject", project, "Employee", employee,
            "ExternalPrice", 100.0 );
         stored( application, "TimeBit", "B1", "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 5.0,
            "AssessableTime", 5.0, "Billed", false );
         Document job2 = stored( application, "Job", "J2", "Project", project, "TopProject", project, "Employee", employee,
            "ExternalPrice", 100.0 );
         stored( application, "TimeBit", "B2", "Job", job2, "Date", new DateTime( "3.3.2026", true ), "Time", 3.0,
            "AssessableTime", 3.0, "Billed", false );
         stored( application, "Project", "P2", "External", false, "Active", "Active" );

         application.performAction( "java:" + InvoiceCreationViewStarter.class.getName() );
         View view = application.getCurrentView();
         view.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         application.performViewAction( view, "ConfirmDate" );
         assertEquals( 1, view.getDocument().collectionValue( "ProjectList" ).size() );
         // the user opens the project in the list (the host knows the entry opened last)
         CurrentlyOpenedEntry opened = new CurrentlyOpenedEntry();
         application.addComponent( opened );
         opened.getCurrentlyOpenedValue().setValue( project.createDocumentLink() );
         application.performViewAction( view, "ConfirmProject_ProjectList" );
         // a row for each job, each its own
         ValueList rows = view.getDocument().collectionValue( "JobList" );
         assertEquals( 2, rows.size() );
         assertFalse( rows.get( 0 ).equals( rows.get( 1 ) ) );
         assertEquals( 800.0, view.getDocument().doubleValue( "Sum" ), 1e-9 );
         application.performViewAction( view, "CreateInvoice" );

         Query query = Query.create( false, "InvoiceHeader" );
         query.add( Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ) );
         CollectionDocument invoices = application.performQuery( query );
         assertEquals( 1, invoices.getDocumentCount() );
         assertEquals( project.createDocumentLink(), invoices.getDocument( 0 ).documentLinkValue( "Project" ) );
         assertEquals( 800.0, invoices.getDocument( 0 ).doubleValue( "InvoiceAmount" ), 1e-9 );
         assertEquals( 1, view.getDocument().collectionValue( "InvoiceList" ).size() );
      } );
   }

}
