// Stand-in for the platform's chart framework (not in this repository): the table a chart fills,
// made of named worksheets of cells; written out as HTML or as an iText table.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SpreadSheet {

   /** One worksheet: cells by row, then by column. */
   private static class Worksheet {
      final TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<>();
      final Map<String, String> properties = new LinkedHashMap<>();
      int maxX = -1;
      int maxY = -1;
   }

   private final Application application;
   private final Map<String, Worksheet> worksheets = new LinkedHashMap<>();
   private final List<String> names = new ArrayList<>();
   private Worksheet current;
   private String currentName;

   public SpreadSheet( Application application ) {
      this.application = application;
      createWorksheet( "default" );
   }

   /** Creates the named worksheet (if new) and selects it. */
   public void createWorksheet( String name ) {
      if( !worksheets.containsKey( name ) ) {
         worksheets.put( name, new Worksheet() );
         names.add( name );
      }
      current = worksheets.get( name );
      currentName = name;
   }

   /** Name of the selected worksheet. */
   String selectedWorksheet() {
      return currentName;
   }

   /** A spreadsheet of the selected worksheet as it is now (its cells and properties). */
   SpreadSheet copyOfSelected() {
      SpreadSheet copy = new SpreadSheet( application );
      copy.selectWorksheet( currentName );
      for( Map.Entry<Integer, TreeMap<Integer, Cell>> row : current.rows.entrySet() ) {
         for( Map.Entry<Integer, Cell> cell : row.getValue().entrySet() ) {
            copy.set( cell.getKey(), row.getKey(), cell.getValue() );
         }
      }
      copy.current.properties.putAll( current.properties );
      return copy;
   }

   /** Selects the named worksheet, creating it when it does not exist yet. */
   public void selectWorksheet( String name ) {
      createWorksheet( name );
   }

   public boolean hasWorksheet( String name ) {
      return worksheets.containsKey( name );
   }

   /** The used cells of column x of the selected worksheet. */
   public Selection selectColumn( int x ) {
      Selection selection = new Selection();
      for( int y = 0; y <= current.maxY; ++y ) {
         selection.addPosition( new Address( x, y, false ) );
      }
      return selection;
   }

   /** The used cells of row y of the selected worksheet. */
   public Selection selectRow( int y ) {
      Selection selection = new Selection();
      for( int x = 0; x <= current.maxX; ++x ) {
         selection.addPosition( new Address( x, y, false ) );
      }
      return selection;
   }

   public int getWorksheetCount() {
      return names.size();
   }

   public String getWorksheetName( int index ) {
      return names.get( index );
   }

   public void setWorksheetProperty( String name, String value ) {
      current.properties.put( name, value );
   }

   public void set( int x, int y, Cell cell ) {
      current.rows.computeIfAbsent( y, k -> new TreeMap<>() ).put( x, cell );
      current.maxX = Math.max( current.maxX, x );
      current.maxY = Math.max( current.maxY, y );
   }

   public Cell get( int x, int y ) {
      return get( current, x, y );
   }

   public Cell get( String worksheet, int x, int y ) {
      Worksheet sheet = worksheets.get( worksheet );
      return sheet == null ? null : get( sheet, x, y );
   }

   private static Cell get( Worksheet sheet, int x, int y ) {
      TreeMap<Integer, Cell> row = sheet.rows.get( y );
      return row == null ? null : row.get( x );
   }

   /** The text of the cell, empty for an empty cell. */
   public String getFormatted( int x, int y ) {
      Cell cell = get( x, y );
      return cell == null || cell.getString() == null ? "" : cell.getString();
   }

   /** Highest column index used in the current worksheet, -1 when it is empty. */
   public int getMaxX() {
      return current.maxX;
   }

   /** Highest row index used in the current worksheet, -1 when it is empty. */
   public int getMaxY() {
      return current.maxY;
   }

   /** Copies the block x1..x2, y1..y2 of one worksheet to another, starting at (toX, toY). */
   public void copy( String from, int x1, int y1, int x2, int y2, String to, int toX, int toY ) {
      Worksheet source = worksheets.get( from );
      String selected = currentName;
      createWorksheet( to );
      for( int y = y1; y <= y2; ++y ) {
         for( int x = x1; x <= x2; ++x ) {
            Cell cell = source == null ? null : get( source, x, y );
            if( cell != null ) {
               set( toX + x - x1, toY + y - y1, new Cell( cell ) );
            }
         }
      }
      selectWorksheet( selected );
   }

   public void beginHTML( PrintWriter out ) {
      out.println( "<html><body>" );
   }

   public void endHTML( PrintWriter out ) {
      out.println( "</body></html>" );
   }

   /** Writes the current worksheet as an HTML table. */
   public void createHTML( PrintWriter out ) {
      StringBuilder attrs = new StringBuilder();
      for( Map.Entry<String, String> e : current.properties.entrySet() ) {
         attrs.append( ' ' ).append( e.getKey() ).append( "=\"" ).append( e.getValue() ).append( '"' );
      }
      out.println( "<table" + attrs + ">" );
      for( int y = 0; y <= current.maxY; ++y ) {
         out.print( "<tr>" );
         for( int x = 0; x <= current.maxX; ++x ) {
            Cell cell = get( x, y );
            if( cell == null ) {
               out.print( "<td></td>" );
            }
            else {
               String props = cell.computeProperties();
               out.print( "<td" + ( props.isEmpty() ? "" : " " + props ) + ">" + escape( text( cell ) ) + "</td>" );
            }
         }
         out.println( "</tr>" );
      }
      out.println( "</table>" );
   }

   /** The text of a cell as shown: a linked document (or a list of them) by its caption, else the cell's text. */
   private String text( Cell cell ) {
      com.cyteto.v20.document.Value value = cell.getValue();
      return application != null && ( value.getType() == com.cyteto.v20.document.Value.TYPE_DOCUMENT_LINK
         || value.getType() == com.cyteto.v20.document.Value.TYPE_COLLECTION )
         ? com.cyteto.v20.document.util.DocumentUtils.formatAndLocalize( application, value, null ) : cell.getString();
   }

   private static String escape( String s ) {
      if( s == null ) {
         return "";
      }
      return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
   }

   /** Adds the current worksheet as a table to an iText document; the first row repeats as header. */
   public void addToRTF_PDF( com.lowagie.text.Document document, int fontSize, boolean header ) {
      int columns = Math.max( 1, current.maxX + 1 );
      PdfPTable table = new PdfPTable( columns );
      table.setWidthPercentage( 100 );
      if( header && current.maxY >= 0 ) {
         table.setHeaderRows( 1 );
      }
      Font font = FontFactory.getFont( FontFactory.HELVETICA, fontSize );
      for( int y = 0; y <= current.maxY; ++y ) {
         for( int x = 0; x < columns; ++x ) {
            Cell cell = get( x, y );
            table.addCell( new Phrase( cell == null || cell.getString() == null ? "" : text( cell ), font ) );
         }
      }
      try {
         document.add( table );
      }
      catch( DocumentException ex ) {
         throw new IllegalStateException( ex );
      }
   }

   /** Writes the selected worksheet as a table into the token stream. */
   public void format( Application application, TokenStream output ) throws FormatterException {
      Table table = new Table( Math.max( 1, current.maxX + 1 ) );
      output.write( table );
      for( int y = 0; y <= current.maxY; ++y ) {
         for( int x = 0; x <= current.maxX; ++x ) {
            Cell cell = get( x, y );
            output.write( new SimpleCell( cell == null || cell.getString() == null ? "" : text( cell ) ) );
         }
      }
      output.close( table );
   }

   public Application getApplication() {
      return application;
   }
}
