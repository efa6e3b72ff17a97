/*
 * Checks that the invoice time sheet writes TimeSheet.rtf with each billed job line and its hours,
 * the time bits tracked on those jobs inside the invoice period, and a total. The first test
 * builds a bare application on two fresh in-memory H2 databases, stores employees, a project,
 * jobs, time bits and an invoice with two lines, and runs InvoiceQMC_TimeSheet. The second test
 * starts a full server through ProjectileRunner, signs in a user, bills one job on two lines and
 * runs Invoice_TimeSheet. Both tests read the RTF back as ISO-8859-1 and search it for table cell
 * sequences. The job and timeBit helpers wrap the shared store call with the fields each needs.
 */
package de.norvovex.charts.invoice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.norvovex.charts.ChartTestServer.store;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.InvoiceQMC_TimeSheet;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RTF time sheets of an invoice list the hours of its job lines and the time bits tracked on
 * the jobs in the invoice period.
 */
class InvoiceTimeSheetsTest {

   /**
    * JUnit creates this directory once for the class; the first test stores its path as the System
    * InvoicePath, and that is where it looks for TimeSheet.rtf afterwards.
    */
   @TempDir
   static File invoices;

   /** The user's application in the web GUI, which shows the time sheet for download. */
   static class UserApplication extends WebBasedApplication {
      UserApplication() {
         super( "0" );
      }
      /**
       * The component classes this application registers; the test later fetches its Projectile
       * component through getComponentOfType.
       */
      protected Collection<Class<? extends Component>> getRegisteredClasses() {
         return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
      }
      /**
       * Returns null: this application has no parent application.
       */
      protected Application getParent() {
         return null;
      }
   }

   @Test
   void timeSheetsListTheJobLinesAndTheirTrackedTimes() throws Exception {
      Application application = new UserApplication();
      // The System.nanoTime suffix gives each run its own in-memory database name, so rows from an
      // earlier run in the same JVM are not seen.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:timesheets" + System.nanoTime() ) );
      // The clients datastore gets its own H2 connection and is added both as a datastore and as a
      // component.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:tsclients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      store( application, "System", "System", new Value( "System" ), "InvoicePath", new Value( invoices.getAbsolutePath() ) );

      Document anna = store( application, "Employee", "Employee", new Value( "E1" ) );
      Document ben = store( application, "Employee", "Employee", new Value( "E2" ) );
      Document project = store( application, "Project", "Project", new Value( "P1" ) );
      Document design = job( application, "J1", "Design", anna, project );
      Document build = job( application, "J2", "Build", ben, project );
      // Design gets 3.5 + 4.0 = 7.5 hours, matching line L1, and Build gets 6.0, matching L2, so
      // the expected total is 7.5 + 6.0 = 13.5.
      timeBit( application, design, anna, 12, 3.5 );
      timeBit( application, design, anna, 13, 4.0 );
      timeBit( application, build, ben, 14, 6.0 );
      // tracked after the invoice period: left out
      timeBit( application, build, ben, 28, 9.0 );
      // The invoice's lines are kept as a list of document links, not of documents.
      ValueList lines = new ValueList();
      lines.add( store( application, "InvoiceLine", "InvoiceLine", new Value( "L1" ), "Source", new Value( design.createDocumentLink() ),
         "Hours", new Value( 7.5 ) ).createDocumentLink() );
      lines.add( store( application, "InvoiceLine", "InvoiceLine", new Value( "L2" ), "Source", new Value( build.createDocumentLink() ),
         "Hours", new Value( 6.0 ) ).createDocumentLink() );
      // The period runs from 1 to 20 March 2024, so the Build time bit on the 28th falls after
      // DateEnd.
      Document invoice = store( application, "InvoiceHeader", "InvoiceHeader", new Value( "I1" ),
         "Project", new Value( project.createDocumentLink() ), "InvoiceLines", new Value( lines ),
         "DateBegin", new Value( new DateTime( 2024, Calendar.MARCH, 1 ) ), "DateEnd", new Value( new DateTime( 2024, Calendar.MARCH, 20 ) ) );

      Projectile projectile = application.getComponentOfType( Projectile.class );
      new InvoiceQMC_TimeSheet( application, projectile ).timeSheet( invoice );
      String rtf = new String( Files.readAllBytes( new File( invoices, "TimeSheet.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
      // Each expected string is an RTF table row: the label cell closed by \cell, then a new plain
      // in-table paragraph in font f2 at size fs16 that holds the number. In Java source, \\ is a
      // single backslash.
      assertTrue( rtf.contains( "J1 Design\\cell\\pard\\plain\\intbl\\f2\\fs16 7.5\\cell" ), rtf );
      assertTrue( rtf.contains( "J2 Build\\cell\\pard\\plain\\intbl\\f2\\fs16 6.0\\cell" ), rtf );
      // Dates appear in the sheet in the form "Mar 12, 2024".
      assertTrue( rtf.contains( "Mar 12, 2024\\cell\\pard\\plain\\intbl\\f2\\fs16 3.5\\cell" ), rtf );
      assertTrue( rtf.contains( "Mar 14, 2024\\cell\\pard\\plain\\intbl\\f2\\fs16 6.0\\cell" ), rtf );
      assertTrue( rtf.contains( "Total\\cell\\pard\\plain\\intbl\\f2\\fs16 13.5\\cell" ), rtf );
      assertFalse( rtf.contains( "Mar 28, 2024" ), rtf );
   }

   /** Two lines of an invoice that bill the same job: its time bits are listed and summed once. */
   @Test
   void aJobOnTwoLinesIsListedOnce() throws Exception {
      // The runner works in a fresh temporary directory. stopServer sits in the finally block, so
      // the server stops even when an assertion fails.
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         // The user is registered with the server's access manager before the UserApplication is
         // built for it.
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7907, "0", "sheetg2" );
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application application = new com.cyteto.v20.application.UserApplication( user );
         Document anna = store( application, "Employee", "Employee", new Value( "E1" ) );
         Document project = store( application, "Project", "Project", new Value( "P1" ) );
         Document design = job( application, "J1", "Design", anna, project );
         // The invoice is first stored without lines, so the time bit can link to it through its
         // InvoiceHeader field before the lines are added.
         Document invoice = store( application, "InvoiceHeader", "InvoiceHeader", new Value( "I1" ),
            "Project", new Value( project.createDocumentLink() ) );
         store( application, "TimeBit", "Job", new Value( design.createDocumentLink() ), "Date", new Value( new DateTime( 2024, Calendar.MARCH, 12 ) ),
            "Time", new Value( 3.5 ), "AssessableTime", new Value( 3.5 ), "InvoiceHeader", new Value( invoice.createDocumentLink() ) );
         for( String key : new String[] { "L1", "L2" } ) {
            invoice.collectionValue( "InvoiceLines" ).add( new Value( store( application, "InvoiceLine", "InvoiceLine", new Value( key ),
               "Source", new Value( design.createDocumentLink() ), "Hours", new Value( 3.5 ) ).createDocumentLink() ) );
         }
         // save stores the two lines appended to InvoiceLines before the chart reads the invoice.
         invoice.save();

         Projectile projectile = application.getComponentOfType( Projectile.class );
         new de.norvovex.charts.Invoice_TimeSheet( application ).timeSheet( invoice, projectile, application, true );
         String rtf = new String( Files.readAllBytes( new File( projectile.getInvoicePath(), "TimeSheet.rtf" ).toPath() ),
            StandardCharsets.ISO_8859_1 );
         // the time bit once on the details sheet, with its 3.5 hours: no 7.0 there or in its total
         assertTrue( rtf.contains( "Mar 12, 2024\\cell\\pard\\plain\\intbl\\f2\\fs16 3.5\\cell" ), rtf );
         assertFalse( rtf.contains( "7.0" ), rtf );
      } finally {
         runner.stopServer();
      }
   }

   /**
    * Stores a Job under the given key, with its description and links to the employee and the
    * project, and returns the stored document.
    */
   private static Document job( Application application, String key, String description, Document employee, Document project )
         throws Exception {
      return store( application, "Job", "Job", new Value( key ), "Description", new Value( description ),
         "Employee", new Value( employee.createDocumentLink() ), "Project", new Value( project.createDocumentLink() ) );
   }

   private static void timeBit( Application application, Document job, Document employee, int day, double hours ) throws Exception {
      store( application, "TimeBit", "Job", new Value( job.createDocumentLink() ), "Employee", new Value( employee.createDocumentLink() ),
         "Date", new Value( new DateTime( 2024, Calendar.MARCH, day ) ), "Time", new Value( hours ) );
   }

}
