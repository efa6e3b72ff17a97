// Stand-in for the platform's print template filler com.cyteto.v20.util.TemplateReplacer (the platform
// and its office renderer are not available here). A plain text filler: the template is the text of a
// file, or of a document's Template field; ${Name} marks a placeholder, and the part between ${Table}
// and ${/Table} is repeated for each position of that table. Holds only the members the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.document.Document;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateReplacer {

   private String template;

   private final Map<String, String> values = new LinkedHashMap<String, String>();

   /** The positions of each table, one map of placeholder values per position. */
   private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();

   /** The template in the file; an unreadable file gives an empty template. */
   public TemplateReplacer( String templateFile ) {
      try {
         template = templateFile == null ? "" : new String( Files.readAllBytes( new File( templateFile ).toPath() ), StandardCharsets.UTF_8 );
      }
      catch( IOException ex ) {
         template = "";
      }
   }

   /** The template in the document's Template field; without one, only the values are printed. */
   public TemplateReplacer( Document document ) {
      template = document != null && document.hasValue( "Template" ) && !document.getValue( "Template" ).isNull()
         ? document.stringValue( "Template" ) : null;
   }

   /** Puts the value in place of the placeholder. */
   public void replace( String name, String value ) {
      values.put( name, value == null ? "" : value );
   }

   /**
    * Puts the value in place of the placeholder in the current position of the table; a
    * placeholder the current position already holds starts the next position.
    */
   public void replacePosition( String table, String name, String value ) {
      List<Map<String, String>> positions = tables.get( table );
      if( positions == null ) {
         positions = new ArrayList<Map<String, String>>();
         tables.put( table, positions );
      }
      if( positions.isEmpty() || positions.get( positions.size() - 1 ).containsKey( name ) ) {
         positions.add( new LinkedHashMap<String, String>() );
      }
      positions.get( positions.size() - 1 ).put( name, value == null ? "" : value );
   }

   /** Writes the filled template to the file (the link is where a user fetches it; not needed here). */
   public void print( String file, String link ) throws IOException {
      File target = new File( file );
      if( target.getAbsoluteFile().getParentFile() != null ) {
         target.getAbsoluteFile().getParentFile().mkdirs();
      }
      Files.write( target.toPath(), fill().getBytes( StandardCharsets.UTF_8 ) );
   }

   /** Gives up the filled values. */
   @Override
   public void finalize() {
      values.clear();
      tables.clear();
   }

   private String fill() {
      if( template == null ) {
         StringBuilder text = new StringBuilder();
         for( Map.Entry<String, String> entry : values.entrySet() ) {
            text.append( entry.getKey() ).append( ": " ).append( entry.getValue() ).append( '\n' );
         }
         for( List<Map<String, String>> positions : tables.values() ) {
            for( Map<String, String> position : positions ) {
               text.append( String.join( "\t", position.values() ) ).append( '\n' );
            }
         }
         return text.toString();
      }
      String text = template;
      for( Map.Entry<String, List<Map<String, String>>> table : tables.entrySet() ) {
         String begin = "${" + table.getKey() + "}";
         String end = "${/" + table.getKey() + "}";
         int from = text.indexOf( begin );
         int to = text.indexOf( end );
         if( from < 0 || to < from ) {
            continue;
         }
         String row = text.substring( from + begin.length(), to );
         StringBuilder rows = new StringBuilder();
         for( Map<String, String> position : table.getValue() ) {
            rows.append( replaceAll( row, position ) );
         }
         text = text.substring( 0, from ) + rows + text.substring( to + end.length() );
      }
      return replaceAll( text, values );
   }

   private static String replaceAll( String text, Map<String, String> values ) {
      for( Map.Entry<String, String> entry : values.entrySet() ) {
         text = text.replace( "${" + entry.getKey() + "}", entry.getValue() );
      }
      return text;
   }

}
