// Stand-in for the APT (Almost Plain Text) converter fr.pixware.apt.convert.Driver, which no package
// registry here serves: converts an APT text file into HTML. It knows the title block (between
// lines of dashes), section titles (lines starting in the first column; each leading '*' one level
// deeper), paragraphs (indented blocks separated by empty lines), bulleted list items (indented
// lines starting with '*') and verbatim blocks (between lines starting with "+--" or "----").
package fr.pixware.apt.convert;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class Driver {

   /**
    * Converts the input file (args[1]) into the output file (args[0]); the output's extension names
    * the format, of which this converter writes "html" and "htm".
    */
   public static void main( String[] args ) throws IOException {
      File out = new File( args[0] );
      String name = out.getName().toLowerCase();
      // Only HTML is written here; the APT converter also writes other formats, such as RTF.
      if( !name.endsWith( ".html" ) && !name.endsWith( ".htm" ) ) {
         throw new IOException( "Unsupported output format: " + out.getName() );
      }
      List<String> lines = Files.readAllLines( new File( args[1] ).toPath(), StandardCharsets.UTF_8 );
      StringBuilder html = new StringBuilder( "<html><body>\n" );
      StringBuilder paragraph = new StringBuilder();
      boolean inList = false;
      boolean verbatim = false;
      int i = 0;
      if( !lines.isEmpty() && lines.get( 0 ).trim().startsWith( "---" ) ) {
         // the title block: title, author(s) and date, each part ended by a line of dashes
         StringBuilder title = new StringBuilder();
         for( i = 1; i < lines.size() && !lines.get( i ).trim().startsWith( "---" ); i++ ) {
            title.append( lines.get( i ).trim() ).append( ' ' );
         }
         html.append( "<h1>" ).append( escape( title.toString().trim() ) ).append( "</h1>\n" );
         for( i++; i < lines.size() && lines.get( i ).trim().length() > 0 && !isSection( lines.get( i ) ); i++ ) {
            if( !lines.get( i ).trim().startsWith( "---" ) ) {
               html.append( "<p>" ).append( escape( lines.get( i ).trim() ) ).append( "</p>\n" );
            }
         }
      }
      for( ; i < lines.size(); i++ ) {
         String line = lines.get( i );
         String trimmed = line.trim();
         if( trimmed.startsWith( "+--" ) || trimmed.startsWith( "----" ) ) {
            flush( html, paragraph );
            html.append( verbatim ? "</pre>\n" : "<pre>\n" );
            verbatim = !verbatim;
         } else if( verbatim ) {
            html.append( escape( line ) ).append( '\n' );
         } else if( trimmed.isEmpty() ) {
            flush( html, paragraph );
         } else if( isSection( line ) ) {
            flush( html, paragraph );
            if( inList ) {
               html.append( "</ul>\n" );
               inList = false;
            }
            int level = 2;
            while( trimmed.startsWith( "*" ) ) {
               trimmed = trimmed.substring( 1 );
               level++;
            }
            html.append( "<h" ).append( level ).append( '>' ).append( escape( trimmed.trim() ) )
               .append( "</h" ).append( level ).append( ">\n" );
         } else if( trimmed.startsWith( "* " ) ) {
            flush( html, paragraph );
            if( !inList ) {
               html.append( "<ul>\n" );
               inList = true;
            }
            html.append( "<li>" ).append( escape( trimmed.substring( 2 ).trim() ) ).append( "</li>\n" );
         } else if( trimmed.equals( "[]" ) ) {
            flush( html, paragraph );
            if( inList ) {
               html.append( "</ul>\n" );
               inList = false;
            }
         } else {
            // Tables, numbered and definition lists are not recognised here and end up as
            // paragraph text, unlike APT.
            paragraph.append( paragraph.length() > 0 ? " " : "" ).append( trimmed );
         }
      }
      flush( html, paragraph );
      if( inList ) {
         html.append( "</ul>\n" );
      }
      if( verbatim ) {
         html.append( "</pre>\n" );
      }
      html.append( "</body></html>\n" );
      Files.write( out.toPath(), html.toString().getBytes( StandardCharsets.UTF_8 ) );
   }

   private static boolean isSection( String line ) {
      return line.length() > 0 && !Character.isWhitespace( line.charAt( 0 ) );
   }

   private static void flush( StringBuilder html, StringBuilder paragraph ) {
      if( paragraph.length() > 0 ) {
         html.append( "<p>" ).append( escape( paragraph.toString() ) ).append( "</p>\n" );
         paragraph.setLength( 0 );
      }
   }

   private static String escape( String text ) {
      // Inline APT markup such as <italic> or <<bold>> is escaped and shown literally here, unlike
      // APT, which renders it.
      return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
   }

}
