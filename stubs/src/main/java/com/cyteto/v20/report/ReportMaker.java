// Stand-in for the platform's report framework (not in this repository): the view that lets the
// user report a collection of documents; gives the standard definition of a document type.
package com.cyteto.v20.report;

import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.definition.StandardReport;

public class ReportMaker extends View {

   private final CollectionDocument documents;

   public ReportMaker( CollectionDocument documents ) {
      super( documents.getApplication() );
      this.documents = documents;
      setData( documents );
   }

   /**
    * A view of the report of the documents of the type between start and end (by their "Date"
    * when they have one): the stored definition of that name, else the standard one. The report
    * is written into the charts directory; the view holds the file (its data).
    */
   public View createReportView( String selection, String documentType, String reportName, String format, DateTime start,
         DateTime end, Object groupBy, Object sortBy ) {
      CollectionDocument reported = new CollectionDocumentImpl( getApplication() );
      for( int i = 0; i < documents.getDocumentCount(); ++i ) {
         Document document = documents.getDocument( i );
         if( !documentType.equals( document.getType() ) ) {
            continue;
         }
         if( document.hasValue( "Date" ) && !document.getValue( "Date" ).isNull() ) {
            java.util.Date date = document.getValue( "Date" ).dateValue().getTime();
            if( start != null && date.before( start.getTime() ) || end != null && date.after( end.getTime() ) ) {
               continue;
            }
         }
         reported.addDocument( document );
      }
      ReportManager manager = getApplication() == null ? null : getApplication().getComponentOfType( ReportManager.class );
      ReportDefinition definition = null;
      try {
         definition = manager == null ? null : manager.load( reportName, true );
      }
      catch( DatastoreException ex ) {
         getApplication().log( ex );
      }
      if( definition == null ) {
         definition = getDefinition( documentType );
      }
      OutputFormat outputFormat;
      try {
         outputFormat = OutputFormat.forName( format );
      }
      catch( ClassNotFoundException ex ) {
         outputFormat = OutputFormat.HTML;
      }
      View view = new View( getApplication() );
      try {
         view.setData( Report.createReport( definition, reported, outputFormat, null, null ).write( ChartResult.getChartsRoot() ) );
      }
      catch( ParseException ex ) {
         throw new IllegalStateException( ex );
      }
      return view;
   }

   /** The report maker for the documents of the list (the name is the report's). */
   public ReportMaker( com.cyteto.v20.application.Application application, com.cyteto.v20.document.base.DocumentList list, String name ) {
      this( list.getDocuments() );
   }

   /**
    * Writes the report of the documents of the type (the stored definition of the name, else the
    * standard one) in the format into the charts directory: the set holds the file.
    */
   public com.cyteto.v20.util.Fileset createReportFileset( String documentType, String reportName, String format ) throws ParseException {
      View view = createReportView( null, documentType, reportName, format, null, null, null, null );
      com.cyteto.v20.util.Fileset fileset = new com.cyteto.v20.util.Fileset( false );
      fileset.add( (java.io.File) view.getData() );
      return fileset;
   }

   /**
    * The report of the list's documents by the definition in the format (parameters may be null):
    * the result holds the written file and a view with it (its data).
    */
   public static ChartResult createReportResult( com.cyteto.v20.application.Application application,
         ReportDefinition definition, com.cyteto.v20.document.base.DocumentList list, OutputFormat format,
         Document parameters ) throws ParseException {
      ChartResult result = new ChartResult( null );
      java.io.File file = Report.createReport( application, definition, list, format, parameters, null )
         .write( result.getDirectory() );
      result.addFile( file, false );
      View view = new View( application );
      view.setData( file );
      result.setView( view );
      return result;
   }

   /** The standard definition of the documents of that type (one column per field). */
   public ReportDefinition getDefinition( String documentType ) {
      Document sample = null;
      for( int i = 0; sample == null && i < documents.getDocumentCount(); ++i ) {
         if( documentType.equals( documents.getDocument( i ).getType() ) ) {
            sample = documents.getDocument( i );
         }
      }
      return new StandardReport( getApplication(), documentType, sample );
   }
}
