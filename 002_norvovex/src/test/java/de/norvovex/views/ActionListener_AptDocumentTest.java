/*
 * Generates an AptDocument through its action listener and reads the written file back. The
 * application's home and temporary directory both sit in a JUnit temp folder. generate saves the
 * document with the given target format, calls the listener's generate, and requires a FilesetView
 * to become current. It also requires a file named from the document's Name and the format to
 * exist under tmp. The tests check the HTML produced from the text, and that an empty format falls
 * back to an .html file.
 */
package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.FilesetView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Generate" on an APT document converts its text into a file of the target format and shows it.
 */
class ActionListener_AptDocumentTest {

   @TempDir
   File home;

   /**
    * generate sets the bsm.tmpDir system property; clearing it after each test keeps one test's
    * temp folder out of later tests.
    */
   @AfterEach
   void tearDown() {
      System.clearProperty( "bsm.tmpDir" );
   }

   private File generate( String format ) throws Exception {
      ApplicationPath.setApplicationPath( home.getAbsolutePath() );
      System.setProperty( "bsm.tmpDir", new File( home, "tmp" ).getAbsolutePath() );
      // The anonymous application registers only SystemConfig and Flyer and reports no parent.
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( SystemConfig.class, Flyer.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:apt" + System.nanoTime() ) );
      Document document = new Document( application );
      document.setType( "AptDocument" );
      document.setValue( "AptDocument", new Value( "A1" ) );
      document.setValue( "Name", new Value( "guide" ) );
      // A null format becomes an empty string-typed value rather than an unset field; the expected
      // file then ends in .html.
      document.setValue( "AptTargetFormat", format == null ? new Value( Value.TYPE_STRING ) : new Value( format ) );
      document.setValue( "Text", new Value( " -----\n The Guide\n -----\n\nIntro\n\n  Read <this> first\n  and then go on.\n\n  * one\n\n  * two\n" ) );
      document.save();
      View view = new View( document );
      new ActionListener_AptDocument().generate( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "generate" ), view );
      assertTrue( application.getCurrentView() instanceof FilesetView );
      File out = new File( new File( home, "tmp" ), "guide." + ( format == null ? "html" : format ) );
      assertTrue( out.isFile() );
      return out;
   }

   @Test
   void theTextBecomesHtml() throws Exception {
      String html = new String( Files.readAllBytes( generate( "html" ).toPath() ), "UTF-8" );
      assertTrue( html.contains( "<h1>The Guide</h1>" ) );
      assertTrue( html.contains( "<h2>Intro</h2>" ) );
      // The two indented lines must join into one paragraph, and the angle brackets must come out
      // escaped.
      assertTrue( html.contains( "<p>Read &lt;this&gt; first and then go on.</p>" ) );
      assertTrue( html.contains( "<li>one</li>\n<li>two</li>" ) );
   }

   @Test
   void withoutATargetFormatHtmlIsWritten() throws Exception {
      assertTrue( new String( Files.readAllBytes( generate( null ).toPath() ), "UTF-8" ).contains( "<h2>Intro</h2>" ) );
   }

}
