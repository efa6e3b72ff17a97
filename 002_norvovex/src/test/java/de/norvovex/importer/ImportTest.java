/*
 * Tests the importers end to end, each on applications whose data lives in in-memory H2 databases
 * or on the server started by the test runner. Each test first stores import dialog settings in
 * the Clients datastore; each setting points at a temporary file with the rows. It then runs the
 * named import, either straight through ImporterFactory or by sending action commands to the
 * import dialog and import view, and checks the stored documents. The settings must be stored
 * before ImportDialogConfig or the dialog reads them. The unit test also shares a log4j appender
 * on the importer logger and a running server, and both are torn down in its finally block.
 */
package de.norvovex.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.importer.staff.StaffImporter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportTest {

   /**
    * Creates the document in the given datastore, or in the default one when datastore is null,
    * and sets the field named like the type to the key. The remaining values are read as name and
    * value pairs, and values that are not already a Value are wrapped by Value.create. For
    * example, store(app, null, "Employee", "anna", "PersonalNumber", "1001") saves Employee "anna"
    * with PersonalNumber "1001". An odd count of values fails with an index error on the last
    * name.
    */
   private static Document store( Application application, String datastore, String type, String key, Object... values ) throws Exception {
      Document document = datastore == null ? application.create( type ) : application.create( datastore, type );
      document.setValue( type, new Value( key ) );
      for ( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Value ? (Value) values[i + 1] : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   /** An application whose import dialog settings (datastore Clients) offer the named import of the file. */
   private static Application application( String name, String type, String content ) throws Exception {
      Application application = new Application();
      // The nanoTime suffix gives each application its own named H2 memory databases, because a
      // named in-memory H2 database is shared within the JVM while it stays open.
      String id = "import" + System.nanoTime();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + id ) );
      application.addDatastore( new SQLDatastore( application, "Clients", "jdbc:h2:mem:clients" + id ) );
      offer( application, name, type, content );
      return application;
   }

   /** Stores the import dialog settings (datastore Clients) that offer the named import of the file. */
   private static void offer( Application application, String name, String type, String content ) throws Exception {
      // The file is removed when the JVM exits, and its content is written as UTF-8.
      File file = File.createTempFile( "import", ".csv" );
      file.deleteOnExit();
      try ( Writer out = new OutputStreamWriter( new FileOutputStream( file ), "UTF-8" ) ) {
         out.write( content );
      }
      // The type document is keyed by the import name, which runImport and the dialog look up. Its
      // URL is the file path, and its Type selects the importer class through ImporterFactory.
      Document typeDocument = store( application, "Clients", "ImportDialog_Type", name, "Name", name, "SourceType", "File",
         "URL", file.getPath(), "Type", type, "ProvideImportDataChanges", false );
      // The ImportDialog document keyed Default lists links to the offered type documents.
      ValueList types = new ValueList();
      types.add( new Value( typeDocument.createDocumentLink() ) );
      store( application, "Clients", "ImportDialog", "Default", "ImportDialogTypes", new Value( types ) );
   }

   /**
    * Resolves the named type from the stored settings and lets the factory build the importer, its
    * logger and the file source. The importer's autoImport result is returned, and the tests
    * expect true.
    */
   private static boolean runImport( Application application, String name ) throws Exception {
      ImportDialogConfigType type = new ImportDialogConfig( application ).getType( name );
      Importer importer = ImporterFactory.createImporter( type, application, ImporterFactory.createImportLogger( type, application ) );
      return importer.autoImport( ImporterFactory.createImportSource( type, application ), false );
   }

   private static Document employee( Application application, String personalNumber ) {
      Query query = Query.create( false, "Employee" );
      query.add( Query.exp( "PersonalNumber", "=", new Value( personalNumber ) ) );
      CollectionDocument found = application.performQuery( query );
      // Exactly one match is required, so a duplicate created by the import or a missing employee
      // fails the test here.
      assertEquals( 1, found.getDocumentCount() );
      return found.getDocument( 0 );
   }

   /**
    * JUnit gives each test a fresh directory and deletes it afterwards.
    */
   @TempDir
   File charts;

   @Test
   void theStaffFileChosenInTheImportDialogIsConvertedAndImported() throws Exception {
      // the import view shows the rows as a report, written below the charts directory
      String chartsBefore = System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, charts.getPath() );
      try {
         importStaffThroughTheDialog();
      } finally {
         // The previous value returned by setProperty is restored. An unset property is cleared
         // instead, since System.setProperty rejects a null value.
         if ( chartsBefore == null ) {
            System.clearProperty( ChartResult.CHARTS_ROOT_PROPERTY );
         } else {
            System.setProperty( ChartResult.CHARTS_ROOT_PROPERTY, chartsBefore );
         }
      }
   }

   private void importStaffThroughTheDialog() throws Exception {
      // Row 1001 matches a stored employee and should update it; row 1002 is new. Unit Sales
      // exists, while Nowhere does not.
      Application application = application( "Staff", "StaffImport", "PersonalNumber;Name;FirstName;Email;Unit\n"
         + "1001;Miller;Anna;anna@example.org;Sales\n"
         + "1002;Smith;Ben;ben@example.org;Nowhere\n" );
      Document sales = store( application, null, "Unit", "Sales" );
      // The stored Name Mueller is expected to be overwritten with Miller, and the document key
      // "anna" is expected to survive.
      store( application, null, "Employee", "anna", "PersonalNumber", "1001", "Name", "Mueller" );

      // the user picks the import in the dialog: its file comes from the settings
      new ImportDialog( application );
      // The test expects the dialog constructed above to be the application's first view.
      View dialog = application.getViews().get( 0 );
      dialog.getDocument().setValue( "Import", new Value( "Staff" ) );
      // The type selection is confirmed before OK, which is expected to open the import view as
      // the second view.
      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "ConfirmTypesCollection" ) );
      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "OK" ) );
      ImportView importView = (ImportView) application.getViews().get( 1 );
      // Two data rows are expected, so the header line does not count as data.
      assertEquals( 2, importView.getImporter().getData().size() );
      // The rows are converted first and then imported.
      importView.getActionListener().actionPerformed( new ActionEvent( importView, 0, "DoConvert" ) );
      importView.getActionListener().actionPerformed( new ActionEvent( importView, 0, "DoImport" ) );

      Document anna = employee( application, "1001" );
      assertEquals( "anna", anna.stringValue( "Employee" ) );
      assertEquals( "Miller", anna.stringValue( "Name" ) );
      assertEquals( "Anna", anna.stringValue( "FirstName" ) );
      assertEquals( sales.createDocumentLink(), anna.documentLinkValue( "Unit" ) );
      // the new employee is created; its unknown unit is left out
      Document ben = employee( application, "1002" );
      assertEquals( "ben@example.org", ben.stringValue( "Email" ) );
      assertTrue( ben.getValue( "Unit" ).isNull() );
   }

   @Test
   void theTimeApproversAreLinkedAndUnknownEmployeesAreNotCreated() throws Exception {
      // Both 1001 and 1003 name 1002 as approver. The last row names 4711, which has no employee.
      Application application = application( "Approvers", "StaffTimeApproverImport", "PersonalNumber;ApproverPersonalNumber\n"
         + "1001;1002\n"
         + "1003;1002\n"
         + "1001;4711\n" );
      store( application, null, "Employee", "anna", "PersonalNumber", "1001" );
      Document ben = store( application, null, "Employee", "ben", "PersonalNumber", "1002" );
      store( application, null, "Employee", "carl", "PersonalNumber", "1003" );

      assertTrue( runImport( application, "Approvers" ) );

      // The row naming 4711 must neither replace 1001's link to ben nor create an employee, so the
      // count stays at the three stored.
      assertEquals( ben.createDocumentLink(), employee( application, "1001" ).documentLinkValue( "TimeApprover" ) );
      assertEquals( ben.createDocumentLink(), employee( application, "1003" ).documentLinkValue( "TimeApprover" ) );
      assertEquals( 3, application.performQuery( Query.create( false, "Employee" ) ).getDocumentCount() );
   }

   /** A contact file without a Gender column updates the contact it names and keeps its gender. */
   @Test
   void aPersonUpdateWithoutGenderUpdatesTheContact() throws Exception {
      // The file has no Gender column; KPSerNo 7 identifies the stored contact.
      Application application = application( "Persons", "PersonUpdateImport", "KPSerNo;ContactName\n7;Miller\n" );
      store( application, null, "Contact", "c7", "KPSerNo", "7", "ContactName", "Mueller", "Gender", "Female" );

      assertTrue( runImport( application, "Persons" ) );

      CollectionDocument contacts = application.performQuery( Query.create( false, "Contact" ) );
      // One contact afterwards shows the row updated the stored one instead of inserting a second.
      assertEquals( 1, contacts.getDocumentCount() );
      assertEquals( "Miller", contacts.getDocument( 0 ).stringValue( "ContactName" ) );
      assertEquals( "Female", contacts.getDocument( 0 ).stringValue( "Gender" ) );
   }

   @Test
   void aZeusTimeOfWholeHoursIsBookedOnTheStoredWorkingTime() throws Exception {
      // The row is pipe separated: personnel number 7940, the date in the MM/dd/yyyy form parsed
      // below, and 8 hours.
      Application application = application( "Times", "ZeusTimesImport", "7940|03/02/2026|8\n" );
      Document employee = store( application, null, "Employee", "7940", "PersonalNumber", "7940" );
      // A working time for the same employee and date is stored beforehand.
      Document time = application.create( "WorkingTime" );
      time.setValue( "Employee", new Value( employee.createDocumentLink() ) );
      time.setValue( "Date", new Value( new SimpleDateFormat( "MM/dd/yyyy" ).parse( "03/02/2026" ) ) );
      time.setValue( "Presence", new Value( "Present" ) );
      time.save();

      assertTrue( runImport( application, "Times" ) );

      Query query = Query.create( false, "WorkingTime" );
      query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
      CollectionDocument times = application.performQuery( query );
      // A single working time with Duration 8.0 shows the hours were booked onto the stored record
      // and no new one was created.
      assertEquals( 1, times.getDocumentCount() );
      assertEquals( 8.0, times.getDocument( 0 ).doubleValue( "Duration" ) );
   }

   /**
    * The administrator of the installed server imports units naming their managers by personnel
    * number: two new units (the second below the first) are created; one without a manager is
    * refused by the unit's listener, and the import's log tells why; a row below a refused unit is
    * imported as one whose parent is unknown (a stored unit keeps its stored parent).
    */
   @Test
   void theUnitImportCreatesTheUnitsWithTheirManagersAndLogsAUnitWithoutOne() throws Exception {
      // Collects the level and message of every event logged on the importer logger, so the test
      // can check the refusal messages.
      final List<String> log = Collections.synchronizedList( new ArrayList<String>() );
      AppenderSkeleton appender = new AppenderSkeleton() {
         protected void append( LoggingEvent event ) {
            log.add( event.getLevel() + " " + event.getMessage() );
         }
         public void close() {
         }
         // No layout is needed because append builds its own text from the event.
         public boolean requiresLayout() {
            return false;
         }
      };
      // The appender is attached before the server starts and removed in finally, so events from
      // other tests are not collected.
      Logger.getLogger( "importer" ).addAppender( appender );
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         // The admin user is looked up by login for the running server's client id.
         UserApplication admin = new UserApplication(
            AccessManager.getInstance().findUserByLogin( "admin", Server.getServer().getClientId(), false ) );
         // Three employees are stored, and units Ops and OpsE are managed by dan, with OpsE below
         // Ops.
         Document ann = TestServer.stored( admin, "Employee", "ann56", "PersonalNumber", "5601" );
         Document bob = TestServer.stored( admin, "Employee", "bob56", "PersonalNumber", "5602" );
         Document dan = TestServer.stored( admin, "Employee", "dan60", "PersonalNumber", "6104" );
         ValueList danOnly = new ValueList();
         danOnly.add( new Value( dan.createDocumentLink() ) );
         Document ops = TestServer.stored( admin, "Unit", "Ops", "UnitManagers", new Value( danOnly ) );
         TestServer.stored( admin, "Unit", "OpsE", "UnitManagers", new Value( danOnly ), "ParentUnit", ops );
         // Tracing the rows: Board gets manager 5601, and Sales sits below Board with managers
         // 5601 and 5602. Idle and OpsC have no manager and are refused. OpsD names the refused
         // OpsC, so it is created without a parent. OpsE already exists and keeps its parent Ops.
         // That leaves Ops, OpsE, Board, Sales and OpsD, five units in all.
         offer( admin, "Units", "StaffUnitImport", "Unit;Description;ParentUnit;UnitManagers\n"
            + "Board;The board;;5601\n"
            + "Sales;Sales team;Board;5601,5602\n"
            + "Idle;No manager;Board;\n"
            + "OpsC;;Ops;\n"
            + "OpsD;;OpsC;6104\n"
            + "OpsE;;OpsC;6104\n" );

         // the administrator opens the import dialog and imports the file of its settings
         admin.getComponentOfType( ImportDialog.class );
         // The dialog opened above is expected to be the admin's current view, and after OK the
         // import view is.
         View dialog = admin.getCurrentView();
         dialog.getDocument().setValue( "Import", new Value( "Units" ) );
         dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "OK" ) );
         ImportView importView = (ImportView) admin.getCurrentView();
         importView.getActionListener().actionPerformed( new ActionEvent( importView, 0, "DoConvert" ) );
         importView.getActionListener().actionPerformed( new ActionEvent( importView, 0, "DoImport" ) );

         Document board = unit( admin, "Board" );
         Document sales = unit( admin, "Sales" );
         // The manager lists are compared through their toString, so the order of the links in the
         // file matters.
         assertEquals( "[" + ann.createDocumentLink() + "]", board.collectionValue( "UnitManagers" ).toString() );
         assertEquals( "[" + ann.createDocumentLink() + ", " + bob.createDocumentLink() + "]", sales.collectionValue( "UnitManagers" ).toString() );
         assertEquals( board.createDocumentLink(), sales.documentLinkValue( "ParentUnit" ) );
         assertEquals( 5, admin.performQuery( Query.create( false, "Unit" ) ).getDocumentCount() );
         // The failure message is passed along so that a failing check shows the collected log.
         assertTrue( log.toString().contains( "Units require at least one UnitManager" ), log.toString() );
         assertTrue( unit( admin, "OpsD" ).getValue( "ParentUnit" ).isNull() );
         assertTrue( log.toString().contains( "Parent unit OpsC of OpsD not found" ), log.toString() );
         assertEquals( ops.createDocumentLink(), unit( admin, "OpsE" ).documentLinkValue( "ParentUnit" ) );
      } finally {
         // The server is stopped before the appender is removed, so events logged during shutdown
         // are still collected.
         runner.stopServer();
         Logger.getLogger( "importer" ).removeAppender( appender );
      }
   }

   /**
    * Finds the single unit named by its Unit field and fails unless exactly one matches.
    */
   private static Document unit( Application application, String name ) {
      Query query = Query.create( false, "Unit" );
      query.add( Query.exp( "Unit", "=", new Value( name ) ) );
      CollectionDocument found = application.performQuery( query );
      assertEquals( 1, found.getDocumentCount() );
      return found.getDocument( 0 );
   }

   @Test
   void theFactoryKnowsItsTypesOnly() throws Exception {
      // The application only gives the factory one to work with, so the file holds just a header.
      Application application = application( "Staff", "StaffImport", "PersonalNumber\n" );
      // A null logger is passed, since only the importer class chosen for the type is checked.
      assertTrue( ImporterFactory.createImporter( new ImportDialogConfigType( "StaffImport" ), application, null ) instanceof StaffImporter );
      assertThrows( IllegalArgumentException.class,
         () -> ImporterFactory.createImporter( new ImportDialogConfigType( "NoSuchImport" ), application, null ) );
      // A null type is refused with the same exception as an unknown type name.
      assertThrows( IllegalArgumentException.class, () -> ImporterFactory.createImporter( null, application, null ) );
   }

}
