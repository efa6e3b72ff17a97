// Stand-in for the platform's com.cyteto.v20.util.TemplateReplacer (the office-document filler of the
// platform is not available here): fills a plain-text template file. Placeholders (whole words) are replaced by
// the values last set for them; the line of a table that holds the table's placeholders is repeated once per position (without the table's marker "<table>.").
// finalize() writes the filled text next to the template as "filled_<name>". Holds only the members
// the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateReplacer {

   private final File file;
   private String text;
   private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
   private final Map<String, String> values = new LinkedHashMap<String, String>();
   /** The template page as read, the pages filled before the current one, whether a page began. */
   private String page = "";
   private final StringBuilder pagesDone = new StringBuilder();
   private boolean pageStarted;

   /**
    * A replacer for an office template named only when it is rendered (see the TemplateProcessor
    * stand-in, which fills the template through render), with the basic replacements: each field of
    * the document by its name, as its value is shown.
    */
   public TemplateReplacer( com.cyteto.v20.document.Document document ) {
      this.file = null;
      this.text = "";
      for( int i = 0; document != null && i < document.size(); i++ ) {
         values.put( document.getName( i ), document.getLocalizedValue( i ) );
      }
   }

   public TemplateReplacer( String file ) {
      this.file = new File( file );
      try {
         text = new String( Files.readAllBytes( this.file.toPath() ), StandardCharsets.ISO_8859_1 );
      }
      catch( IOException ex ) {
         text = "";
      }
      page = text;
   }

   /**
    * The text with every occurrence of the placeholder as a whole word (not inside a longer name)
    * replaced by the value.
    */
   private static String replaceWord( String text, String placeholder, String value ) {
      return text.replaceAll( "(?<![A-Za-z0-9_])" + java.util.regex.Pattern.quote( placeholder ) + "(?![A-Za-z0-9_])",
         java.util.regex.Matcher.quoteReplacement( value ) );
   }

   /**
    * Sets the value of the placeholder; it replaces every occurrence of the placeholder when the
    * text is filled (see fillValues), so a placeholder set again shows the value set last.
    */
   public void replace( String placeholder, String value ) {
      values.put( placeholder, value == null ? "" : value );
   }

   /**
    * Replaces every occurrence of each placeholder set so far by its value (not in the line of a
    * table whose positions have a placeholder of that name).
    */
   private void fillValues() {
      String[] lines = text.split( "\n", -1 );
      for( Map.Entry<String, String> value : values.entrySet() ) {
         for( int i = 0; i < lines.length; i++ ) {
            boolean tableLine = false;
            for( Map.Entry<String, List<Map<String, String>>> table : tables.entrySet() ) {
               tableLine |= lines[i].contains( table.getKey() + "." ) && table.getValue().stream().anyMatch( row -> row.containsKey( value.getKey() ) );
            }
            lines[i] = tableLine ? lines[i] : replaceWord( lines[i], value.getKey(), value.getValue() );
         }
      }
      text = String.join( "\n", lines );
   }

   /** The placeholder values set so far. */
   public com.cyteto.v20.openoffice.templating.SimpleContextData getContext() {
      return new com.cyteto.v20.openoffice.templating.SimpleContextData( values );
   }

   /**
    * When the total rounded to the smallest amount (e.g. 0.05) differs from the total, adds a
    * position to the table with the difference and sets the total placeholder to the rounded total.
    */
   public void addLineForRoundingDifference( com.cyteto.v20.application.Application application, String table,
      String amountPlaceholder, String textPlaceholder, String totalPlaceholder, double total,
      java.text.DecimalFormat format, Double smallestAmount ) {
      if( smallestAmount == null || smallestAmount.doubleValue() <= 0 ) {
         return;
      }
      double rounded = Math.round( total / smallestAmount.doubleValue() ) * smallestAmount.doubleValue();
      if( Math.abs( rounded - total ) < 1e-9 ) {
         return;
      }
      replacePosition( table, textPlaceholder, "Rundungsdifferenz" );
      replacePosition( table, amountPlaceholder, format.format( rounded - total ) );
      replace( totalPlaceholder, format.format( rounded ) );
   }

   /** Writes the filled template to the file (the link names where it is offered; not used here). */
   public void print( com.cyteto.v20.util.file.EasyFile file, String link ) {
      write( file.getFile() );
   }

   public void print( String file, String link ) {
      write( new File( file ) );
   }

   /** Nothing to attach: the replacer holds no application. */
   public void link( com.cyteto.v20.application.Application application ) {
   }

   public void unlink() {
   }

   public void replace( String placeholder, Value value ) {
      replace( placeholder, value == null || value.isNull() ? "" : value.toString() );
   }

   /**
    * Sets the placeholder of the current position of the table; a placeholder already set in the
    * current position starts the next position.
    */
   public void replacePosition( String table, String placeholder, String value ) {
      List<Map<String, String>> rows = tables.get( table );
      if( rows == null ) {
         rows = new ArrayList<Map<String, String>>();
         tables.put( table, rows );
      }
      if( rows.isEmpty() || rows.get( rows.size() - 1 ).containsKey( placeholder ) ) {
         rows.add( new LinkedHashMap<String, String>() );
      }
      rows.get( rows.size() - 1 ).put( placeholder, value == null ? "" : value );
   }

   public void replacePosition( String table, String placeholder, Value value ) {
      replacePosition( table, placeholder, value == null || value.isNull() ? "" : value.toString() );
   }

   /**
    * The positions of the table as documents of the type, one per position, its fields named by
    * the placeholders (for a report of the letter data).
    */
   public com.cyteto.v20.document.CollectionDocument buildLetterData( com.cyteto.v20.application.Application application,
      String table, String documentType ) {
      com.cyteto.v20.document.CollectionDocument data = new com.cyteto.v20.document.CollectionDocument( application, documentType );
      List<Map<String, String>> rows = tables.get( table );
      for( int i = 0; rows != null && i < rows.size(); i++ ) {
         com.cyteto.v20.document.Document row = new com.cyteto.v20.document.Document( application );
         row.setType( documentType );
         for( Map.Entry<String, String> cell : rows.get( i ).entrySet() ) {
            row.setValue( cell.getKey(), new Value( cell.getValue() ) );
         }
         data.addDocument( row );
      }
      return data;
   }

   /** Writes the filled template (nothing for a replacer without a template file). */
   public void finalize() {
      if( file != null ) {
         write( new File( file.getAbsoluteFile().getParentFile(), "filled_" + file.getName() ) );
      }
   }

   /**
    * Fills the template file with the values and positions set so far and writes it to the target
    * (for the TemplateProcessor stand-in).
    */
   public void render( File template, File target ) throws IOException {
      text = new String( Files.readAllBytes( template.toPath() ), StandardCharsets.ISO_8859_1 );
      write( target );
   }

   private void write( File target ) {
      fillValues();
      fillTables();
      text = pagesDone + text;
      pagesDone.setLength( 0 );
      try {
         if( target.getAbsoluteFile().getParentFile() != null ) {
            target.getAbsoluteFile().getParentFile().mkdirs();
         }
         Files.write( target.toPath(), text.getBytes( StandardCharsets.ISO_8859_1 ) );
      }
      catch( IOException ex ) {
         java.util.logging.Logger.getLogger( "bsm" ).log( java.util.logging.Level.SEVERE, "template " + target + " not written", ex );
      }
   }

   /** Repeats each table's line once per position set, filled with it, and starts the tables empty. */
   private void fillTables() {
      for( Map.Entry<String, List<Map<String, String>>> table : tables.entrySet() ) {
         String prefix = table.getKey() + ".";
         String[] lines = text.split( "\n", -1 );
         StringBuilder filled = new StringBuilder();
         for( int i = 0; i < lines.length; i++ ) {
            if( i > 0 ) {
               filled.append( '\n' );
            }
            if( !lines[i].contains( prefix ) ) {
               filled.append( lines[i] );
               continue;
            }
            for( int r = 0; r < table.getValue().size(); r++ ) {
               String row = lines[i].replace( prefix, "" );
               for( Map.Entry<String, String> cell : table.getValue().get( r ).entrySet() ) {
                  row = replaceWord( row, cell.getKey(), cell.getValue() );
               }
               filled.append( r > 0 ? "\n" : "" ).append( row );
            }
         }
         text = filled.toString();
      }
      tables.clear();
   }

   /**
    * Fills the positions set so far into the current page and starts the tables empty, for the
    * positions of the next page.
    */
   public void clearTables() {
      fillValues();
      fillTables();
   }

   /**
    * Starts the next page: from the second call on, the current page is finished (its positions
    * filled in) and a fresh copy of the template page follows for the placeholders set next;
    * pagesLeft tells how many pages follow the one started.
    */
   public void forceNewPage( int pagesLeft ) {
      if( pageStarted ) {
         fillValues();
         fillTables();
         pagesDone.append( text ).append( '\f' );
         text = page;
      }
      pageStarted = true;
   }

}
