/*
 * Tests drive the caption management against a Captions.txt in a fresh temporary application path.
 * Each step opens the starter with SimpleAction, sets an action and an optional search term in its
 * document, and presses OK; the view that action opens is then the application's current view.
 * Saves made in those views rewrite the file, which the tests read back through
 * CaptionManagementUtils.loadCaptions, by counting lines and by counting backups. The first test
 * depends on its step order: the sort is only expected to go through after the duplicate line is
 * gone.
 */
package de.norvovex.modules.captionManagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The caption management finds captions in the caption file, saves the translations edited in its
 * view (keeping a backup) and refuses to sort a file with wrong entries until they are removed.
 */
class CaptionManagementStarterTest {

   private File file;

   private Application application;

   @BeforeEach
   void setUp() throws Exception {
      // A new temporary directory as the application path gives each test its own caption file,
      // with no backups left from another test.
      File dir = Files.createTempDirectory( "captionManagement" ).toFile();
      ApplicationPath.setApplicationPath( dir.getAbsolutePath() );
      file = new File( dir, "Captions.txt" );
      // The second User argument, the client id, is made unique with System.nanoTime() so that
      // each test runs under its own client.
      application = new UserApplication( new User( 1, "captions" + System.nanoTime(), "alice" ) );
   }

   /**
    * Returns the starter's own view, not the view its action opens; callers take that one from
    * getCurrentView. SearchTerm is set only for a non-null term.
    */
   private static View run( Application application, String action, String term ) throws Exception {
      new SimpleAction( CaptionManagementStarter.class ).perform( application );
      View dialog = application.getCurrentView();
      Document data = dialog.getDocument();
      data.setValue( "Action", new Value( action ) );
      if( term != null ) {
         data.setValue( "SearchTerm", new Value( term ) );
      }
      // The values must already be in the document here, because this OK event is what runs the
      // chosen action.
      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "OK" ) );
      return dialog;
   }

   @Test
   void editedTranslationsAreSavedAndWrongEntriesBlockSortingUntilRemoved() throws Exception {
      // Tab-separated language, group, key and translation. The fifth line repeats the third
      // exactly, which makes it the wrong entry.
      Files.write( file.toPath(), Arrays.asList(
         "German\tMenu\tSave\tSpeichern",
         "English\tMenu\tSave\tSave as",
         "German\tMenu\tOpen\tÖffnen",
         "English\tMenu\tOpen\tOpen file",
         "German\tMenu\tOpen\tÖffnen" ), StandardCharsets.UTF_8 );

      // the duplicate line: sorting is refused, the file stays as it is
      View dialog = run( application, "SortCaptions", null );
      // The refusal to sort is expected as a dialog on the starter's view, and the file keeps its
      // five lines.
      assertNotNull( dialog.getDialog() );
      assertEquals( 5, Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ).size() );

      // the wrong entry is shown and removed on save; then the file sorts
      run( application, "FindWrongEntries", null );
      View errors = application.getCurrentView();
      assertTrue( errors instanceof CaptionManagementView );
      // Saving the wrong-entry view without changes is expected to drop the duplicate, taking the
      // file from five lines to four.
      errors.getActionListener().actionPerformed( new ActionEvent( errors, 0, "Save" ) );
      // The file is reloaded first, so getWrongEntries is checked against the saved file rather
      // than the file as it was before the save.
      CaptionManagementUtils.loadCaptions( file, false );
      assertTrue( CaptionManagementUtils.getWrongEntries().isEmpty() );
      assertEquals( 4, Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ).size() );
      run( application, "SortCaptions", null );
      // Two backups are expected by now: one from the save of the wrong entries and one from the
      // sort.
      assertEquals( 2, CaptionManagementUtils.findBackups( null, false ).length );

      // find "save" and change its English translation in the view
      run( application, "FindCaption", "save" );
      View view = application.getCurrentView();
      assertTrue( view instanceof CaptionManagementView );
      Document doc = view.getDocument();
      String field = null;
      // The view names its editable values field0, field1 and so on, so the scan stops at the
      // first missing name. The value "Save as" is the English translation of Menu/Save.
      for( int i = 0; doc.hasValue( "field" + i ); i++ ) {
         if( "Save as".equals( doc.stringValue( "field" + i ) ) ) {
            field = "field" + i;
         }
      }
      assertNotNull( field );
      doc.setValue( field, new Value( "Save file" ) );
      view.getActionListener().actionPerformed( new ActionEvent( view, 0, "Save" ) );

      Map<String, Map<String, Map<String, String>>> saved = CaptionManagementUtils.loadCaptions( file, false );
      assertEquals( "Save file", saved.get( "English" ).get( "Menu" ).get( "Save" ) );
      // Open was not edited and keeps its value, so the save writes back the captions it did not
      // change. The save also adds a third backup.
      assertEquals( "Open file", saved.get( "English" ).get( "Menu" ).get( "Open" ) );
      assertEquals( 3, CaptionManagementUtils.findBackups( null, false ).length );
   }

   /** Wrong entries corrected in the view of the wrong entries (a syntax error, a transitive translation) are saved as corrected. */
   @Test
   void correctedWrongEntriesAreSaved() throws Exception {
      // The second line has no translation. The third gives Store the text Save, itself a key in
      // the same group; these are the two wrong entries.
      Files.write( file.toPath(), Arrays.asList(
         "German\tMenu\tSave\tSpeichern",
         "German\tMenu\tClose",
         "German\tMenu\tStore\tSave" ), StandardCharsets.UTF_8 );

      run( application, "FindWrongEntries", null );
      View errors = application.getCurrentView();
      // The wrong-entry view keys each entry by its 1-based line number in the file, so the line
      // without a translation is under "2".
      assertEquals( "German\tMenu\tClose", errors.getDocument().stringValue( "2" ) );
      errors.getDocument().setValue( "2", new Value( "German\tMenu\tClose\tSchließen" ) );
      errors.getDocument().setValue( "3", new Value( "German\tMenu\tStore\tAblegen" ) );
      errors.getActionListener().actionPerformed( new ActionEvent( errors, 0, "Save" ) );

      Map<String, Map<String, Map<String, String>>> saved = CaptionManagementUtils.loadCaptions( file, false );
      assertTrue( CaptionManagementUtils.getWrongEntries().isEmpty() );
      assertEquals( "Schließen", saved.get( "German" ).get( "Menu" ).get( "Close" ) );
      assertEquals( "Ablegen", saved.get( "German" ).get( "Menu" ).get( "Store" ) );
      assertEquals( "Speichern", saved.get( "German" ).get( "Menu" ).get( "Save" ) );
   }

}
