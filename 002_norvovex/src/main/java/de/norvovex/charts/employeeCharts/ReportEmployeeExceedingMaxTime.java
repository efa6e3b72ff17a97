/*
 * Builds a report of the employee days on which tracked time exceeds a fixed limit, and writes it
 * out as downloadable files. evaluate takes the filtered employees, or falls back to all active
 * ones, and hands them to fillReportDocuments. That method loads those employees' jobs, leaving
 * out some occupations, then loads the done time trackings for those jobs. It sums Time per
 * employee and date and keeps only the sums above the limit as line documents. evaluate then
 * renders those lines with the report definition and chosen output format. The constructor that
 * takes an application first registers the session template that the line documents are created
 * from.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.DocumentType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ReportEmployeeExceedingMaxTime extends AbstractReportBasedChart {

   /**
    * Shared name for the generated line documents, their session template, the sample template and
    * the report definition.
    */
   private static final String chartDocumentType = "ReportEmployeeExceedingMaxTime";

   public ReportEmployeeExceedingMaxTime() {

   }

   public ReportEmployeeExceedingMaxTime( final Application application ) {
      super( application, chartDocumentType );

      // Must run before evaluate, because fillReportDocuments creates lines of this document type;
      // the template is only built when none exists yet.
      createSessionTemplates( application );
   }

   public boolean evaluate( final Document parameters, final ChartResult result ) {

      final ChartInputDataFilter filter = new ChartInputDataFilter( application, new EmployeeChartFilter( application ),
            Fullname.fullname( "./config/charts/EmployeeChart.xml" ) );
      // The filter returns collections keyed by document type; only the Employee entry is read
      // here.
      final Map<String, CollectionDocument> data = filter.getSourceData( parameters );

      // Either date may be null, in which case fillReportDocuments leaves that side of the date
      // range open.
      final DateTime begin = parameters.dateTimeValue( "Start" );
      final DateTime end = parameters.dateTimeValue( "End" );

      CollectionDocument employees = data.get( "Employee" );
      // Without an Employee selection from the filter, all active employees in descriptive order
      // are used.
      if ( employees == null ) {
         final Query query = new Query();
         query.setDocumentType( "Employee" );
         query.add( Query.exp( "Active", "=", new Value( true ) ) );
         query.setSorting( new DescriptiveSorting( application ) );
         employees = application.performQuery( query );
      }
      final CollectionDocument reportData = fillReportDocuments( employees, begin, end );

      final ReportDefinition reportDefinition = getReportDefinition( "ReportEmployeeExceedingMaxTime", parameters );
      // The report template is taken from the first line, so an empty result skips rendering and
      // ends in the else branch with "No data found".
      if ( reportData.getDocumentCount() > 0 ) {
         final Document line = reportData.getDocument( 0 );
         DocumentTemplate template = line.getTemplate();
         if ( template == null ) {
            template = createChartTemplate( line );
         }
         reportDefinition.setTemplate( template );

         OutputFormat format = OutputFormat.DEFAULT;
         try {
            // A Display of CHART is turned back into DEFAULT, and an unknown format name raises
            // ClassNotFoundException, which also falls back to DEFAULT.
            if ( !parameters.getValue( "Display" ).isNull() ) {
               format = OutputFormat.forName( parameters.stringValue( "Display" ) );
               if ( format == OutputFormat.CHART ) {
                  format = OutputFormat.DEFAULT;
               }
            }
         }
         catch ( final ClassNotFoundException ex ) {
            application.log( ex );
            format = OutputFormat.DEFAULT;
         }
         final String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );

         // Only the first downloadable directory receives the generated files.
         final String outputDirectory = fileNames[0];
         String urlBase = null;

         // The URL base comes from the servlet when running as one, otherwise from the
         // ApplicationURL system property, converted to a String by the concatenation.
         if ( application instanceof ServletApplication ) {
            urlBase = ( ( ServletApplication ) application ).getServletURL();
         } else {
            urlBase = application.getSystemProperty( "ApplicationURL" ) + "";
         }

         try {
            final Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
            final TokenStream parameterInfo = new TokenStream();
            // The default parameter info is written first, and any existing footer content is
            // appended after it; the combined stream then replaces the footer.
            ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

            final Block reportFooter = report.getReportFooter();
            if ( reportFooter != null ) {
               reportFooter.evaluate( null ).flush( parameterInfo );
            }
            report.setReportFooter( parameterInfo );

            result.addFiles( report.generate( outputDirectory ) );
         }
         catch ( final ParseException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }
         catch ( final ApplicationException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }
         catch ( final IOException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }
         catch ( final BsmException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }

         return true;
      } else {
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
         return false;
      }
   }

   /**
    * Returns one line per employee and date whose summed tracked time is above the limit;
    * employees and jobs are loaded in bulk query packages rather than one query each.
    */
   protected CollectionDocument fillReportDocuments( CollectionDocument employees, DateTime chartBegin, DateTime chartEnd ) {
      final CollectionDocument result = new CollectionDocument( application );

      Vector<DocumentLink> employeeLinks = new Vector<DocumentLink>();
      for ( int e = 0; e < employees.getCollection().size(); e++ ) {
         DocumentLink empLink = employees.getCollection().get( e ).documentLinkValue();
         employeeLinks.add( empLink );
      }

      // When Occupation has an IgnoreInMaxTime field, jobs flagged there are left out; otherwise
      // jobs with travel occupations are left out.
      DocumentTemplate occupationTemplate = application.getTemplate( "Occupation" );

      Query jobQuery = new Query();
      jobQuery.setDocumentType( "Job" );
      jobQuery.add( Query.exp( "Occupation", "->", "Occupation" ) );
      if ( occupationTemplate.hasValue( "IgnoreInMaxTime" ) ) {
         jobQuery.add( Query.exp( "Occupation.IgnoreInMaxTime", "!=", new Value( true ) ) );
      }
      else {
         jobQuery.add( Query.exp( "Occupation.TravelOccupation", "!=", new Value( true ) ) );
      }

      CollectionDocument allJobs = projectile.bulkLoad( jobQuery,
            projectile.getQueryPackages( "Employee", "=", employeeLinks ) );

      // Job link to employee, used below to credit each time tracking to its employee.
      Map<DocumentLink, Value> jobToEmployee = new HashMap<DocumentLink, Value>();
      for ( int j = 0; j < allJobs.getDocumentCount(); j++ ) {
         Document job = allJobs.getDocument( j );
         jobToEmployee.put( job.createDocumentLink(), job.getValue( "Employee" ) );
      }

      final Query query = new Query();
      // Access control is switched off, so trackings are counted regardless of the current user's
      // read rights.
      query.setAccessControl( false );
      query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
      query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
      if ( chartBegin != null ) {
         query.add( Query.exp( "Date", ">=", new Value( chartBegin ) ) );
      }
      if ( chartEnd != null ) {
         query.add( Query.exp( "Date", "<=", new Value( chartEnd ) ) );
      }

      // Trackings are only loaded for jobs kept above, so each one's Job link is a key of
      // jobToEmployee.
      CollectionDocument timeTrackings = projectile.bulkLoad( query,
            projectile.getQueryPackages( "Job", "=", new Vector<>( jobToEmployee.keySet() ) ) );
      // sum up the tracked time per employee and day
      Map<SimpleCompoundKey, Value> workingTimesMap = new HashMap<SimpleCompoundKey, Value>();
      for ( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {
         Document ttDoc = timeTrackings.getDocument( ttIndex );
         // The key holds the employee at index 0 and the date at index 1; the loop below reads
         // them back in that order.
         SimpleCompoundKey key = new SimpleCompoundKey( jobToEmployee.get( ttDoc.documentLinkValue( "Job" ) ),
               ttDoc.getValue( "Date" ) );
         double time = ttDoc.doubleValue( "Time" );

         // Example: trackings of 6.0 and 4.5 for the same employee and date give the key a total
         // of 10.5.
         if ( workingTimesMap.get( key ) != null ) {
            workingTimesMap.put( key, new Value( workingTimesMap.get( key ).doubleValue() + time ) );
         } else {
            workingTimesMap.put( key, new Value( time ) );
         }

      }
      // HashMap iteration order is unspecified, so lines are added in no particular order.
      for ( SimpleCompoundKey key : workingTimesMap.keySet() ) {
          double time =  workingTimesMap.get(key).doubleValue();
         // more than ten hours on one day
         if ( time > 10.0049 ) {
            final Document line = application.create( chartDocumentType );
            line.set( "Employee", ( Value ) key.get( 0 ) );
            line.setValue( "Date", ( Value ) key.get( 1 ) );
            line.set( "WorkTime", new Value( time ) );
            result.addDocument( line );
         }
      }

      return result;
   }

   @Override
   public void registerChart() {
      // Registers this class under the EmployeeChart group with its perform key.
      ChartRegistry.registerChart( "EmployeeChart", "PerformReportEmployeeExceedingMaxTime", this.getClass() );
   }

   public byte getType() {
      return ( byte ) 2;
   }

   @Override
   public DocumentTemplate[] createReportSamples() {
      // The only sample is this chart's own line template.
      final DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
      samples[0] = application.getTemplate( chartDocumentType );
      return samples;
   }

   @Override
   public boolean isDesigneableReport() {
      return true;
   }

   @Override
   public void createSessionTemplates( final Application application ) {
      if ( application.getTemplate( chartDocumentType ) == null ) {
         try {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=" + "Employee" + " IsKey=1 Type=DOCUMENT_LINK"
                  + " AllowedDocumentType=Employee" );
            dh.put( "FieldName=" + "Date" + " IsKey=1 Type=DATE" + " Descriptive=0" );
            dh.put( "FieldName=" + "WorkTime" + " IsKey=0 Type=FLOAT" + " SubType=DURATION"
                  + " Descriptive=0" );

            Document template = dh.getDocument( application );

            Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

         }
         catch ( DuplicateValueException ex ) {
            application.log( ex );
         }
      }
   }

   /**
    * This chart needs no global templates; its template is session-scoped.
    */
   @Override
   public void createGlobalTemplates() {
   }

}
