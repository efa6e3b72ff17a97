/*
 * Queries billed InvoiceHeader documents by InvoiceDate, copies each into a line of the chart's
 * own document type, appends a total line and renders the lines as a report file in the format
 * named by Display. The constructor that takes the application first registers that session
 * document type, whose template evaluate then hands to the report definition.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.InvoiceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The invoices billed in the period Start..End (InvoiceDate, both days included; an open end
 * where one is not set): one line for each invoice in the order of its date with its customer,
 * project and amount, and a last line with the sum of the amounts.
 */
public class InvoiceChart extends AbstractReportBasedChart {

   /**
    * Document type of every report line, of the session template and of the report definition.
    */
   private static final String chartDocumentType = "InvoiceChart";

   public InvoiceChart() {
   }

   public InvoiceChart( Application application ) {
      super( application, chartDocumentType );
      createSessionTemplates( application );
   }

   public boolean evaluate( Document parameters, ChartResult result ) {
      // A Start or End that is missing or null leaves that side of the period open and adds no
      // condition.
      DateTime begin = parameters.hasValue( "Start" ) && !parameters.getValue( "Start" ).isNull() ? parameters.dateValue( "Start" ) : null;
      DateTime end = parameters.hasValue( "End" ) && !parameters.getValue( "End" ).isNull() ? parameters.dateValue( "End" ) : null;
      Query query = Query.create( false, "InvoiceHeader" );
      query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
      if ( begin != null ) {
         query.add( Query.exp( "InvoiceDate", ">=", new Value( begin ) ) );
      }
      if ( end != null ) {
         query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
      }
      List<Document> invoices = new ArrayList<Document>();
      for ( Document invoice : application.performQuery( query ) ) {
         invoices.add( invoice );
      }
      // With no invoice the result is marked invalid and no report is produced; this is the only
      // path that returns false.
      if ( invoices.isEmpty() ) {
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
         return false;
      }
      // Sorted ascending by InvoiceDate, so the lines run from the earliest invoice to the latest.
      Collections.sort( invoices, ( a, b ) -> a.dateValue( "InvoiceDate" ).compare( b.dateValue( "InvoiceDate" ) ) );
      CollectionDocument reportData = new CollectionDocument( application );
      double sum = 0.0;
      for ( Document invoice : invoices ) {
         Document line = application.create( chartDocumentType );
         line.setValue( "InvoiceHeader", new Value( invoice.createDocumentLink() ) );
         line.setValue( "Customer", invoice.getValue( "Customer" ) );
         line.setValue( "Project", invoice.getValue( "Project" ) );
         line.setValue( "InvoiceDate", invoice.getValue( "InvoiceDate" ) );
         line.setValue( "InvoiceAmount", invoice.doubleValue( "InvoiceAmount" ) );
         // Worked example: amounts of 100 and 250.5 give a total line of 350.5.
         sum += invoice.doubleValue( "InvoiceAmount" );
         reportData.addDocument( line );
      }
      // The total line sets only InvoiceAmount and is added last, so it follows every invoice
      // line.
      Document total = application.create( chartDocumentType );
      total.setValue( "InvoiceAmount", sum );
      reportData.addDocument( total );

      ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
      // reportData holds at least one invoice line here, so getDocument(0) exists; without a
      // template, a chart template is built from that line.
      DocumentTemplate template = reportData.getDocument( 0 ).getTemplate();
      reportDefinition.setTemplate( template == null ? createChartTemplate( reportData.getDocument( 0 ) ) : template );
      OutputFormat format = OutputFormat.DEFAULT;
      try {
         if ( parameters.hasValue( "Display" ) && !parameters.getValue( "Display" ).isNull() ) {
            format = OutputFormat.forName( parameters.stringValue( "Display" ) );
            // A chart output is replaced by the default format, since this chart delivers a report
            // file.
            if ( format == OutputFormat.CHART ) {
               format = OutputFormat.DEFAULT;
            }
         }
      }
      catch ( ClassNotFoundException ex ) {
         // An unknown Display name is logged and the default format is kept.
         application.log( ex );
      }
      try {
         // Writes into the first of the application's downloadable chart directories.
         String outputDirectory = application.getDownloadableDirectories( "./charts", "$charts", true )[0];
         Report report = Report.createReport( application, reportDefinition, new DocumentList( reportData ), format, null, null );
         result.addFiles( report.generate( outputDirectory ) );
      }
      catch ( Exception ex ) {
         // A failed report marks the result invalid with the exception's message, yet evaluate
         // still returns true.
         application.log( ex );
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      return true;
   }

   @Override
   public void registerChart() {
      ChartRegistry.registerChart( "AssessmentChart", "PerformInvoiceChart", getClass() );
   }

   public byte getType() {
      return 2;
   }

   @Override
   public DocumentTemplate[] createReportSamples() {
      return new DocumentTemplate[] { application.getTemplate( chartDocumentType ) };
   }

   @Override
   public boolean isDesigneableReport() {
      return true;
   }

   @Override
   public void createSessionTemplates( Application application ) {
      // The template is added once per application; a duplicate value while building it is only
      // logged.
      if ( application.getTemplate( chartDocumentType ) == null ) {
         try {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            // InvoiceHeader is the descriptive field; InvoiceAmount is a money float and the one
            // field the total line fills.
            dh.put( "FieldName=InvoiceHeader IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=InvoiceHeader Descriptive=1" );
            dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
            dh.put( "FieldName=InvoiceDate IsKey=0 Type=DATE Descriptive=0" );
            dh.put( "FieldName=InvoiceAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
            Templates.addSessionTemplate( application, "Default", createChartTemplate( dh.getDocument( application ) ) );
         }
         catch ( DuplicateValueException ex ) {
            application.log( ex );
         }
      }
   }

   /**
    * Only the session template is used; no global templates are created.
    */
   @Override
   public void createGlobalTemplates() {
   }

}
