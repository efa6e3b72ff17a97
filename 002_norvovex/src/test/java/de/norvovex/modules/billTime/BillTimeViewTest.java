/*
 * Starts the server in a temporary application path and stores a customer, a project, an employee
 * and two jobs with one unbilled time bit each. It adds a billed-status confirmation whose single
 * line is sourced from the first job, then runs the BillTimeView's CreateInvoices action for the
 * month. The test expects one invoice on that confirmation carrying the first job's 5 hours, with
 * the first time bit linked to it. The second job's 3 hours must stay without an invoice, and the
 * invoice line must point to the confirmation line.
 */
package de.norvovex.modules.billTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ConfirmationStatus;

import java.awt.event.ActionEvent;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The view lists the billable time of the customer's jobs in the period; creating invoices from it
 * bills each job on the confirmation line found for it.
 */
class BillTimeViewTest {

   /**
    * Creates a document of the type, sets its key under a field named like the type, then sets the
    * field/value pairs. A Value is used as it is and anything else is cast to String. An odd
    * number of fields fails on the missing value.
    */
   private static Document store( Server server, String type, String key, Object... fields ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < fields.length; i += 2 ) {
         document.setValue( (String) fields[i], fields[i + 1] instanceof Value ? (Value) fields[i + 1]
            : new Value( (String) fields[i + 1] ) );
      }
      document.save();
      return document;
   }

   private static Value link( Document document ) {
      return new Value( document.createDocumentLink() );
   }

   @Test
   void theBillableTimeOfTheJobsIsBilledOnTheirConfirmationLines() throws Exception {
      // The application path must be set before startServer, so that the server's data goes to the
      // temporary directory.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "billTime" ).toFile().getAbsolutePath() );
      // startServer reports success as a boolean; the test stops here if it is false.
      assertTrue( Server.startServer() );
      try {
         Server server = Server.getServer();
         Document customer = store( server, "Customer", "C", "Name", "Fairs" );
         Document project = store( server, "Project", "P", "Name", "Portal", "Customer", link( customer ) );
         Document employee = store( server, "Employee", "E", "Name", "Hill" );
         Document job = store( server, "Job", "J", "Name", "Design", "Project", link( project ), "TopProject", link( project ),
            "Employee", link( employee ), "ExternalPrice", new Value( 100.0 ) );
         // the harmless mistake: a job with billable time but no confirmation line is listed, not billed
         Document loose = store( server, "Job", "K", "Name", "Review", "Project", link( project ), "TopProject", link( project ),
            "Employee", link( employee ), "ExternalPrice", new Value( 100.0 ) );
         // Both jobs are added to the project's Jobs collection and the project is saved again, so
         // the view can reach the jobs through the project.
         project.collectionValue( "Jobs" ).add( link( job ) );
         project.collectionValue( "Jobs" ).add( link( loose ) );
         project.save();
         // The day lies within the view's period set further down.
         DateTime day = new DateTime( "2.3.2026", true );
         // Time and AssessableTime are both 5 and Billed is false, so the whole 5 hours are
         // billable.
         Document bit = store( server, "TimeBit", "B1", "Job", link( job ), "Date", new Value( day ), "Time", new Value( 5.0 ),
            "AssessableTime", new Value( 5.0 ), "Billed", new Value( false ) );
         Document looseBit = store( server, "TimeBit", "B2", "Job", link( loose ), "Date", new Value( day ), "Time", new Value( 3.0 ),
            "AssessableTime", new Value( 3.0 ), "Billed", new Value( false ) );
         // The confirmation status is stored as the enum's string form.
         Document confirmation = store( server, "ConfirmationHeader", "O1", "Project", link( project ),
            "ConfirmationStatus", ConfirmationStatus.BILLED.toString() );
         Document group = store( server, "ConfirmationGroupingPosition", "G1", "Confirmation", link( confirmation ),
            "AvailableEffort", new Value( 40.0 ) );
         // The line's Source is job, not loose, so only job has a confirmation line to bill on.
         Document confLine = store( server, "ConfirmationLine", "L1", "Confirmation", link( confirmation ), "Source", link( job ),
            "ConfirmationGroupingPosition", link( group ), "Description", "Design" );

         DateTime start = new DateTime( "1.3.2026", true );
         DateTime end = new DateTime( "31.3.2026", true );
         // The period and the customer are passed with starter constants and empty collections.
         BillTimeView view = new BillTimeView( server, start, end, customer, BillTimeViewStarter.BASED_ON_PROJECT,
            new CollectionDocument( server ), new CollectionDocument( server ), true, BillTimeViewStarter.ASSIGN_DIRECT_ONLY,
            new ValueList( server ), new CollectionDocument( server ), new CollectionDocument( server ), BillTimeViewStarter.ALL,
            1, BillTimeViewStarter.ALL, new CollectionDocument( server ), false );
         // The view is driven through its action command, as a button press would be.
         view.actionPerformed( new ActionEvent( view, 0, "CreateInvoices" ) );

         CollectionDocument invoices = server.performQuery( Query.create( "InvoiceHeader" ) );
         // Two jobs have billable time, but only one invoice exists, because loose has no
         // confirmation line.
         assertEquals( 1, invoices.getDocumentCount() );
         Document invoice = invoices.getDocument( 0 );
         assertEquals( confirmation.createDocumentLink(), invoice.documentLinkValue( "ConfirmationHeader" ) );
         // Only job's 5 hours are billed, not 5 + 3 = 8.
         assertEquals( 5.0, invoice.doubleValue( "CurrentAssTime" ), 1e-9 );
         assertEquals( invoice.createDocumentLink(), server.load( bit.createDocumentLink() ).documentLinkValue( "InvoiceHeader" ) );
         // The loose job's time bit stays without an InvoiceHeader link.
         assertTrue( server.load( looseBit.createDocumentLink() ).getValue( "InvoiceHeader" ).isNull() );
         // The first invoice line is loaded through its link and must point to confLine.
         assertEquals( confLine.createDocumentLink(),
            server.load( invoice.collectionValue( "InvoiceLines" ).get( 0 ).documentLinkValue() ).documentLinkValue( "ConfirmationLine" ) );
      } finally {
         Server.shutdown( false );
         // The server is shut down and the static server cleared, so that a later startServer
         // begins afresh.
         Server.setNull();
      }
   }

}
