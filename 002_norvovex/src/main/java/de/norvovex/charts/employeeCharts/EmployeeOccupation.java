/*
 * Builds a tabular report of job occupation. evaluate filters the source data by the chart
 * parameters. getJobs picks the candidate jobs from what the user chose and keeps those the user
 * may see. fillReportDocuments then turns them into report lines through addLine, one per job or
 * one per job and month. The line document type and its session template are set up once in the
 * constructor via createSessionTemplates. evaluate binds the report definition to the first line's
 * template before it generates files into the downloadable charts directory, and failures while
 * building or writing the report mark the ChartResult invalid with the exception's message.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeOccupationChartFilter;
import de.norvovex.pmkernel.util.ChartAccessLevel;
import de.norvovex.pmkernel.util.ChartUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The occupation of the employees by their jobs: for each job of the chosen projects, jobs or
 * employees the planned time of the period (its EstimatedTime prorated over the working days),
 * the time tracked on it and the share of the planned time tracked; with the time periods one line
 * for each month of the period. Jobs without tracked time show only where the parameter
 * ShowDocumentsWithoutTrackedTime is set.
 */
public class EmployeeOccupation extends AbstractReportBasedChart {

   /**
    * Document type of the report lines and the name the session template is looked up by, so
    * createSessionTemplates, addLine and createReportSamples all depend on this one value.
    */
   private static final String chartDocumentType = "EmployeeOccupation";

   /** Whether each job's times are shown for each month of the period. */
   protected boolean showTimePeriods = false;

   public EmployeeOccupation() {
   }

   public EmployeeOccupation( Application application ) {
      this( application, "EmployeeOccupation" );
   }

   public EmployeeOccupation( Application application, String name ) {
      super( application, name );
      // Creates the line template at construction, so the line type has a template before any
      // evaluate runs; it runs after super, so it sees whatever showTimePeriods holds at that
      // point.
      createSessionTemplates( application );
   }

   public boolean evaluate( Document parameters, ChartResult result ) {
      ChartInputDataFilter filter = new ChartInputDataFilter( application, new EmployeeOccupationChartFilter( application ),
         Fullname.fullname( "./config/charts/Empty.xml" ) );
      // Source documents keyed by document type (Project, Employee, Job), in the form getJobs
      // reads them.
      java.util.Map<String, CollectionDocument> data = filter.getSourceData( parameters );
      // A missing Start or End stays null and is passed on; with either bound null,
      // fillReportDocuments makes one line per job instead of monthly lines.
      DateTime begin = parameters.hasValue( "Start" ) ? parameters.dateValue( "Start" ) : null;
      DateTime end = parameters.hasValue( "End" ) ? parameters.dateValue( "End" ) : null;
      boolean withoutTrackedTime = parameters.hasValue( "ShowDocumentsWithoutTrackedTime" )
         && parameters.booleanValue( "ShowDocumentsWithoutTrackedTime" );

      CollectionDocument reportData = fillReportDocuments( getJobs( data, parameters ), begin, end, withoutTrackedTime );
      // An empty result stops here with a localized error, so getDocument(0) below always finds a
      // line.
      if ( reportData.getDocumentCount() == 0 ) {
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
         return false;
      }
      ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
      // All lines share one type, so the first line's template stands for all of them;
      // createChartTemplate builds one from that line when it has none.
      Document line = reportData.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if ( template == null ) {
         template = createChartTemplate( line );
      }
      reportDefinition.setTemplate( template );
      OutputFormat format = OutputFormat.DEFAULT;
      try {
         // Only a non-null Display value changes the format, and the CHART format is turned back
         // into DEFAULT since the output is generated as a report.
         if ( parameters.hasValue( "Display" ) && !parameters.getValue( "Display" ).isNull() ) {
            format = OutputFormat.forName( parameters.stringValue( "Display" ) );
            if ( format == OutputFormat.CHART ) {
               format = OutputFormat.DEFAULT;
            }
         }
      }
      catch ( ClassNotFoundException ex ) {
         // An unknown format name throws before format is assigned, so the report keeps DEFAULT
         // and the error is only logged.
         application.log( ex );
      }
      try {
         // Writes into the first of the downloadable chart directories; the report renders the
         // lines of reportData in the chosen format.
         String outputDirectory = application.getDownloadableDirectories( "./charts", "$charts", true )[0];
         Report report = Report.createReport( application, reportDefinition, new DocumentList( reportData ), format, null, null );
         result.addFiles( report.generate( outputDirectory ) );
      }
      catch ( ParseException ex ) {
         // Parse, application and I/O failures each log the exception and mark the result invalid
         // with the exception's message, which is not localized.
         application.log( ex );
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch ( ApplicationException ex ) {
         application.log( ex );
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch ( IOException ex ) {
         application.log( ex );
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      return true;
   }

   /**
    * The jobs of the chart that the user may see: the chosen jobs, else those of the chosen
    * projects and their subprojects, else those of the chosen employees, else all that pass the
    * filter.
    */
   protected List<Document> getJobs( java.util.Map<String, CollectionDocument> data, Document parameters ) {
      // Collects the document types of the chosen inputs. Each non-null document link in Inputdata
      // adds its type, so choosing two projects adds just Project.
      java.util.Set<String> chosen = new java.util.HashSet<String>();
      if ( parameters.hasValue( "Inputdata" ) ) {
         for ( Object input : parameters.collectionValue( "Inputdata" ) ) {
            Value link = (Value) input;
            if ( !link.isNull() && link.getType() == Value.TYPE_DOCUMENT_LINK ) {
               chosen.add( link.documentLinkValue().getType() );
            }
         }
      }
      List<Document> candidates = new ArrayList<Document>();
      // Precedence: a chosen Job skips both the project and the employee branch, and projects win
      // over employees. Example: Inputdata holding a Project and an Employee link takes only the
      // jobs of the projects.
      if ( !chosen.contains( "Job" ) && chosen.contains( "Project" ) && data.get( "Project" ) != null ) {
         CollectionDocument projects = data.get( "Project" );
         for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
            // The project's getJobs may yield null here, which the inner loop's condition guards
            // against.
            CollectionDocument projectJobs = new Project( projects.getDocument( i ) ).getJobs( true, false );
            for ( int j = 0; projectJobs != null && j < projectJobs.getDocumentCount(); j++ ) {
               candidates.add( projectJobs.getDocument( j ) );
            }
         }
      }
      else if ( !chosen.contains( "Job" ) && chosen.contains( "Employee" ) && data.get( "Employee" ) != null ) {
         CollectionDocument employees = data.get( "Employee" );
         for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
            CollectionDocument employeeJobs = new Employee( employees.getDocument( i ) ).getJobs( false );
            for ( int j = 0; j < employeeJobs.getDocumentCount(); j++ ) {
               candidates.add( employeeJobs.getDocument( j ) );
            }
         }
      }
      else if ( data.get( "Job" ) != null ) {
         CollectionDocument jobs = data.get( "Job" );
         for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            candidates.add( jobs.getDocument( i ) );
         }
      }
      else {
         for ( Document job : application.performQuery( Query.create( false, "Job" ) ) ) {
            candidates.add( job );
         }
      }
      // Each candidate is kept only when ChartUtils.isJobToBeAdded accepts it for the current
      // user, the user's unit subordinates and the configured chart access level.
      ChartAccessLevel accessLevel = ChartUtils.getChartAccessLevels( application );
      Document user = projectile.getUser();
      ValueList subordinates = Employee.getUnitSubordinates( user, application );
      List<Document> visible = new ArrayList<Document>();
      for ( Document job : candidates ) {
         if ( ChartUtils.isJobToBeAdded( user, job, subordinates, accessLevel ) ) {
            visible.add( job );
         }
      }
      return visible;
   }

   /**
    * One line for each job (with the time periods, each month of the period) that has tracked
    * time in it, or with withoutTrackedTime that has planned time.
    */
   protected CollectionDocument fillReportDocuments( List<Document> jobs, DateTime begin, DateTime end, boolean withoutTrackedTime ) {
      CollectionDocument result = new CollectionDocument( application );
      for ( Document job : jobs ) {
         // The monthly split happens only when showTimePeriods is set and both bounds are known;
         // otherwise one line covers the whole, possibly open, period.
         if ( showTimePeriods && begin != null && end != null ) {
            DateTime month = new DateTime( begin );
            while ( month.compare( end ) <= 0 ) {
               // monthEnd becomes the last day of the month that month lies in: set to the 1st,
               // add a month, step back a day, then clip to end. Example: from the 15th of one
               // month to the 10th of the month after next gives three pieces: the 15th to that
               // month's end, the whole next month, and the 1st to the 10th.
               DateTime monthEnd = new DateTime( month );
               monthEnd.set( Calendar.DAY_OF_MONTH, 1 );
               monthEnd.add( Calendar.MONTH, 1 );
               monthEnd.add( Calendar.DAY_OF_YEAR, -1 );
               if ( monthEnd.compare( end ) > 0 ) {
                  monthEnd = new DateTime( end );
               }
               // The Period label is the year, a dash and a two-digit month; Calendar.MONTH counts
               // from 0, hence the + 1, so the first month of the year yields -01.
               addLine( result, job, month, monthEnd, month.get( Calendar.YEAR ) + "-"
                  + String.format( "%02d", month.get( Calendar.MONTH ) + 1 ), withoutTrackedTime );
               // The next piece starts the day after monthEnd, the 1st of the following month; the
               // loop ends once that day is after end.
               month = new DateTime( monthEnd );
               month.add( Calendar.DAY_OF_YEAR, 1 );
            }
         }
         else {
            addLine( result, job, begin, end, null, withoutTrackedTime );
         }
      }
      return result;
   }

   private void addLine( CollectionDocument result, Document job, DateTime begin, DateTime end, String period,
                        boolean withoutTrackedTime ) {
      Job jobUtil = new Job( job );
      // actual is the time tracked on the job from begin to end and planned is the estimate for
      // the same span. A failing estimate is logged and leaves planned at 0.0, so the line then
      // shows no occupation.
      double actual = jobUtil.getWorkingTime( begin, true, end, true, null, false );
      double planned = 0.0;
      try {
         DateTime endExclusive = end == null ? null : new DateTime( end );
         planned = jobUtil.getEstimatedWorkingTime( begin, endExclusive );
      }
      catch ( DatastoreException ex ) {
         application.log( ex );
      }
      catch ( IllegalArgumentException ex ) {
         application.log( ex );
      }
      // A job without tracked time is dropped unless withoutTrackedTime is set, and even then a
      // monthly line (period not null) is dropped when nothing is planned. Example: actual 0 and
      // planned 0 keeps a whole-period line with the flag but drops the monthly one; actual 0 and
      // planned 12 is kept only with the flag.
      if ( actual == 0.0 && ( !withoutTrackedTime || planned == 0.0 && period != null ) ) {
         return;
      }
      Document line = application.create( chartDocumentType );
      // Employee and Project values are copied from the job as they are, while the job itself is
      // stored as a link.
      line.setValue( "Employee", job.getValue( "Employee" ) );
      line.setValue( "Project", job.getValue( "Project" ) );
      line.setValue( "Job", new Value( job.createDocumentLink() ) );
      if ( period != null ) {
         line.setValue( "Period", period );
      }
      line.setValue( "PlannedTime", planned );
      line.setValue( "ActualTime", actual );
      // Difference is negative when less was tracked than planned: actual 6 and planned 8 give -2.
      line.setValue( "Difference", actual - planned );
      // Occupation is the tracked share of the planned time in percent, so 6 of 8 gives 75.0; it
      // stays unset when nothing is planned, which avoids a division by zero.
      if ( planned > 0.0 ) {
         line.setValue( "Occupation", actual / planned * 100.0 );
      }
      result.addDocument( line );
   }

   @Override
   public void registerChart() {
      // Registered under two chart groups with two different action names, and both run this
      // class.
      ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeOccupation", getClass() );
      ChartRegistry.registerChart( "ProjectChart", "PerformEmployeeOccupationChart2", getClass() );
   }

   public byte getType() {
      return 2;
   }

   @Override
   public DocumentTemplate[] createReportSamples() {
      // The session line template serves as the sample data layout when the report is designed.
      return new DocumentTemplate[] { application.getTemplate( chartDocumentType ) };
   }

   @Override
   public boolean isDesigneableReport() {
      return true;
   }

   @Override
   public void createSessionTemplates( Application application ) {
      // Builds the template only if none exists yet, so the instance that creates it decides
      // whether Period is visible for later instances too.
      if ( application.getTemplate( chartDocumentType ) == null ) {
         try {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            // The field list mirrors what addLine sets. Employee is the only descriptive field,
            // the three times are durations, and Occupation is a plain float percentage.
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=1" );
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
            dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
            dh.put( "FieldName=Period IsKey=0 Type=STRING Descriptive=0" + ( showTimePeriods ? "" : " Visible=0" ) );
            dh.put( "FieldName=PlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=Occupation IsKey=0 Type=FLOAT Descriptive=0" );
            Templates.addSessionTemplate( application, "Default", createChartTemplate( dh.getDocument( application ) ) );
         }
         catch ( DuplicateValueException ex ) {
            application.log( ex );
         }
      }
   }

   @Override
   public void createGlobalTemplates() {
   }

}
