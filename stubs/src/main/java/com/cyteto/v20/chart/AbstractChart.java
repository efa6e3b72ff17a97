// Stand-in for the platform's chart framework (not in this repository): base of the charts that
// fill a spreadsheet of named columns from their parameters and write it as the chart result.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.report.OutputFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractChart implements Chart {

   protected Application application;
   protected ChartParameters chartParameters;
   protected SpreadSheet spreadSheet;

   private String name;
   private String performingSource;
   private File image;
   /** Further images the chart drew (addImage); added to the result. */
   private final List<File> images = new ArrayList<>();
   /** Column index by column name, per worksheet. */
   private final Map<String, Map<String, Integer>> columns = new LinkedHashMap<>();
   /** Column value formats by worksheet and column name, as the chart gave them. */
   private final Map<String, Map<String, Object>> formats = new LinkedHashMap<>();

   public AbstractChart() {
   }

   public AbstractChart( Application application, String name ) {
      this.application = application;
      this.name = name;
      this.spreadSheet = new SpreadSheet( application );
   }

   public String getName() {
      return name;
   }

   public void setPerformingSource( String source ) {
      this.performingSource = source;
   }

   /** Fills the result from the parameter document; false when the chart produced nothing. */
   public abstract boolean evaluate( Document parameters, ChartResult result )
         throws BaseException, TimeoutException, com.cyteto.v20.datastore.DatastoreException;

   /** Fills the result from the parameters (their document), which the chart keeps as its parameters. */
   public boolean evaluate( ChartParameters parameters, ChartResult result )
         throws BaseException, TimeoutException, com.cyteto.v20.datastore.DatastoreException {
      this.chartParameters = parameters;
      return evaluate( parameters.getDocument(), result );
   }

   /** Checks the parameters before the chart runs; marks the result invalid when they do not fit. */
   public void checkParameters( ChartResult result ) {
   }

   /**
    * Runs the chart: checks the parameters, evaluates, and writes the filled spreadsheet as an
    * HTML file into the chart directory (plus the image the chart set); with returnView a valid
    * result also gets the view offering its files.
    */
   public ChartResult execute( ChartParameters parameters, boolean returnView ) {
      this.chartParameters = parameters;
      this.spreadSheet = new SpreadSheet( application );
      this.columns.clear();
      this.formats.clear();
      this.image = null;
      this.images.clear();
      ChartResult result = new ChartResult( parameters );
      checkParameters( result );
      if( !result.getValid() ) {
         return result;
      }
      try {
         if( !evaluate( parameters.getDocument(), result ) ) {
            result.setValid( false );
            return result;
         }
      }
      catch( BaseException | TimeoutException ex ) {
         if( application != null ) {
            application.log( ex );
         }
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( "Error", String.valueOf( ex.getMessage() ) ) );
         return result;
      }
      File directory = new File( result.getDirectory() );
      directory.mkdirs();
      File file = new File( directory, fileName( "" ) + OutputFormat.HTML.getExtension() );
      boolean written = false;
      try( PrintWriter out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 ) ) ) {
         DocumentWriter output = new DocumentWriter( out );
         format( output );
         if( !output.isEmpty() ) {
            output.write();
            written = true;
         }
      }
      catch( IOException ex ) {
         application.log( ex );
      }
      if( written ) {
         result.addFile( file, false );
      }
      else {
         file.delete();
      }
      if( image != null && !containsFile( result, image ) ) {
         result.addFile( image, false );
      }
      for( File added : images ) {
         if( !containsFile( result, added ) ) {
            result.addFile( added, false );
         }
      }
      if( returnView && result.getValid() ) {
         // the view offering the result's files
         result.setView( new com.cyteto.v20.util.FilesetView( application, getName(), result.getFiles(), "_new", false, false ) );
      }
      return result;
   }

   private boolean containsFile( ChartResult result, File file ) {
      for( File f : result.getFiles() ) {
         if( f.equals( file ) ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Writes the chart's result document; by default the title and each worksheet holding cells.
    */
   public void format( DocumentWriter output ) {
      if( !hasCells() ) {
         return;
      }
      if( getTitle() != null ) {
         output.add( getTitle() );
      }
      for( int i = 0; i < spreadSheet.getWorksheetCount(); ++i ) {
         String worksheet = spreadSheet.getWorksheetName( i );
         ChartUtils.addWorksheetIfNotEmpty( this, output, null, worksheet );
      }
   }

   private boolean hasCells() {
      for( int i = 0; i < spreadSheet.getWorksheetCount(); ++i ) {
         spreadSheet.selectWorksheet( spreadSheet.getWorksheetName( i ) );
         if( spreadSheet.getMaxY() >= 0 ) {
            return true;
         }
      }
      return false;
   }

   private String fileName( String suffix ) {
      String base = name == null ? getClass().getSimpleName() : name;
      return base.replaceAll( "[^A-Za-z0-9_.-]", "_" ) + suffix;
   }

   /** A file in the directory named after the chart, with the extension of the format. */
   public File getOutputFile( String directory, OutputFormat format ) {
      return getOutputFile( directory, "", format );
   }

   public File getOutputFile( String directory, String suffix, OutputFormat format ) {
      new File( directory ).mkdirs();
      return new File( directory, fileName( suffix ) + format.getExtension() );
   }

   /** The image the chart drew; it is added to the result. */
   public void setImage( File image ) {
      this.image = image;
   }

   /** One more image the chart drew; it is added to the result. */
   public void addImage( File image ) {
      images.add( image );
   }

   /** The chart title: the "Name" parameter, else the title set, else the chart's name. */
   public String getTitle() {
      Document parameters = chartParameters == null ? null : chartParameters.getDocument();
      String title = parameters == null ? null : parameters.stringValue( "Name" );
      return title == null || title.isEmpty() ? ( this.title != null ? this.title : name ) : title;
   }

   private String title;

   /** Sets the title the chart has when its parameters name none. */
   public void setTitle( String title ) {
      this.title = title;
   }

   /**
    * Declares a column of a worksheet at index x; its header cell takes row 0, so that the rows
    * of a chart start below it.
    */
   public void addColumn( String worksheet, int x, String column, Object format ) {
      columns.computeIfAbsent( worksheet, k -> new LinkedHashMap<>() ).put( column, x );
      formats.computeIfAbsent( worksheet, k -> new LinkedHashMap<>() ).put( column, format );
      if( spreadSheet == null ) {
         return;
      }
      String selected = spreadSheet.selectedWorksheet();
      spreadSheet.selectWorksheet( worksheet );
      if( spreadSheet.get( x, 0 ) == null ) {
         spreadSheet.set( x, 0, new Cell( column ) );
      }
      spreadSheet.selectWorksheet( selected );
   }

   /** The number of columns declared for the selected worksheet. */
   public int getColumnCount() {
      Map<String, Integer> sheet = columns.get( spreadSheet.selectedWorksheet() );
      return sheet == null ? 0 : sheet.size();
   }

   /** The name of the column declared at index x of the selected worksheet, null when none is. */
   public String getColumnName( int x ) {
      Map<String, Integer> sheet = columns.get( spreadSheet.selectedWorksheet() );
      if( sheet != null ) {
         for( Map.Entry<String, Integer> column : sheet.entrySet() ) {
            if( column.getValue() == x ) {
               return column.getKey();
            }
         }
      }
      return null;
   }

   /** The kind of chart, as the host tells charts apart (reports say 2); 0 for a plain chart. */
   public byte getType() {
      return 0;
   }

   /** A declared column of a worksheet: its index. */
   public static class Column {
      public final int index;

      public Column( int index ) {
         this.index = index;
      }
   }

   /** The named column of the selected worksheet, null when there is none. */
   public Column getColumn( String column ) {
      int x = getColumn( spreadSheet.selectedWorksheet(), column );
      return x < 0 ? null : new Column( x );
   }

   private int getColumn( String worksheet, String column ) {
      Map<String, Integer> sheet = columns.get( worksheet );
      Integer x = sheet == null ? null : sheet.get( column );
      return x == null ? -1 : x;
   }

   public void setFieldValue( String column, int row, Cell cell ) {
      setFieldValue( spreadSheet.selectedWorksheet(), column, row, cell );
   }

   public void setFieldValue( String column, int row, String value ) {
      setFieldValue( spreadSheet.selectedWorksheet(), column, row, new Cell( value ) );
   }

   public void setFieldValue( String column, int row, double value ) {
      setFieldValue( spreadSheet.selectedWorksheet(), column, row, new Cell( value ) );
   }

   public void setFieldValue( String column, int row, Value value ) {
      setFieldValue( spreadSheet.selectedWorksheet(), column, row, new Cell( value ) );
   }

   public void setFieldValue( String worksheet, String column, int row, Value value ) {
      setFieldValue( worksheet, column, row, new Cell( value ) );
   }

   /** Sets the cell of a declared column; a value for an undeclared column is dropped. */
   public void setFieldValue( String worksheet, String column, int row, Cell cell ) {
      int x = getColumn( worksheet, column );
      if( x < 0 ) {
         return;
      }
      spreadSheet.selectWorksheet( worksheet );
      spreadSheet.set( x, row, cell );
   }

   /**
    * Styles the selected cells of the current worksheet: level 1 (header) bold on grey, level 2
    * (first column) bold.
    */
   public void format( Selection selection, byte level ) {
      for( Address address : selection.getPositions() ) {
         Cell cell = spreadSheet.get( address.getX(), address.getY() );
         if( cell == null ) {
            continue;
         }
         cell.setProperty( "BOLD", "true" );
         if( level == 1 ) {
            cell.setProperty( "BGCOLOR", "#d0d0d0" );
         }
      }
   }

   /** Styles a text of the result document: level 3 (title) bold. */
   public void format( Text text, byte level ) {
      text.setBold( level >= 3 );
   }

   /** Writes the caption of each declared column into row 0 of its worksheet; the selected worksheet stays selected. */
   public void generateColumnHeaders() {
      String selected = spreadSheet.selectedWorksheet();
      List<String> sheets = new ArrayList<>( columns.keySet() );
      for( String worksheet : sheets ) {
         spreadSheet.selectWorksheet( worksheet );
         for( Map.Entry<String, Integer> column : columns.get( worksheet ).entrySet() ) {
            Cell header = new Cell( column.getKey() );
            header.setProperty( "BOLD", "true" );
            spreadSheet.set( column.getValue(), 0, header );
         }
      }
      spreadSheet.selectWorksheet( selected );
   }

   /** The spreadsheet the chart fills. */
   public SpreadSheet getSpreadSheet() {
      return spreadSheet;
   }

}
