/*
 * Starts one full server in a temporary run directory for the whole class and drives the views of
 * stored Site and TextPage documents through the listeners the server binds to them. Sites are
 * published with GenerateSite and checked as index.html under data/cms/ followed by the site's Id.
 * A text page with two images in its folder runs Office; the resulting ODT file under the
 * temporary directory is opened as a zip and its content.xml searched. The bsm.tmpDir property
 * points temporary files into the run directory and is cleared after the server stops.
 */
package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.FilesetView;

import de.norvovex.builder.ProjectileRunner;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The application server binds the views' listeners of a site and of a text page by their names:
 * a site's action publishes the stored site, a text page's office action creates its text document.
 */
class SiteAndTextPageViewsTest {

   private static File run;
   private static ProjectileRunner runner;
   private static Server server;

   @BeforeAll
   static void start() throws Exception {
      run = Files.createTempDirectory( "run" ).toFile();
      // The ODT search in the text page test walks run/tmp, the directory named here, so the
      // property is set before the server starts.
      System.setProperty( "bsm.tmpDir", new File( run, "tmp" ).getAbsolutePath() );
      runner = new ProjectileRunner( run, null );
      runner.startServer();
      // All helpers use this static server, so documents stored by one test remain visible to the
      // next.
      server = Server.getServer();
   }

   @AfterAll
   static void stop() {
      runner.stopServer();
      System.clearProperty( "bsm.tmpDir" );
   }

   /**
    * values alternate field name and string value; the key goes into the field named after the
    * type, e.g. Site = "Home".
    */
   private static Document stored( String type, String key, String... values ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( values[i], new Value( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   private static View perform( Document document, String action ) throws Exception {
      View view = server.createDocumentView( document );
      view.getActionListener().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, action ) );
      return view;
   }

   /**
    * Reads the page published for a site Id as UTF-8; a missing page fails the test with an
    * exception.
    */
   private static String published( String id ) throws Exception {
      return new String( Files.readAllBytes( new File( run, "data/cms/" + id + "/index.html" ).toPath() ), "UTF-8" );
   }

   @Test
   void aSitesActionPublishesTheStoredSite() throws Exception {
      // The name "Our <home>" checks that the page escapes it: the expected text is <dd>Our
      // &lt;home&gt;</dd>.
      perform( stored( "Site", "Home", "Id", "home", "Name", "Our <home>" ), "GenerateSite" );
      // A second site checks that each Id gets its own directory and that nothing of the home site
      // appears in the shop page.
      perform( stored( "Site", "Shop", "Id", "shop", "Name", "Shop" ), "GenerateSite" );
      assertTrue( published( "home" ).contains( "<dd>Our &lt;home&gt;</dd>" ) );
      assertTrue( published( "shop" ).contains( "<h1>shop</h1>" ) && !published( "shop" ).contains( "home" ) );

      // a form whose Id names no stored site publishes nothing
      Document unsaved = server.create( "Site" );
      // This form is never saved, so no stored site carries the Id none.
      unsaved.setValue( "Id", new Value( "none" ) );
      assertThrows( BaseException.class, () -> perform( unsaved, "GenerateSite" ) );
      assertFalse( new File( run, "data/cms/none" ).exists() );
   }

   /**
    * A PNG of the given width and height 10; widths 96 and 48 are expected as 1.0in and 0.5in,
    * i.e. 96 pixels per inch.
    */
   private static byte[] image( int width ) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write( new BufferedImage( width, 10, BufferedImage.TYPE_INT_RGB ), "png", out );
      return out.toByteArray();
   }

   @Test
   void aTextPageCreatesItsTextDocumentWithTheImagesOfItsFolder() throws Exception {
      // The text refers to {file:#1} by position in the folder, {file:b.png} by name and {file:#3}
      // past the two files, and its & must be escaped as &amp;.
      Document page = stored( "TextPage", "T1", "Keyword", "guide/intro", "Title", "Guide",
         "Text", "Welcome & hello\n{file:#1} then {file:b.png}, not {file:#3}" );
      Folder folder = server.getComponentOfType( Flyer.class ).getFolder( page );
      folder.addFile( "a.png", new ByteArrayInputStream( image( 96 ) ), null, "" );
      folder.addFile( "b.png", new ByteArrayInputStream( image( 48 ) ), null, "" );
      perform( page, "Office" );

      assertTrue( server.getCurrentView() instanceof FilesetView );
      // Takes the first .odt anywhere under run/tmp; get() fails the test if none was written.
      File odt = Files.walk( new File( run, "tmp" ).toPath() ).map( p -> p.toFile() )
         .filter( f -> f.getName().endsWith( ".odt" ) ).findFirst().get();
      try( ZipFile zip = new ZipFile( odt ) ) {
         String content = new String( zip.getInputStream( zip.getEntry( "content.xml" ) ).readAllBytes(), "UTF-8" );
         assertTrue( content.contains( "<text:h text:outline-level=\"1\">Guide</text:h>" ), content );
         assertTrue( content.contains( "<text:p>Welcome &amp; hello</text:p>" ), content );
         assertTrue( content.contains( "svg:width=\"1.0in\"" ) && content.contains( "svg:width=\"0.5in\"" ), content );
         // a number past the folder's files is written as it stands, marked
         assertTrue( content.contains( ", not ?#3</text:p>" ), content );
         // Images are stored as Pictures/ named by position and file name, 1_a.png and 2_b.png,
         // next to the mimetype entry.
         assertTrue( zip.stream().map( e -> e.getName() ).collect( Collectors.toList() )
            .containsAll( java.util.Arrays.asList( "mimetype", "Pictures/1_a.png", "Pictures/2_b.png" ) ) );
      }
   }

}
