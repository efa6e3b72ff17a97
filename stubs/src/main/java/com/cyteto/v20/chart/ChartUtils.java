// Stand-in for the platform's chart framework (not in this repository): helpers the charts use to
// build their result document: worksheets, parameter info, sums and image file names.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.ValueList;

import java.io.File;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Iterator;

public class ChartUtils {

   private ChartUtils() {
   }

   /** System property: whether charts list their parameters (default true). */
   public static final String SHOW_PARAMETER_INFO_PROPERTY = "bsm.charts.showParameterInfo";

   private static final Pattern IDQL = Pattern.compile( "\\s*(?:(\\w+)\\.)?(\\w+)\\s*(?::\\s*(\\w+)\\s*(=|!=)\\s*(.*?)\\s*)?" );

   /**
    * The parameters of a run of the chart (type and action) on the input documents over the period
    * from start to end, in a new document of the chart type: Action, Inputdata (the inputs' links),
    * Start and End.
    */
   public static ChartParameters createDefaultChartParameters( Application application, String chartType,
      String chartAction, com.cyteto.v20.document.CollectionDocument inputs, com.cyteto.v20.util.DateTime start,
      com.cyteto.v20.util.DateTime end ) {
      Document document = application.createDocument( chartType );
      document.setValue( "Action", new Value( chartAction ) );
      java.util.List<Value> links = new java.util.ArrayList<Value>();
      for( int i = 0; i < inputs.getDocumentCount(); i++ ) {
         links.add( new Value( inputs.getDocumentLink( i ) ) );
      }
      document.setValue( "Inputdata", new Value( links ) );
      document.setValue( "Start", new Value( start ) );
      document.setValue( "End", new Value( end ) );
      return new com.cyteto.v20.chart.base.DocumentBasedChartParameters( document );
   }

   public static boolean getShowParameterInfo() {
      return Boolean.parseBoolean( System.getProperty( SHOW_PARAMETER_INFO_PROPERTY, "true" ) );
   }

   /**
    * Adds the documents the chart document's "IDQL" query selects to its "Inputdata". The query
    * reads "[Datastore.]Type[: Field = Value]" (or "!=").
    */
   public static void addIDQL( Document chartDocument ) {
      if( !chartDocument.hasValue( "IDQL" ) || chartDocument.getValue( "IDQL" ).isNull() ) {
         return;
      }
      Matcher m = IDQL.matcher( chartDocument.stringValue( "IDQL" ) );
      if( !m.matches() ) {
         throw new IllegalArgumentException( "Cannot read the query '" + chartDocument.stringValue( "IDQL" ) + "'" );
      }
      Application application = chartDocument.getApplication();
      Datastore datastore = m.group( 1 ) == null ? application.getDefaultDatastore() : application.getDatastore( m.group( 1 ) );
      Query query = new Query();
      query.setDocumentType( m.group( 2 ) );
      if( m.group( 3 ) != null ) {
         query.add( Query.exp( m.group( 3 ), m.group( 4 ), m.group( 5 ) ) );
      }
      CollectionDocument found = datastore.query( query );
      ValueList inputs = chartDocument.hasValue( "Inputdata" ) ? chartDocument.collectionValue( "Inputdata" ) : new ValueList();
      for( int i = 0; i < found.getDocumentCount(); ++i ) {
         Value link = new Value( found.getDocument( i ).createDocumentLink() );
         if( !inputs.contains( link ) ) {
            inputs.add( link );
         }
      }
      chartDocument.setValue( "Inputdata", new Value( inputs ) );
   }

   /**
    * Offers the report selections of the view's chart (document type and "ChartAction") in its
    * "ReportSelection" field: their names go into the server collection "ReportSelections.<type>.<action>",
    * which the field then lists.
    */
   public static void loadReportSelection( View view ) {
      Document chartDocument = view.getDocument();
      FieldComponent field = view.getFieldComponentImpl( "ReportSelection" );
      if( chartDocument == null || field == null ) {
         return;
      }
      Chart chart = ChartRegistry.createChart( chartDocument.getApplication(), chartDocument.getType(),
            chartDocument.stringValue( "ChartAction" ) );
      ValueList names = new ValueList();
      if( chart instanceof ReportBasedChart ) {
         for( ReportSelection selection : ( (ReportBasedChart)chart ).getAvailableReportSelections() ) {
            names.add( new Value( selection.getName() ) );
         }
      }
      String collection = "ReportSelections." + chartDocument.getType() + "." + chartDocument.stringValue( "ChartAction" );
      ServerCollectionManager.getInstance().setCollection( collection, names );
      field.setCollection( collection );
   }

   /** Sets "SortableFields" of the chart document to the sortable fields of its chart. */
   public static void updateSortableFields( Document chartDocument ) {
      Chart chart = ChartRegistry.createChart( chartDocument.getApplication(), chartDocument.getType(),
            chartDocument.stringValue( "ChartAction" ) );
      ValueList fields = new ValueList();
      if( chart instanceof ReportBasedChart ) {
         for( String field : new TreeSet<>( ( (ReportBasedChart)chart ).getSortableFields() ) ) {
            fields.add( new Value( field ) );
         }
      }
      chartDocument.setValue( "SortableFields", new Value( fields ) );
   }

   /** Adds the caption (when given) and the worksheet of the chart's spreadsheet. */
   public static void addWorksheet( AbstractChart chart, DocumentWriter output, String caption, String worksheet ) {
      if( caption != null && !caption.isEmpty() ) {
         output.add( caption );
      }
      SpreadSheet sheet = worksheetCopy( chart, worksheet );
      output.add( sheet );
   }

   /** Like addWorksheet, but only when the worksheet holds cells below its header row. */
   public static void addWorksheetIfNotEmpty( AbstractChart chart, DocumentWriter output, String caption, String worksheet ) {
      SpreadSheet sheet = worksheetCopy( chart, worksheet );
      if( sheet.getMaxY() > 0 ) {
         addWorksheet( chart, output, caption, worksheet );
      }
   }

   /** Like addWorksheetIfNotEmpty, followed by a space where spaceAfter is set and the worksheet was added. */
   public static void addWorksheetIfNotEmpty( AbstractChart chart, DocumentWriter output, String caption, String worksheet,
         boolean spaceAfter ) {
      if( worksheetCopy( chart, worksheet ).getMaxY() > 0 ) {
         addWorksheet( chart, output, caption, worksheet );
         if( spaceAfter ) {
            output.add( new DocumentWriter.Space() );
         }
      }
   }

   private static SpreadSheet worksheetCopy( AbstractChart chart, String worksheet ) {
      SpreadSheet source = chart.spreadSheet;
      String selected = source.selectedWorksheet();
      source.selectWorksheet( worksheet );
      SpreadSheet copy = new SpreadSheet( source.getApplication() );
      copy.selectWorksheet( worksheet );
      for( int y = 0; y <= source.getMaxY(); ++y ) {
         for( int x = 0; x <= source.getMaxX(); ++x ) {
            Cell cell = source.get( x, y );
            if( cell != null ) {
               copy.set( x, y, cell );
            }
         }
      }
      source.selectWorksheet( selected );
      return copy;
   }

   /** Adds a table of the chart's set parameters (name and value) to the output. */
   public static void addDefaultParameterInfo( AbstractChart chart, DocumentWriter output ) {
      SpreadSheet info = createDefaultParameterInfo( chart );
      if( info.getMaxY() >= 0 ) {
         output.add( new DocumentWriter.Space() );
         output.add( info );
      }
   }

   /** A worksheet listing the chart's set parameters: one row of name and value each. */
   public static SpreadSheet createDefaultParameterInfo( AbstractChart chart ) {
      Document parameters = chart.chartParameters == null ? null : chart.chartParameters.getDocument();
      return parameters == null ? new SpreadSheet( chart.application ) : createDefaultParameterInfo( parameters );
   }

   /** A worksheet listing the set values of the parameter document: one row of name and value each. */
   public static SpreadSheet createDefaultParameterInfo( Document parameters ) {
      SpreadSheet info = new SpreadSheet( parameters.getApplication() );
      int row = 0;
      for( Iterator<?> i = parameters.getFieldNames().iterator(); i.hasNext(); ) {
         String name = (String)i.next();
         Value value = parameters.getValue( name );
         if( value == null || value.isNull() ) {
            continue;
         }
         info.set( 0, row, new Cell( name ) );
         // a linked document by its caption, as the host shows it
         info.set( 1, row, new Cell( parameters.getApplication() == null ? value.toString()
            : com.cyteto.v20.document.util.DocumentUtils.formatAndLocalize( parameters.getApplication(), value, null ) ) );
         ++row;
      }
      return info;
   }

   /**
    * Writes the sum of the column (rows below the header) into the sum row of the selected
    * worksheet: its last row when sumRowExists, else a new row. Returns whether a sum row exists
    * afterwards.
    */
   public static boolean createSum( AbstractChart chart, String column, boolean sumRowExists ) {
      AbstractChart.Column c = chart.getColumn( column );
      if( c == null ) {
         return sumRowExists;
      }
      int x = c.index;
      SpreadSheet sheet = chart.spreadSheet;
      int row = sumRowExists ? sheet.getMaxY() : sheet.getMaxY() + 1;
      double sum = 0.0;
      for( int y = 1; y < row; ++y ) {
         Cell cell = sheet.get( x, y );
         if( cell != null ) {
            sum += cell.getNumber();
         }
      }
      Cell total = new Cell( sum );
      total.setProperty( "ALIGN", "right" );
      sheet.set( x, row, total );
      return true;
   }

   /** The image file of the chart the parameters describe, in its chart directory. */
   public static String getDefaultImageFileName( Application application, ChartParameters parameters ) {
      return getDefaultImageFileName( parameters.getDocument() );
   }

   /** The image file of the chart the parameter document describes, in its chart directory. */
   public static String getDefaultImageFileName( Document parameters ) {
      String directory = ChartResult.getChartDirectory( new DocumentBasedChartParameters( parameters ) );
      new File( directory ).mkdirs();
      return directory + File.separator + "chart" + System.currentTimeMillis() + ".png";
   }
}
