/*
 * Tests the SAP export module. One test restarts a bare server so that it installs the module from
 * stored Module configuration documents and reads their accounts CSV files. One drives the project
 * debtor condition on a full installation. Two run the times export through its starter view and
 * check the CSV report and the ExportedPeriodEnd marks. The last reads an accounts stream
 * directly. Tests that start the Server singleton shut it down and call setNull in finally, so a
 * later test can start its own server.
 */
package de.norvovex.modules.sapExport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SapExportModuleTest {

   /**
    * The host installs the module from its stored Module settings at start; the module then reads
    * the accounts file its settings name, and reports a missing path.
    */
   @Test
   void installedByNameReadsTheAccountsFileOfItsSettings() throws Exception {
      File dir = Files.createTempDirectory( "sapexport" ).toFile();
      File accounts = new File( dir, "accounts.csv" );
      // Each row starts with the debtor and then the country, followed by the account fields. The
      // asserts below show that ACCOUNT_TuM_0 reads the first account field (4000 for 1000/DE) and
      // ACCOUNT_Abstimmkonto reads the last one (1500 for 2000/AT).
      Files.write( accounts.toPath(), ( "1000,DE,4000,4010,4020,4030,4040,4070,4080,4090,4100,4110,4050,4060,1400\n"
         + "2000,AT,5000,5010,5020,5030,5040,5070,5080,5090,5100,5110,5050,5060,1500\n" ).getBytes( StandardCharsets.UTF_8 ) );
      // The application path must point at the temp directory before the server starts.
      ApplicationPath.setApplicationPath( dir.getAbsolutePath() );
      // The server starts with the component list named by CurrencyManagerTest$NoComponents.
      // Because system properties last for the whole JVM, the finally block clears this property
      // again.
      System.setProperty( Server.COMPONENTS_PROPERTY, "de.norvovex.money.CurrencyManagerTest$NoComponents" );
      try {
         // The first start exists only to write the Module documents. Shutting down, calling
         // setNull and starting again makes the second server install both modules from those
         // stored settings, which is what the test checks.
         assertTrue( Server.startServer() );
         store( "SapExport", accounts.getAbsolutePath() );
         // A null path leaves the Path field unset, so this module's getAccounts is expected to
         // stay null.
         store( "SapExportNoPath", null );
         Server.shutdown( false );
         Server.setNull();
         assertTrue( Server.startServer() );

         // The module is looked up by MODULE_NAME. That constant must equal the "SapExport" name
         // stored above for these accounts to come from the temp file.
         SapExportModule module = (SapExportModule) Server.getServer().getModule( SapExportModule.MODULE_NAME );
         // getAccount takes the country first and the debtor second, the reverse of the column
         // order in the file.
         assertEquals( "4000", module.getAccounts().getAccount( "DE", "1000", AccountsColumn.ACCOUNT_TuM_0 ).stringValue() );
         assertEquals( "1500", module.getAccounts().getAccount( "AT", "2000", AccountsColumn.ACCOUNT_Abstimmkonto ).stringValue() );
         assertNull( ( (SapExportModule) Server.getServer().getModule( "SapExportNoPath" ) ).getAccounts() );
      } finally {
         Server.shutdown( false );
         Server.setNull();
         System.clearProperty( Server.COMPONENTS_PROPERTY );
      }
   }

   /**
    * The debtor condition of a project on the shipped installation: a customer without a debtor
    * number is exported to SAP to get one, as a record of its category waiting for it; asked again
    * while that export is pending, it is not exported twice.
    */
   @Test
   void aProjectsCustomerWithoutDebtorIsExportedOnce() throws Exception {
      // The runner starts a full installation in a temp directory. stopServer in finally shuts it
      // down even when an assert fails.
      de.norvovex.builder.ProjectileRunner runner = new de.norvovex.builder.ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         com.cyteto.v20.application.UserApplication application = new com.cyteto.v20.application.UserApplication(
            new com.cyteto.v20.access.User( 7310, Server.getServer().getClientId(), "admin" ) );
         Document customer = application.create( "Customer" );
         customer.setValue( "Customer", new Value( "C1" ) );
         customer.setValue( "Customer1", new Value( "Fairs" ) );
         customer.setValue( "Category", new Value( "Customer" ) );
         customer.setValue( "ContactNumber", new Value( "4711" ) );
         // Debtor is a typed string value with no content. A customer without a debtor number is
         // what makes the condition export it.
         customer.setValue( "Debtor", new Value( Value.TYPE_STRING ) );
         customer.save();
         Document project = application.create( "Project" );
         project.setValue( "Project", new Value( "P1" ) );
         project.setValue( "Customer", new Value( customer.createDocumentLink() ) );
         project.save();
         de.norvovex.conditions.ProjectCustomerDebtorSet condition =
            application.getComponentOfType( de.norvovex.conditions.ProjectCustomerDebtorSet.class );

         // The same evaluation runs twice, and order matters. The first run must report the
         // customer as exported. The second must see that export as pending, and both runs return
         // False.
         for( String answer : new String[] { "exported", "pending" } ) {
            com.cyteto.v20.condition.EvaluationResult result = condition.evaluate(
               new com.cyteto.v20.condition.base.SimpleContext( application, project, null ), com.cyteto.v20.condition.ShowMessage.If.NotTrue );
            assertEquals( com.cyteto.v20.condition.constants.ConditionResult.Type.False, result.getResult() );
            String description = String.valueOf( result.getDescription() );
            assertTrue( description.contains( answer ), description );
         }
         // Exactly one Customer in the "SapExport" store proves that the second evaluation did not
         // export the customer again.
         com.cyteto.v20.document.CollectionDocument exported = application.perform( com.cyteto.v20.datastore.Query.create( false, "Customer" ), "SapExport" );
         assertEquals( 1, exported.getDocumentCount() );
         assertEquals( "Fairs", exported.getDocument( 0 ).stringValue( "Customer1" ) );
         assertEquals( "I", exported.getDocument( 0 ).stringValue( "IM3" ) );
         // the shipped accounts file of its settings (none yet) is read
         assertNotNull( ( (SapExportModule) Server.getServer().getModule( SapExportModule.MODULE_NAME ) ).getAccounts() );
      } finally {
         runner.stopServer();
      }
   }

   /**
    * The SAP times export of two employees whose period is confirmed (LastConfirmedPeriodEnd of the
    * installation's Employee) sums their bookings per inner order and occupation into its report
    * and marks the period exported.
    */
   @Test
   void theTimesOfTwoEmployeesWithConfirmedPeriodsAreExported() throws Exception {
      // runAs supplies an application for user 7311 named "ann".
      de.norvovex.TestServer.runAs( 7311, "ann", application -> {
         Document occupation = de.norvovex.TestServer.stored( application, "Occupation", "CC1-DEV" );
         Document project = de.norvovex.TestServer.stored( application, "Project", "SP1", "InnerOrderId", "IO-7" );
         com.cyteto.v20.util.DateTime end = new com.cyteto.v20.util.DateTime( "31.3.2026", true );
         com.cyteto.v20.document.ValueList employees = new com.cyteto.v20.document.ValueList();
         for( String name : new String[] { "bob", "carl" } ) {
            // Both employees have confirmed up to the export's end, so the export includes both of
            // them.
            Document employee = de.norvovex.TestServer.stored( application, "Employee", name, "LastConfirmedPeriodEnd", end );
            Document job = de.norvovex.TestServer.stored( application, "Job", "J" + name, "Project", project, "Employee", employee,
               "Occupation", occupation );
            // Each employee books 4 hours on the same project and occupation. Their sum, 4 + 4 =
            // 8, is the figure the report must contain.
            de.norvovex.TestServer.stored( application, "TimeBit", "B" + name, "Job", job, "Date",
               new com.cyteto.v20.util.DateTime( "10.3.2026", true ), "Time", 4.0 );
            employees.add( new Value( employee.createDocumentLink() ) );
         }
         // The starter action makes its parameter view the current view. The view's fields are
         // then filled, and "Perform" runs the export.
         application.performAction( "java:" + de.norvovex.modules.export.util.TimesExportStarter.class.getName() );
         com.cyteto.v20.gui.View view = application.getCurrentView();
         view.getDocument().setValue( "Start", new Value( new com.cyteto.v20.util.DateTime( "1.3.2026", true ) ) );
         view.getDocument().setValue( "End", new Value( end ) );
         view.getDocument().setValue( "Employees", new Value( employees ) );
         view.getDocument().setValue( "Display", new Value( "CSV" ) );
         application.performViewAction( view, "Perform" );
         assertTrue( view.getMessages().isEmpty(), String.valueOf( view.getMessages() ) );
         // The report is expected as the only .csv file in the charts folder under the application
         // path.
         File[] reports = new File( ApplicationPath.getApplicationPath(), "charts" ).listFiles( ( dir, file ) -> file.endsWith( ".csv" ) );
         assertEquals( 1, reports.length );
         String report = new String( Files.readAllBytes( reports[0].toPath() ), StandardCharsets.UTF_8 );
         // The occupation key "CC1-DEV" must show up in the report as "CC1" and "DEV", next to the
         // inner order IO-7 and the summed 8 hours.
         assertTrue( report.contains( "IO-7" ) && report.contains( "CC1" ) && report.contains( "DEV" ) && report.contains( "8" ), report );
         // After the export, the first employee's ExportedPeriodEnd must equal the export's end.
         assertEquals( end, application.load( employees.get( 0 ).documentLinkValue() ).dateTimeValue( "ExportedPeriodEnd" ) );
      } );
   }

   /** An employee whose period is not confirmed is skipped by the times export, and its period is not marked exported. */
   @Test
   void anEmployeeSkippedByTheTimesExportKeepsItsExportedPeriodEnd() throws Exception {
      de.norvovex.TestServer.runAs( 7312, "ann", application -> {
         Document occupation = de.norvovex.TestServer.stored( application, "Occupation", "CC1-DEV" );
         Document project = de.norvovex.TestServer.stored( application, "Project", "SP1", "InnerOrderId", "IO-7" );
         com.cyteto.v20.util.DateTime end = new com.cyteto.v20.util.DateTime( "31.3.2026", true );
         com.cyteto.v20.document.ValueList employees = new com.cyteto.v20.document.ValueList();
         // bob confirmed the period, carl only up to its middle
         for( String name : new String[] { "bob", "carl" } ) {
            // bob confirmed up to the end on 31.3. carl confirmed only up to 15.3, which is before
            // the end, so the export skips carl.
            Document employee = de.norvovex.TestServer.stored( application, "Employee", name, "LastConfirmedPeriodEnd",
               name.equals( "bob" ) ? end : new com.cyteto.v20.util.DateTime( "15.3.2026", true ) );
            Document job = de.norvovex.TestServer.stored( application, "Job", "J" + name, "Project", project, "Employee", employee,
               "Occupation", occupation );
            de.norvovex.TestServer.stored( application, "TimeBit", "B" + name, "Job", job, "Date",
               new com.cyteto.v20.util.DateTime( "10.3.2026", true ), "Time", 4.0 );
            employees.add( new Value( employee.createDocumentLink() ) );
         }
         application.performAction( "java:" + de.norvovex.modules.export.util.TimesExportStarter.class.getName() );
         com.cyteto.v20.gui.View view = application.getCurrentView();
         view.getDocument().setValue( "Start", new Value( new com.cyteto.v20.util.DateTime( "1.3.2026", true ) ) );
         view.getDocument().setValue( "End", new Value( end ) );
         view.getDocument().setValue( "Employees", new Value( employees ) );
         view.getDocument().setValue( "Display", new Value( "CSV" ) );
         application.performViewAction( view, "Perform" );
         assertEquals( end, application.load( employees.get( 0 ).documentLinkValue() ).dateTimeValue( "ExportedPeriodEnd" ) );
         // The skipped employee's ExportedPeriodEnd must stay null rather than be set to the end.
         assertNull( application.load( employees.get( 1 ).documentLinkValue() ).dateTimeValue( "ExportedPeriodEnd" ) );
      } );
   }

   /**
    * Writes a Module document to the running server's ConfigDatastore. It names the module class
    * and DocumentBasedSapExportConfig as its config, and sets Path only when one is given. It
    * needs a started server, because it reads Server.getServer().
    */
   private static void store( String name, String path ) throws Exception {
      Server server = Server.getServer();
      Document module = server.createDocument( ConfigDatastore.getInstance( server ), "Module" );
      module.setValue( "Module", new Value( name ) );
      module.setValue( "Class", new Value( SapExportModule.class.getName() ) );
      module.setValue( "ConfigClass", new Value( DocumentBasedSapExportConfig.class.getName() ) );
      if( path != null ) {
         module.setValue( "Path", new Value( path ) );
      }
      module.save();
   }

   /** A debtor and country pair that the accounts file does not list has no account. */
   @Test
   void anUnlistedDebtorHasNoAccount() throws Exception {
      // The accounts are read straight from a one-row stream, with no server.
      Accounts accounts = Accounts.readFromStream( new java.io.ByteArrayInputStream(
         "1000,DE,4000,4010,4020,4030,4040,4070,4080,4090,4100,4110,4050,4060,1400\n".getBytes( StandardCharsets.UTF_8 ) ) );
      assertEquals( "1400", accounts.getAccount( "DE", "1000", AccountsColumn.ACCOUNT_Abstimmkonto ).stringValue() );
      // The same debtor under a country the file does not list gives null, not an exception.
      assertNull( accounts.getAccount( "AT", "1000", AccountsColumn.ACCOUNT_Abstimmkonto ) );
   }

}
