/*
 * Each test builds a bare application with no registered components and no parent, rooted in a
 * JUnit temporary directory and holding one H2 "Default" datastore. It stores small documents and
 * builds a dialog view that it hands to DatastoreBackup or DatastoreRestore through
 * ContextParameters. Constructing these objects is the only call the test makes before it checks
 * the zip written to the application's "download" folder and the document counts.
 */
package de.norvovex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backup dialog zips the stored documents of the datastores chosen; the restore dialog gives
 * them back from that file.
 */
class DatastoreBackupRestoreTest {

   /**
    * A fresh directory per test; the application path points there, so the download folder holds
    * only this test's zip and the checks for exactly one zip can hold.
    */
   @TempDir
   File home;

   /**
    * The application path is set before the application is created, and the anonymous subclass
    * registers no component classes and reports no parent.
    */
   private Application application() throws Exception {
      ApplicationPath.setApplicationPath( home.getAbsolutePath() );
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:backup" + System.nanoTime() ) );
      return application;
   }

   /**
    * The key field is named like the type ("Note" holds "N1"), and Text carries the content that
    * is checked after the restore.
    */
   private static void store( Application application, String type, String key, String text ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      document.setValue( "Text", new Value( text ) );
      document.save();
   }

   private static int count( Application application, String type ) {
      return application.perform( Query.create( false, type ) ).getDocumentCount();
   }

   /**
    * The dialog document's type equals the dialog name. Include_Default decides whether the
    * "Default" datastore takes part, and DropData is always true. The view data carries the
    * datastores for a backup or the zip files for a restore, and the view is shown before it is
    * returned.
    */
   private static View dialog( Application application, String name, Object data, boolean include ) {
      Document dialog = new Document( application );
      dialog.setType( name );
      dialog.setValue( "Include_Default", new Value( include ) );
      dialog.setValue( "DropData", new Value( true ) );
      View view = new View( dialog );
      view.setName( name );
      view.setData( data );
      application.show( view );
      return view;
   }

   @Test
   void backupThenRestoreGivesBackTheStoredDocuments() throws Exception {
      Application application = application();
      store( application, "Note", "N1", "first" );
      store( application, "Note", "N2", "second" );
      store( application, "Memo", "M1", "third" );
      Datastore datastore = application.getDatastore( "Default" );

      new DatastoreBackup( new ContextParameters( dialog( application, "DatastoreBackupDialog",
         Arrays.asList( datastore ), true ) ) );
      File[] zips = new File( application.fullname( "download" ) ).listFiles( ( dir, name ) -> name.endsWith( ".zip" ) );
      assertEquals( 1, zips.length );
      try ( ZipFile zip = new ZipFile( zips[0] ) ) {
         // Three entries, matching the three documents stored before the backup.
         assertEquals( 3, zip.size() );
      }

      // the restore drops what the datastore holds now and brings back the backup
      store( application, "Note", "N3", "after the backup" );
      // After the backup, N3 is added and the only Memo is deleted. The restore must drop N3 and
      // bring M1 back, which gives the counts of two Notes and one Memo.
      application.perform( Query.create( false, "Memo" ) ).getDocument( 0 ).delete();
      new DatastoreRestore( new ContextParameters( dialog( application, "DatastoreRestoreDialog",
         Arrays.asList( zips[0] ), true ) ) );
      assertEquals( 2, count( application, "Note" ) );
      assertEquals( 1, count( application, "Memo" ) );
      // Relies on the query returning N2 as the second Note.
      assertEquals( "second", application.perform( Query.create( false, "Note" ) ).getDocument( 1 ).stringValue( "Text" ) );
   }

   @Test
   void aDatastoreNotChosenIsNotZipped() throws Exception {
      Application application = application();
      store( application, "Note", "N1", "first" );
      // With Include_Default false, a zip file is still written but has zero bytes, and the stored
      // Note stays untouched.
      View view = dialog( application, "DatastoreBackupDialog", Arrays.asList( application.getDatastore( "Default" ) ), false );
      new DatastoreBackup( new ContextParameters( view ) );
      File[] zips = new File( application.fullname( "download" ) ).listFiles( ( dir, name ) -> name.endsWith( ".zip" ) );
      assertEquals( 1, zips.length );
      assertEquals( 0, zips[0].length() );
      assertEquals( 1, count( application, "Note" ) );
   }

}
