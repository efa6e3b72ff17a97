// Stand-in for the platform's com.cyteto.v20.openoffice.editing.DocCreator (builds a text document
// through an office suite connection; no office suite here): it writes the OpenDocument text file
// (.odt, a zip of mimetype, manifest and content.xml, images under Pictures/) itself. Headers,
// text (a line break starts a new paragraph) and images go in in the order added; save writes the
// file. Holds only the members the project calls.
package com.cyteto.v20.openoffice.editing;

import com.cyteto.v20.openoffice.OOConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DocCreator {

   private static final String MIMETYPE = "application/vnd.oasis.opendocument.text";

   private final File file;
   private final StringBuilder body = new StringBuilder();
   /** The open paragraph, null if none. */
   private StringBuilder paragraph;
   /** The images' contents by their names in the file (read when added: the caller may remove the image file). */
   private final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
   private final Map<String, String> pictureTypes = new LinkedHashMap<String, String>();

   /** A new, empty document to be saved as the file (the connection is the suite's, unused here). */
   public DocCreator( OOConnection connection, File file ) {
      this.file = file;
   }

   /** A heading of the level (1 the highest) as a paragraph of its own. */
   public void addHeader( String text, int level ) {
      endParagraph();
      body.append( "<text:h text:outline-level=\"" ).append( level ).append( "\">" ).append( escape( text ) )
         .append( "</text:h>\n" );
   }

   /** Adds the text to the open paragraph; each line break ends the paragraph. */
   public void addText( String text ) {
      String[] lines = text.split( "\n", -1 );
      for( int i = 0; i < lines.length; i++ ) {
         if( i > 0 ) {
            paragraph();
            endParagraph();
         }
         if( lines[i].length() > 0 ) {
            paragraph().append( escape( lines[i] ).replace( "\t", "<text:tab/>" ) );
         }
      }
   }

   /** Adds the image file into the open paragraph, at its size (96 pixels an inch; unreadable: 200 pixels square). */
   public void addImage( File image ) throws IOException {
      String name = "Pictures/" + ( pictures.size() + 1 ) + "_" + image.getName().replaceAll( "[^A-Za-z0-9._-]", "_" );
      pictures.put( name, Files.readAllBytes( image.toPath() ) );
      pictureTypes.put( name, Files.probeContentType( image.toPath() ) );
      BufferedImage read = ImageIO.read( image );
      int width = read == null ? 200 : read.getWidth();
      int height = read == null ? 200 : read.getHeight();
      paragraph().append( "<draw:frame draw:name=\"image" ).append( pictures.size() )
         .append( "\" text:anchor-type=\"as-char\" svg:width=\"" ).append( width / 96.0 ).append( "in\" svg:height=\"" )
         .append( height / 96.0 ).append( "in\"><draw:image xlink:href=\"" ).append( escape( name ) )
         .append( "\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/></draw:frame>" );
   }

   private StringBuilder paragraph() {
      if( paragraph == null ) {
         paragraph = new StringBuilder();
      }
      return paragraph;
   }

   private void endParagraph() {
      if( paragraph != null ) {
         body.append( "<text:p>" ).append( paragraph ).append( "</text:p>\n" );
         paragraph = null;
      }
   }

   /** Writes the document to its file. */
   public void save() throws IOException {
      endParagraph();
      String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
         + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
         + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
         + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
         + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
         + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" office:version=\"1.2\">\n"
         + "<office:body><office:text>\n" + body + "</office:text></office:body></office:document-content>\n";
      StringBuilder manifest = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
         + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">\n"
         + " <manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"" + MIMETYPE + "\"/>\n"
         + " <manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>\n" );
      for( String name : pictures.keySet() ) {
         String type = pictureTypes.get( name );
         manifest.append( " <manifest:file-entry manifest:full-path=\"" ).append( escape( name ) )
            .append( "\" manifest:media-type=\"" ).append( type == null ? "" : type ).append( "\"/>\n" );
      }
      manifest.append( "</manifest:manifest>\n" );
      ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( file ) );
      try {
         // the mimetype first and uncompressed, as the format asks
         byte[] mimetype = MIMETYPE.getBytes( StandardCharsets.US_ASCII );
         ZipEntry entry = new ZipEntry( "mimetype" );
         entry.setMethod( ZipEntry.STORED );
         entry.setSize( mimetype.length );
         CRC32 crc = new CRC32();
         crc.update( mimetype );
         entry.setCrc( crc.getValue() );
         zip.putNextEntry( entry );
         zip.write( mimetype );
         zip.closeEntry();
         zip.putNextEntry( new ZipEntry( "META-INF/manifest.xml" ) );
         zip.write( manifest.toString().getBytes( StandardCharsets.UTF_8 ) );
         zip.closeEntry();
         zip.putNextEntry( new ZipEntry( "content.xml" ) );
         zip.write( content.getBytes( StandardCharsets.UTF_8 ) );
         zip.closeEntry();
         for( Map.Entry<String, byte[]> picture : pictures.entrySet() ) {
            zip.putNextEntry( new ZipEntry( picture.getKey() ) );
            zip.write( picture.getValue() );
            zip.closeEntry();
         }
      } finally {
         zip.close();
      }
   }

   private static String escape( String text ) {
      return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
   }

}
