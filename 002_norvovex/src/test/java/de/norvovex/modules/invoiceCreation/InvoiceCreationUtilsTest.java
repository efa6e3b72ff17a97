/*
 * Checks invoice creation from a project's unbilled costs. The first test starts a bare server on
 * a fresh temporary directory and stores documents through the `store` and `link` helpers. It runs
 * `InvoiceCreationUtils.includeAllCosts` twice on one invoice, then runs `createInvoices` for a
 * period. The second test goes through a full installation started by `ProjectileRunner`. A
 * signed-in user starts the creation dialog, confirms it, and the test checks the stored invoice
 * and its line. Both tests shut their server down in `finally`, so a failed assertion still frees
 * it for the next test.
 */
package de.norvovex.modules.invoiceCreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.InvoiceHeader;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An invoice takes up the unbilled costs of its project: the assessable time of its jobs at their
 * external price and the travels to be billed.
 */
class InvoiceCreationUtilsTest {

   /**
    * Creates a document of the given type, puts the key under the field named like the type, then
    * applies the trailing fields and saves it.
    */
   private static Document store( Server server, String type, String key, Object... fields ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      // Fields come in name/value pairs, so an odd count runs past the end of the array, and a
      // name that is not a String fails its cast.
      for( int i = 0; i < fields.length; i += 2 ) {
         // A `Value` is set as given; any other value is cast to String and wrapped, so a number
         // or date must be passed already wrapped in a `Value`.
         document.setValue( (String) fields[i], fields[i + 1] instanceof Value ? (Value) fields[i + 1]
            : new Value( (String) fields[i + 1] ) );
      }
      document.save();
      return document;
   }

   /**
    * Wraps a link to the document, the form in which one document refers to another here.
    */
   private static Value link( Document document ) {
      return new Value( document.createDocumentLink() );
   }

   @Test
   void theUnbilledTimeOfTheJobsAndTheTravelsToBeBilledBecomeInvoiceLines() throws Exception {
      // A new temporary application path gives every run empty storage, so no document is left
      // over from an earlier run.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "invoiceCreation" ).toFile().getAbsolutePath() );
      assertTrue( Server.startServer() );
      try {
         Server server = Server.getServer();
         Document customer = store( server, "Customer", "C", "Name", "Fairs" );
         Document project = store( server, "Project", "P", "Name", "Portal", "Customer", link( customer ) );
         Document employee = store( server, "Employee", "E", "Name", "Hill" );
         // Both jobs belong to the project at the same external price of 100; only this one gets
         // time below, so `idle` must produce no line.
         Document job = store( server, "Job", "J", "Name", "Design", "Project", link( project ), "Employee", link( employee ),
            "ExternalPrice", new Value( 100.0 ) );
         Document idle = store( server, "Job", "K", "Name", "Review", "Project", link( project ), "Employee", link( employee ),
            "ExternalPrice", new Value( 100.0 ) );
         // The jobs are also listed in the project's `Jobs` collection, and the project is saved
         // again so the stored project holds them.
         project.collectionValue( "Jobs" ).add( link( job ) );
         project.collectionValue( "Jobs" ).add( link( idle ) );
         project.save();
         DateTime day = new DateTime( "2.3.2026", true );
         // Assessable time, not booked time, is what gets billed: B1 counts 2 hours and B2 counts
         // 3 (of 4), so job J is expected to bill 5 hours.
         Document[] bits = {
            store( server, "TimeBit", "B1", "Job", link( job ), "Date", new Value( day ), "Time", new Value( 2.0 ), "AssessableTime", new Value( 2.0 ), "Billed", new Value( false ) ),
            store( server, "TimeBit", "B2", "Job", link( job ), "Date", new Value( day ), "Time", new Value( 4.0 ), "AssessableTime", new Value( 3.0 ), "Billed", new Value( false ) ) };
         // A travel billed at a flat price gives a line of exactly its flat amount, 300.
         Document travel = store( server, "Travel", "T1", "Project", link( project ), "Description", "Fair",
            "TimeBegin", new Value( day ), "TimeEnd", new Value( day ), "BillingType", "flat price", "BillingFlatAmount", new Value( 300.0 ) );
         // the harmless mistake: a travel not to be billed at all is left out
         Document unbilled = store( server, "Travel", "T2", "Project", link( project ), "Description", "Visit",
            "TimeBegin", new Value( day ), "TimeEnd", new Value( day ), "BillingType", "none" );
         // The invoice is stored with only its project link; the lines are added by the call
         // below.
         Document invoice = store( server, "InvoiceHeader", "I1", "Project", link( project ) );

         InvoiceCreationUtils.includeAllCosts( server, invoice );

         Map<String, Document> lines = new HashMap<String, Document>();
         // Lines are keyed by the key of their `Source` document, so the asserts can reach the job
         // line as "J" and the travel line as "T1"; two lines of one source would collapse into a
         // single entry.
         for( Document line : new InvoiceHeader( invoice ).getLines() ) {
            lines.put( line.documentLinkValue( "Source" ).getKey().stringValue(), line );
         }
         // Two lines in total means the idle job K and travel T2 produced none.
         assertEquals( 2, lines.size(), lines.toString() );
         assertEquals( 5.0, lines.get( "J" ).doubleValue( "Hours" ), 1e-9 );
         // 5 assessable hours × 100 external price = 500.
         assertEquals( 500.0, lines.get( "J" ).doubleValue( "AmountExternal" ), 1e-9 );
         assertEquals( 300.0, lines.get( "T1" ).doubleValue( "AmountExternal" ), 1e-9 );
         // Each time bit taken up is reloaded and must link back to this invoice through
         // `InvoiceHeader`.
         for( Document bit : bits ) {
            assertEquals( invoice.createDocumentLink(), server.load( bit.createDocumentLink() ).documentLinkValue( "InvoiceHeader" ) );
         }
         // The billed travel is marked `CashUp`, while the travel with billing type "none" stays
         // unmarked.
         assertTrue( server.load( travel.createDocumentLink() ).booleanValue( "CashUp" ) );
         assertFalse( server.load( unbilled.createDocumentLink() ).booleanValue( "CashUp" ) );

         // taken up once: a second run finds nothing left to bill
         InvoiceCreationUtils.includeAllCosts( server, invoice );
         // The count stays at 2 because the second run finds the time bits and the travel already
         // taken up.
         assertEquals( 2, new InvoiceHeader( invoice ).getLines().getDocumentCount() );

         // the invoices of a period: the one with lines stays (its stored InvoiceLines hold the lines
         // linking back to it), the one of a project with nothing to bill is deleted
         Document other = store( server, "Project", "Q", "Name", "Idle", "Customer", link( customer ) );
         // A new 1-hour bit on job J is the only unbilled cost of project P in the period; project
         // Q has no jobs at all.
         store( server, "TimeBit", "B3", "Job", link( job ), "Date", new Value( day ), "Time", new Value( 1.0 ), "AssessableTime", new Value( 1.0 ), "Billed", new Value( false ) );
         com.cyteto.v20.document.CollectionDocument projects = new com.cyteto.v20.document.CollectionDocument( server );
         // The project is reloaded so the collection holds its stored state, including the saved
         // `Jobs`.
         projects.addDocument( server.load( project.createDocumentLink() ) );
         projects.addDocument( other );
         com.cyteto.v20.document.CollectionDocument invoices =
            InvoiceCreationUtils.createInvoices( server, projects, new DateTime( "1.3.2026", true ), new DateTime( "31.3.2026", true ) );
         // Only one invoice comes back for the two projects; the one for Q, which has nothing to
         // bill, is not among them.
         assertEquals( 1, invoices.getDocumentCount() );
         Document created = server.load( invoices.getDocument( 0 ).createDocumentLink() );
         assertEquals( project.createDocumentLink(), created.documentLinkValue( "Project" ) );
         Document line = new InvoiceHeader( created ).getLines().getDocument( 0 );
         // The created invoice's line links back to it through `Invoice`, and carries only the 1
         // hour of B3.
         assertEquals( created.createDocumentLink(), line.documentLinkValue( "Invoice" ) );
         assertEquals( 1.0, line.doubleValue( "Hours" ), 1e-9 );
      } finally {
         // Shutting down and clearing the static server lets a later test start its own.
         Server.shutdown( false );
         Server.setNull();
      }
   }

   /**
   * The invoice creation a user starts: the dialog's period and project give a stored invoice with
   * the job's unbilled time in its project currency (MultiCurrency2 installed), its sums
   * recalculated, shown in the invoice list.
   */
   @Test
   void theInvoiceCreationOfAUserBillsTheSelectedProjectOfThePeriod() throws Exception {
      // Starts the full installation on a fresh temporary directory instead of a bare server.
      de.norvovex.builder.ProjectileRunner runner = new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         Server server = Server.getServer();
         // A user with id 7305 and login "admin" is registered with the access manager, and the
         // application acts as that user.
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7305, server.getClientId(), "admin" );
         server.getAccessManager().addUser( user );
         com.cyteto.v20.application.UserApplication application = new com.cyteto.v20.application.UserApplication( user );
         // Both currency fields of the project link to the currency document keyed "USD".
         Value usd = new Value( new com.cyteto.v20.document.DocumentLink( "Default", "Currency", new Value( "USD" ) ) );
         Document project = application.create( "Project" );
         project.setValue( "Project", new Value( "P1" ) );
         project.setValue( "Currency", usd );
         project.setValue( "ProjectCurrency", usd );
         project.save();
         Document job = application.create( "Job" );
         job.setValue( "Job", new Value( "J" ) );
         job.setValue( "Project", link( project ) );
         job.setValue( "ExternalPrice", new Value( 100.0 ) );
         job.save();
         Document bit = application.create( "TimeBit" );
         bit.setValue( "TimeBit", new Value( "B1" ) );
         bit.setValue( "Job", link( job ) );
         bit.setValue( "Date", new Value( new DateTime( "2.3.2026", true ) ) );
         bit.setValue( "Time", new Value( 6.0 ) );
         bit.setValue( "AssessableTime", new Value( 5.0 ) );
         bit.setValue( "Billed", new Value( false ) );
         bit.save();

         // An action of the form "java:" plus a class name runs that starter, which opens the
         // creation dialog as the current view.
         application.performAction( "java:" + InvoiceCreationViewStarter.class.getName() );
         com.cyteto.v20.gui.View dialog = application.getCurrentView();
         dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
         dialog.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         dialog.getDocument().collectionValue( "Projects" ).add( link( project ) );
         // Confirming the dialog with the period and the one project creates the invoice and
         // leaves the edit view current.
         application.performViewAction( dialog, "OK" );

         assertTrue( application.getCurrentView() instanceof InvoiceEditView );
         // the edit and print view lists the invoice, not billed yet
         application.performAction( "java:" + InvoiceEditAndPrintViewStarter.class.getName() );
         // The edit-and-print view lists exactly the new invoice.
         assertEquals( 1, application.getCurrentView().getDocument().collectionValue( "InvoiceList" ).size() );
         com.cyteto.v20.document.CollectionDocument invoices =
            application.performQuery( com.cyteto.v20.datastore.Query.create( false, "InvoiceHeader" ) );
         assertEquals( 1, invoices.getDocumentCount() );
         Document invoice = invoices.getDocument( 0 );
         // Only assessable time counts: 5 of the 6 booked hours × 100 = 500, and the total equals
         // that amount.
         assertEquals( 500.0, invoice.doubleValue( "InvoiceAmount" ), 1e-9 );
         assertEquals( 500.0, invoice.doubleValue( "InvoiceTotal" ), 1e-9 );
         Document line = new InvoiceHeader( invoice ).getLines().getDocument( 0 );
         assertEquals( 5.0, line.doubleValue( "Hours" ), 1e-9 );
         assertEquals( 500.0, line.doubleValue( "AmountExternal" ), 1e-9 );
      } finally {
         runner.stopServer();
      }
   }

}
