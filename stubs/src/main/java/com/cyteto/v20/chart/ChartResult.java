// Stand-in for the platform's chart framework (not in this repository): the result of one chart
// run: valid or not (with an error message), and the files it wrote into its chart directory.
// Stored as a "ChartResult" document (fields FileDirectory, Files, Created, Chart: the chart's link, Valid).
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartResult {

   /** System property naming the directory below which chart results are written. */
   public static final String CHARTS_ROOT_PROPERTY = "bsm.charts";

   private final ChartParameters parameters;
   private boolean valid = true;
   private LocalizedString errorMessage;
   private final List<File> files = new ArrayList<>();
   private final List<File> temporaryFiles = new ArrayList<>();
   private Date created = new Date();
   private String directory;
   private View view;

   public ChartResult( ChartParameters parameters ) {
      this.parameters = parameters;
      this.directory = parameters == null ? getChartsRoot() : getChartDirectory( parameters );
   }

   /**
    * The root directory of all chart results: results in the folder charts of the application path
    * (beside the users' folders charts/<user>), else the folder the property names.
    */
   public static String getChartsRoot() {
      return System.getProperty( CHARTS_ROOT_PROPERTY, Fullname.fullname( "charts/results" ) );
   }

   /**
    * The directory of the results of the chart the parameters name: the folder of its name (its
    * "Name" field) in that of its type below the root.
    */
   public static String getChartDirectory( ChartParameters parameters ) {
      Document document = parameters.getDocument();
      String type = document == null || document.getType() == null ? "Chart" : document.getType();
      String name = document == null ? null : document.stringValue( "Name" );
      if( name == null || name.isEmpty() ) {
         name = type;
      }
      return getChartsRoot() + File.separator + type.replaceAll( "[^A-Za-z0-9_.-]", "_" ) + File.separator
         + name.replaceAll( "[^A-Za-z0-9_.-]", "_" );
   }

   /** Rebuilds a result from its stored result document. */
   public static ChartResult load( Document document ) {
      ChartResult result = new ChartResult( (ChartParameters)null );
      result.directory = document.stringValue( "FileDirectory" );
      if( document.hasValue( "Created" ) ) {
         result.created = document.dateValue( "Created" ).getTime();
      }
      if( document.hasValue( "Valid" ) ) {
         result.valid = document.booleanValue( "Valid" );
      }
      if( document.hasValue( "Files" ) ) {
         ValueList names = document.collectionValue( "Files" );
         for( Object name : names ) {
            result.files.add( new File( result.directory, ( (Value)name ).stringValue() ) );
         }
      }
      return result;
   }

   public void setValid( boolean valid ) {
      this.valid = valid;
   }

   public boolean getValid() {
      return valid;
   }

   public void setErrorMessage( LocalizedString errorMessage ) {
      this.errorMessage = errorMessage;
   }

   public LocalizedString getErrorMessage() {
      return errorMessage;
   }

   /** Adds the files of the set as result files. */
   public void addFiles( com.cyteto.v20.util.Fileset files ) {
      for( int i = 0; i < files.size(); ++i ) {
         addFile( files.get( i ), false );
      }
   }

   /** Adds a file of the result; a temporary one is not kept in the stored result. */
   public void addFile( File file, boolean temporary ) {
      files.add( file );
      if( temporary ) {
         temporaryFiles.add( file );
      }
   }

   public File[] getFiles() {
      return files.toArray( new File[files.size()] );
   }

   public Date getCreated() {
      return created;
   }

   public String getDirectory() {
      return directory;
   }

   public void setView( View view ) {
      this.view = view;
   }

   /** The view showing the result, set by the chart that made it (null if it made none). */
   public View getView() {
      return view;
   }

   /** The result as a "ChartResult" document, listing its kept files by name. */
   @SuppressWarnings( "unchecked" )
   public Document getDocument( Application application ) {
      Document document = new Document( application );
      document.setType( "ChartResult" );
      document.setValue( "FileDirectory", new Value( directory ) );
      ValueList names = new ValueList();
      for( File file : files ) {
         if( !temporaryFiles.contains( file ) ) {
            names.add( new Value( file.getName() ) );
         }
      }
      document.setValue( "Files", new Value( names ) );
      document.setValue( "Created", new Value( created ) );
      document.setValue( "Valid", new Value( valid ) );
      if( parameters != null && parameters.getDocument() != null ) {
         document.setValue( "Chart", new Value( parameters.getDocument().createDocumentLink() ) );
      }
      return document;
   }
}
