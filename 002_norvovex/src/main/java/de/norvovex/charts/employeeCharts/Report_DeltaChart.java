/*
 * Builds a per-employee chart that compares expected working hours with hours actually recorded,
 * both in total and on project jobs. The public evaluate reads the filtered source data and uses
 * sort to group WorkingTime and time-tracking documents by employee link. fillReportDocuments then
 * makes one DeltaChart line for each permitted employee, and the protected evaluate overload
 * computes that line's figures. The public evaluate finally writes a report, and optionally a
 * chart image, into the downloadable charts directory. The constructor sets the shared flags from
 * the customization, and setPerformingSource can relax the access rule before evaluate runs.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.OccupationChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/** The capacities chart of projectile. */
public class Report_DeltaChart extends AbstractReportBasedChart
{
   /** The chart document type. */
   private static final String chartDocumentType = "DeltaChart";

   /** Whether access to the employee documents is required. */
   private boolean requireEmployeeAccess;

   /** Whether the capacity is shown in percent instead of normalized to 1. */
   private boolean showPercentageValues;


   /**
    * The capacities report without an application.
    */
   public Report_DeltaChart()
   {
   }


   /**
    * The capacities report for the given application.
    */
   public Report_DeltaChart( Application application )
   {
      // Passes the DeltaChart document type to the base class, which is the same type used to
      // create line documents and to look up the template.
      super( application, chartDocumentType );

      // Defaults to checking access, so only employees the user may see, or the user's
      // subordinates, get a line; setPerformingSource is the only place that turns this off.
      requireEmployeeAccess = true;

      // Percent is the default; the customization below may switch to a ratio normalized to 1 (for
      // example 0.75 instead of 75).
      showPercentageValues = true;

      // The customization document is looked up by the simple class name of Projectile, and its
      // keys are optional.
      Projectile projectile = application.getComponentOfType( Projectile.class );
      Document config = projectile.getCustomization( Projectile.class
         .getSimpleName() );

      // A value is read only if the key exists, so a missing key keeps the default set just above.
      if ( config.hasValue( "ChartsShowPercentageValues" ) ) {
         showPercentageValues = config.booleanValue( "ChartsShowPercentageValues" );
      }
      // The showAllAbsences field initializer (false) runs right after super() and before this
      // body, so this assignment is not overwritten; the flag is later passed to
      // Employee.getTimes.
      if ( config.hasValue( "EmployeeDeltaAllAbsences" ) ) {
         showAllAbsences = config.booleanValue( "EmployeeDeltaAllAbsences" );
      }

      // Registers the DeltaChart session template if the application has none yet, so line
      // documents created later have their fields defined.
      createSessionTemplates( application );
   }


   @Override
   public void setPerformingSource( String source )
   {
      // Only the exact source "TimeTracker" lifts the access requirement; any other value,
      // including null, leaves the current setting in place and never turns it back on.
      if ( source != null && source.equals( "TimeTracker" ) ) {
         requireEmployeeAccess = false;
      }
   }


   /**
    * Evaluate the delta chart.
    */
   public boolean evaluate( Document parameters, ChartResult result )
   {
      // get Report Data
      ChartInputDataFilter filter = new ChartInputDataFilter( application, new OccupationChartFilter( application ), Fullname.fullname( "./config/charts/Empty.xml" ) );

      // The map is keyed by document type name; this class reads the "Employee" and "Job" entries,
      // and either may be absent.
      Map<String, CollectionDocument> inputData = filter.getSourceData( parameters, requireEmployeeAccess );

      // Groups working times and tracked job time by employee link; an employee with no such data
      // has no key here.
      Map<DocumentLink, CollectionDocument> sorted = sort( inputData );
      ValueList employeeCollection = new ValueListImpl();
      Iterator<DocumentLink> employees = sorted.keySet().iterator();

      // Seeds the employee list from the keys of the grouped data, so it holds only employees who
      // have some recorded data.
      while ( employees.hasNext() ) {
         DocumentLink employeeLink = employees.next();
         employeeCollection.add( new Value( employeeLink ), ( byte ) 1 );
      }
      // An explicit Employee filter replaces that list, so filtered employees without data still
      // get a line and employees outside the filter are dropped.
      if ( inputData.containsKey( "Employee" ) ) {
         employeeCollection = ( inputData.get( "Employee" ) ).getCollection();
      }
      employeeCollection.sort( application.getDescriptiveSorting() );

      // May be null when no Job filter was given; the per-employee evaluate then queries that
      // employee's jobs itself.
      CollectionDocument allJobs = inputData.get( "Job" );
      CollectionDocument reportData = fillReportDocuments( employeeCollection, parameters, sorted, allJobs );

      ReportDefinition reportDefinition = getReportDefinition( getTemplateName(), parameters );

      // At least one line is required; an empty result skips report generation and falls through
      // to the "No data found" error below.
      if ( reportData.getDocumentCount() > 0 ) {
         Document line = reportData.getDocument( 0 );
         DocumentTemplate template = line.getTemplate();

         // The first line's template serves the whole report; if the line has none, a chart
         // template is derived from the line.
         if ( template == null ) {
            template = createChartTemplate( line );
         }
         reportDefinition.setTemplate( template );

         OutputFormat format = OutputFormat.DEFAULT;

         try {
            // A missing or null Display keeps DEFAULT, and CHART is mapped back to DEFAULT because
            // the chart picture is produced separately as an image report.
            if ( !parameters.getValue( "Display" ).isNull() ) {
               format = OutputFormat.forName( parameters.stringValue( "Display" ) );
               if ( format == OutputFormat.CHART ) {
                  format = OutputFormat.DEFAULT;
               }
            }
         } catch ( ClassNotFoundException ex ) {
            application.log( ex );
            format = OutputFormat.DEFAULT;
         }

         // This image definition is only filled and used when WithImage is true.
         BasicReportDefinition imageDefinition = new BasicReportDefinition( "DeltaChartImage", application );

         if ( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) ) {
            // Width is read without a presence check, while Height falls back to 600 when it is
            // missing or null.
            int width = parameters.intValue( "Width" );
            int height = 600;

            if ( parameters.hasValue( "Height" ) && !parameters.getValue( "Height" ).isNull() ) {
               height = parameters.intValue( "Height" );
            }

            // The chart type defaults to 2; a given ChartType is read as a string and converted to
            // an int through a Value.
            int chartType = 2;
            if ( parameters.hasValue( "ChartType" ) && !parameters.getValue( "ChartType" ).isNull() ) {
               chartType = new Value ( parameters.stringValue( "ChartType" ) ).intValue();
            }
            imageDefinition.setDocumentType( chartDocumentType );
            imageDefinition.setChartType( (byte) chartType );
            imageDefinition.setChartFileFormat( ( byte ) 0 );
            imageDefinition.setChartHeight( height );
            imageDefinition.setChartWidth( width );

            // The first column is the employee caption, and the six measure columns below follow
            // it in the same order as the line fields.
            imageDefinition.add( application.getCaption( "Document", "Employee" ), true, ( byte ) 0, false, null, application.getCaption( "Document", "Employee" ), 1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            String caption =
            application.getCaption( "Document", "EstimatedWorkingTimeTotal[h]" );
            // Spaces become underscores only in the column name; the display caption passed later
            // in the same call keeps the original text.
            caption = StringUtils.change( " ", "_", caption );

            imageDefinition.add( caption, true, ( byte ) 0, false, null, application.getCaption( "Document", "EstimatedWorkingTimeTotal[h]" ), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption =
            application.getCaption( "Document", "ActualWorkingTimeTotal[h]" );
            caption = StringUtils.change( " ", "_", caption );

            imageDefinition.add( caption, true, ( byte ) 0, false, null, application.getCaption( "Document", "ActualWorkingTimeTotal[h]" ), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption =
            application.getCaption( "Document", "DifferenceWorkingTimeTotal[h]" );
            caption = StringUtils.change( " ", "_", caption );

            imageDefinition.add( caption, true, ( byte ) 0, false, null, application.getCaption( "Document", "DifferenceWorkingTimeTotal[h]" ), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption =
            application.getCaption( "Document", "EstimatedWorkingTimeProject[h]" );
            caption = StringUtils.change( " ", "_", caption );

            imageDefinition.add( caption, true, ( byte ) 0, false, null, application.getCaption( "Document", "EstimatedWorkingTimeProject[h]" ), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption =
            application.getCaption( "Document", "ActualWorkingTimeProject[h]" );
            caption = StringUtils.change( " ", "_", caption );

            imageDefinition.add( caption, true, ( byte ) 0, false, null, application.getCaption( "Document", "ActualWorkingTimeProject[h]" ), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption =
            application.getCaption( "Document", "DifferenceWorkingTimeProject[h]"
            );
            caption = StringUtils.change( " ", "_", caption );

            imageDefinition.add( caption, true, ( byte ) 0, false, null, application.getCaption( "Document", "DifferenceWorkingTimeProject[h]" ), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            // The image report uses the same line template as the main report, again falling back
            // to a derived chart template.
            if ( reportData.getDocumentCount() > 0 ) {
               Document line1 = reportData.getDocument( 0 );
               DocumentTemplate template1 = line1.getTemplate();

               if ( template1 == null ) {
                  template1 = createChartTemplate( line1 );
               }
               imageDefinition.setTemplate( template1 );
            }
         }
         // The first of the returned downloadable directories receives every generated file.
         String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
         String outputDirectory = fileNames[0];
         String urlBase = null;

         // Servlet applications use their own servlet URL as link base; other applications use the
         // ApplicationURL system property, turned into a string by concatenation.
         if ( application instanceof ServletApplication ) {
            urlBase = ( ( ServletApplication ) application ).getServletURL();
         }
         else {
            urlBase = "" + ( application.getSystemProperty( "ApplicationURL" ) );
         }

         try {
            // The main report is built from the line documents in the chosen output format with
            // the request parameters.
            Report report =
            Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
            TokenStream parameterInfo = new TokenStream();
            
            File imageFile = null;
            // The image is generated before the footer is assembled so that its file can be
            // embedded; only the first file of the generated set is used.
            if ( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) ) {
               Report imageReport =
                  new ChartReport( application, reportData, imageDefinition );

               Fileset imageReportFiles = imageReport.generate( outputDirectory );
               imageFile = imageReportFiles.get(0);
               Image image = new Image( imageFile.getAbsolutePath() );
               // A one-column table holding a single blank cell is written before and after the
               // image to give it spacing in the footer.
               Table emptyLine = new Table (1);
               parameterInfo.write( emptyLine );
               parameterInfo.write(new SimpleCell (" "));
               parameterInfo.close( emptyLine );
               parameterInfo.write( image );
               parameterInfo.write( emptyLine );
               parameterInfo.write(new SimpleCell (" "));
               parameterInfo.close( emptyLine );
            }
            // Default chart parameter information is appended after the optional image.
            ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
            Block reportFooter = report.getReportFooter();

            // Any footer the report already had is evaluated and flushed after the image and
            // parameters, so its content is kept once the footer is replaced.
            if ( reportFooter != null ) {
               reportFooter.evaluate( null ).flush( parameterInfo );
            }
            report.setReportFooter( parameterInfo );
            // The image file is added apart from the report files; the flag passed with it is true
            // only for HTML and VIEW output.
            result.addFiles( report.generate( outputDirectory ) );
            if ( imageFile != null ) {
               result.addFile( imageFile, ( format == OutputFormat.HTML || format == OutputFormat.VIEW ) );
            }
         }
         catch ( ParseException ex ) {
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
         catch ( BaseException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }
         // Returns true whenever lines existed, even if generation failed, so callers must check
         // the result's validity as well.
         return true;
      }

      // Reached only when no employee produced a line, for example when every one was filtered out
      // by the access or date checks.
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
   }


   /**
    * Fill the document that represents that bar item in the chart.
    */
   protected CollectionDocument fillReportDocuments( ValueList employeeCollection, Document parameters, Map<DocumentLink, CollectionDocument> sorted, CollectionDocument allJobs )
   {
      //get Timewindow
      DateTime begin = null;

      // Start and End are optional; a null bound leaves that side of the time window open.
      if ( !parameters.getValue( "Start" ).isNull() ) {
         begin = parameters.dateValue( "Start" );
      }

      DateTime end = null;

      if ( !parameters.getValue( "End" ).isNull() ) {
         end = parameters.dateValue( "End" );
      }

      // Subordinates of the current user pass the access check even when their access level is
      // below 2.
      Document user = projectile.getUser();
      ValueList subordinates = Employee.getUnitSubordinates( user, application );
      CollectionDocument result = new CollectionDocumentImpl( application, false );

      // Walks the list in its descriptive sort order, so the lines keep that order.
      for ( int empIndex = 0; empIndex < employeeCollection.size(); empIndex++ ) {
         DocumentLink employeeLink = ( employeeCollection.get( empIndex ) ).documentLinkValue();

         Document employeeDoc = null;

         // A load failure is only logged; employeeDoc stays null and the employee is skipped by
         // the checks below.
         try {
            employeeDoc = application.getDocument( employeeLink );
         }
         catch ( DatastoreException ex ) {
            application.log( ex );
         }
         catch ( AccessException ex ) {
            application.log( ex );
         }

         // checks
         if ( 
           // has access to the employee?
           employeeDoc != null 
           // employee access is not required
           && ( !requireEmployeeAccess 
                // OR has access level 2 or higher OR represents a subordinate
                || ( employeeDoc.getAccess() >= 2 ||
                     subordinates.contains( new Value( employeeLink ) ) )) 
           && ( !projectile.getSettings().getFilterJoiningLeavingDate() || 
            // employee was present during the reporting period (if activated in the settings)
              Employee.checkEmployeeDates( employeeDoc, begin, end ) ) ) {

            // Reached only when the employee could be loaded, passed the access rule, and, if the
            // joining and leaving date filter is enabled in the settings, was present in the
            // window.
            Document lineDoc = application.create( chartDocumentType );

            // The name is "Name, FirstName", for example "Smith, Anna"; with only a first name it
            // becomes ", Anna", and with neither it stays empty.
            String employeeName = "";

            if ( !employeeDoc.getValue( "Name" ).isNull() ) {
               employeeName = employeeDoc.stringValue( "Name" );
            }

            if ( !employeeDoc.getValue( "FirstName" ).isNull() ) {
               employeeName = employeeName + ", " + employeeDoc.stringValue( "FirstName" );
            }

            // Employees without grouped data get an empty collection, so their actual times come
            // out as zero and not as an error.
            CollectionDocument employeeData = new CollectionDocumentImpl( application, false );

            if ( sorted.containsKey( employeeLink ) ) {
               employeeData = sorted.get( employeeLink );
            }

            // Figures are filled first, then the name and link, and only then is the line added to
            // the result.
            evaluate( employeeDoc, employeeData, lineDoc, begin, end, allJobs );
            lineDoc.setValue( "EmployeeName", employeeName );
            lineDoc.setValue( "Employee", employeeDoc.createDocumentLink() );
            result.addDocument( lineDoc );
         }
      }
      return result;
   }


   /**
    * Group the working time and time tracking documents by employee.
    */
   protected Map<DocumentLink, CollectionDocument> sort( Map<String, CollectionDocument> raw )
   {
      // sorted maps employee links to their mixed data, while jobsHT temporarily maps job links to
      // their time-tracking documents.
      Map<DocumentLink, CollectionDocument> sorted = new HashMap<DocumentLink, CollectionDocument>();
      Hashtable<DocumentLink, CollectionDocument> jobsHT = new Hashtable<DocumentLink, CollectionDocument>();
      CollectionDocument timetrackings = new CollectionDocumentImpl( application, false );
      CollectionDocument workingTimes = new CollectionDocumentImpl( application, false );

      DateTime begin = null;

      // The time window comes from parameters() here and not from the parameters passed to
      // evaluate, and missing bounds stay open.
      if ( !parameters().getValue( "Start" ).isNull() ) {
         begin = parameters().dateValue( "Start" );
      }

      DateTime end = null;

      if ( !parameters().getValue( "End" ).isNull() ) {
         end = parameters().dateValue( "End" );
      }

      // With a Job filter, time tracking is loaded only for those jobs, in query packages through
      // bulkLoad, without access control.
      CollectionDocument filteredJobs = raw.get( "Job" );

      if ( filteredJobs != null ) {
         Vector<DocumentLink> jobsVector = new Vector<DocumentLink>();

         for ( int i = 0; i < filteredJobs.getDocumentCount(); i++ ) {
            jobsVector.add( filteredJobs.getDocumentLink( i ) );
         }

         Query query = new Query();

         query.setAccessControl( false );
         query.setDocumentType( DocumentType.TIME_TRACKING_DONE );

         if ( begin != null ) {
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
         }

         if ( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
         }

         query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         timetrackings =
         projectile.bulkLoad( query, projectile.getQueryPackages( "Job", "=", jobsVector ) );

      }
      else {
         // Without a Job filter, every finished time-tracking document in the window is loaded,
         // also without access control.
         Query query = new Query();

         query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
         query.setAccessControl( false );

         if ( begin != null ) {
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
         }

         if ( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
         }

         query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         timetrackings = application.performQuery( query );
      }

      // With an Employee filter, working times are loaded only for those employees, again in query
      // packages.
      CollectionDocument filteredEmployees = raw.get( "Employee" );

      if ( filteredEmployees != null ) {
         Vector empsVector = new Vector();

         for ( int i = 0; i < filteredEmployees.getDocumentCount(); i++ ) {
            empsVector.add( filteredEmployees.getDocument( i ).createDocumentLink() );
         }

         Query query = new Query();

         query.setDocumentType( "WorkingTime" );

         if ( begin != null ) {
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
         }

         if ( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
         }

         // One "Presence !=" condition per preliminary absence type keeps preliminary absences out
         // of the working times.
         List preliminaryAbsences = WorkingTimeType.getAllPreliminary();

         for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext();) {
           WorkingTimeType type = (WorkingTimeType) iterator.next();

           query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }

         query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

         workingTimes =
         projectile.bulkLoad( query, projectile.getQueryPackages( "Employee", "=", empsVector ) );

      }
      else {
         // Without an Employee filter, all working times in the window are loaded, with the same
         // preliminary-absence exclusion.
         Query query = new Query();

         query.setDocumentType( "WorkingTime" );

         if ( begin != null ) {
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
         }

         if ( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
         }

         List preliminaryAbsences = WorkingTimeType.getAllPreliminary();

         for (Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext();) {
           WorkingTimeType type = (WorkingTimeType) iterator.next();

           query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }
         query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         workingTimes = application.performQuery( query );
      }

      // Sort tracking documents according to key
      // One key is DocumentLink to the Job

      for ( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {
         // Tracking documents carry a job link and not an employee link, so they are first grouped
         // by job and assigned to employees further down.
         Document tracking = timetrackings.getDocument( i );

         DocumentLink job = tracking.documentLinkValue( "Job" );

         CollectionDocument trackingJob = jobsHT.get( job );

         if ( trackingJob == null ) {
            trackingJob = new CollectionDocumentImpl( application, false );
            jobsHT.put( job, trackingJob );
         }
         trackingJob.addDocument( tracking );
      }

      // Now Sort the WorkingTime Documents, using the Key, that the DocumentLink to the Employee

      for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
         // Working times carry the employee link directly and go straight into that employee's
         // collection.
         Document working = workingTimes.getDocument( i );

         DocumentLink empLink = working.documentLinkValue( "Employee" );

         CollectionDocument trackingEmployee = sorted.get( empLink );

         if ( trackingEmployee == null ) {
            trackingEmployee = new CollectionDocumentImpl( application, false );
           sorted.put( empLink, trackingEmployee );
         }
         trackingEmployee.addDocument( working );
      }

      // load the tracked jobs and add their tracking documents to the job's employee
      Enumeration jobList = jobsHT.keys();
      // Holds the first key of each tracked job for the string-based package query; if a lookup
      // fails, it is logged and a null key is added.
      Vector jobsVector = new Vector();

      while ( jobList.hasMoreElements() ) {
         DocumentLink jobName = ( DocumentLink ) jobList.nextElement();

         String jobKey = null;
         try {
            jobKey = Links.getFirstKey(application, jobName);
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }

         jobsVector.add( jobKey );
      }

      Query q = new Query();

      q.setDocumentType( "Job" );
      // Access control on the job query is the inverse of requireEmployeeAccess, so it is enabled
      // only when the source is the time tracker.
      q.setAccessControl( !requireEmployeeAccess );

      DocumentTemplate jobTemplate = application.getTemplate( "Job" );
      // The standby condition is added only if the Job template has a StandbyMode field.
      if ( jobTemplate.hasValue( "StandbyMode" ) ) {
         q.add ( Job.getStandbyExpression() );
      }

      CollectionDocument localJobs = projectile.bulkLoad( q, projectile.getQueryPackagesString( "Job", "=", jobsVector) );

      // Each loaded job hands its tracking collection to the job's employee; tracking for jobs the
      // query did not return never reaches any employee.
      for ( int j = 0; j < localJobs.getDocumentCount(); j++ ) {
         Document job = localJobs.getDocument( j );
         DocumentLink empLink = job.documentLinkValue( "Employee" );
         CollectionDocument trackingEmployee = sorted.get( empLink );

         if ( trackingEmployee == null ) {
            trackingEmployee = new CollectionDocumentImpl( application, false );
            sorted.put( empLink, trackingEmployee );
         }
         trackingEmployee.add( jobsHT.get( job.createDocumentLink() ), false );
      }

      // Each value mixes WorkingTime documents and time-tracking documents; the per-employee
      // evaluate splits them again by document type.
      return sorted;
   }


   /**
    * Fills one chart line for an employee: projects worked on, expected and actual total hours,
    * planned and actual project hours, their differences, and the capacity.
    */
   protected void evaluate( Document employee, CollectionDocument employeeData, Document lineDoc, DateTime begin, DateTime end, CollectionDocument allJobs )
   {
      Sorting sorting = new Sorting( application );

      sorting.sort( "Date", true );
      // Sorts the employee's data by Date before it is split into the two collections.
      employeeData.sort( sorting.getComparator( application ) );

      DocumentLink employeeLink = employee.createDocumentLink();

      CollectionDocument workingTimes = new CollectionDocumentImpl( application, false );
      CollectionDocument timeTracking = new CollectionDocumentImpl( application, false );

      // Presences excluded from flex time are read per employee and compared against each working
      // time's Presence value.
      List<Value> excludeFromFlexTimePresences = WorkingTimeType.excludedPresencesForFlexTime( application, employee ); 
      for ( int i = 0; i < employeeData.getDocumentCount(); i++ ) {
         Document data = employeeData.getDocument( i );
         // Working times with an excluded presence are dropped; any document that is not a
         // WorkingTime is treated as time tracking.
         if ( data.getType().equals( "WorkingTime" ) ) {
            if ( !excludeFromFlexTimePresences.contains( data.getValue( "Presence" ) ) ) {
               workingTimes.addDocument( data );
            }
         }
         else {
            timeTracking.addDocument( data );
         }
      }


      CollectionDocument jobs = null;

      sorting.sort( "Project", true );

      // When a Job collection came from the filter, the employee's jobs are picked from it in
      // memory; otherwise they are queried, with the same inverse access rule as in sort.
      if ( allJobs != null ) {
         Query q = new Query();

         q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( employeeLink ) ) );
         DocumentTemplate jobTemplate = application.getTemplate( "Job" );
         if ( jobTemplate.hasValue( "StandbyMode" ) ) {
            q.add ( Job.getStandbyExpression() );
         }

         jobs = allJobs.filterDocuments( q );
      }
      else {
         //here we will have to do a query - the jobs are unsorted

         Query q = new Query();
         DocumentTemplate jobTemplate = application.getTemplate( "Job" );
         if ( jobTemplate.hasValue( "StandbyMode" ) ) {
            q.add ( Job.getStandbyExpression() );
         }
         q.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( employeeLink ) ) );
         q.setDocumentType( "Job" );
         q.setAccessControl( !requireEmployeeAccess );

         jobs = application.performQuery( q );
      }

      // Keyed by project caption, so project names come out alphabetically and jobs of the same
      // project give a single entry.
      TreeMap projects = new TreeMap();

      for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
         DocumentLink jobLink = jobs.getDocumentLink( i );
         // Each job link carries the same access setting as the job query before it is loaded.
         jobLink.setAccessControl( !requireEmployeeAccess );

         Document job = null;
         try {
            job = application.getDocument( jobLink );
         }
         catch ( AccessException e ) {
            // Jobs the user may not read are skipped silently; datastore errors are handled and
            // skipped too, so one bad job does not stop the line.
            continue;
         }
         catch ( DatastoreException e ) {
            application.handleException( e );
            continue;
         }

         if ( !job.getValue( "Project" ).isNull() ) {
            projects.put( application.getCaption( job.documentLinkValue( "Project" ), false ), job.getValue( "Project" ) );
         }
      }

      // The newline-separated names and the project values are built from the same ordered keys,
      // so both fields list projects in the same order.
      StringList projectString = new StringList( "\n" );
      ValueList projectsCollection = new ValueListImpl( application );
      Iterator iterator = projects.keySet().iterator();

      while ( iterator.hasNext() ) {
         String key = (String) iterator.next();

         projectString.add( key );
         projectsCollection.add( (Value) projects.get( key ) );
      }

      Employee employeeUtil = new Employee( employee );

      // The end bound is moved forward one day for the employee's expected time, so the End day
      // itself counts, for example 1 to 31 becomes 1 to 32 exclusive.
      DateTime localEnd = new DateTime( end );

      localEnd.add( Calendar.DAY_OF_YEAR, 1 );

      double workingHoursSumEmployee = 0.0d; // time in h

      try {
         // On a datastore failure the exception is handled and the expected total stays 0, which
         // later makes Capacity "N/A".
         workingHoursSumEmployee = employeeUtil.getEstimatedWorkingTime( begin, localEnd, null, null );
      }
      catch ( DatastoreException ex ) {
         application.handleException( ex );
      }

      lineDoc.setValue( "ProjectNames", projectString.toString() );
      lineDoc.setValue( "Projects", projectsCollection );

      double projectTimeTotal = 0.0;

      // Sums each job's estimated working time over begin to end, using the unshifted end; a
      // failed job is logged and counts as 0.
      for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
         Document job = jobs.getDocument( i );
         double estimatedWorkingTime = 0.0;

         try {
            estimatedWorkingTime = ( new Job( job ) ).getEstimatedWorkingTime( begin, end );
         }
         catch ( DatastoreException ex ) {
            application.log( ex );
         }
         projectTimeTotal += estimatedWorkingTime;
      }

      // Employee.getTimes returns the total actual hours at index 0 and the project hours at index
      // 1.
      double[] employeeTimes = Employee.getTimes( timeTracking, workingTimes, application, showAllAbsences );
      double projectTimeActual = employeeTimes[1];
      double totalTimeActual = employeeTimes[0];

      lineDoc.setValue( "EstimatedWorkingTimeTotal[h]", workingHoursSumEmployee );
      lineDoc.setValue( "ActualWorkingTimeTotal[h]", totalTimeActual );

      // A negative difference means too few hours, for example 150 actual minus 160 expected gives
      // -10.
      double difference = totalTimeActual - workingHoursSumEmployee;

      lineDoc.setValue( "DifferenceWorkingTimeTotal[h]", difference );
      lineDoc.setValue( "EstimatedWorkingTimeProject[h]", projectTimeTotal );
      lineDoc.setValue( "ActualWorkingTimeProject[h]", projectTimeActual );

      difference = ( projectTimeActual - projectTimeTotal );
      lineDoc.setValue( "DifferenceWorkingTimeProject[h]", difference );
      // Capacity is project hours over expected total hours, for example 120 / 160 gives 75 in
      // percent mode or 0.75 otherwise; a zero total yields the string "N/A" and no division.
      if ( workingHoursSumEmployee != 0 ) {
         if ( showPercentageValues ) {
            lineDoc.setValue( "Capacity", ( projectTimeActual / workingHoursSumEmployee ) * 100 );
         }
         else {
            lineDoc.setValue( "Capacity", ( projectTimeActual / workingHoursSumEmployee ) );
         }
      }
      else {
         lineDoc.setValue( "Capacity", "N/A" );
      }
   }


   @Override
   public void registerChart()
   {
      // Registers this class as an EmployeeChart under the action name PerformReportDeltaChart.
      ChartRegistry.registerChart( "EmployeeChart", "PerformReportDeltaChart", getClass() );
   }


   public byte getType()
   {
      return 2;
   }


   public String getTemplateName()
   {
      // The template name equals the chart document type, so the report definition and the sample
      // template both use DeltaChart.
      return chartDocumentType;
   }


   @Override
   public DocumentTemplate[] createReportSamples()
   {
      // A single sample is offered: the current DeltaChart template, which is null if it has not
      // been created yet.
      DocumentTemplate samples[] = new DocumentTemplate[1];

      samples[0] = application.getTemplate( chartDocumentType );
      return samples;
   }


   @Override
   public boolean isDesigneableReport()
   {
      return true;
   }


   @Override
   public void createSessionTemplates( Application application )
   {
      // A local flag that shadows the field, read again from the customization because the
      // constructor calls this method after setting the field.
      boolean showPercentageValues = true;
      Projectile projectile = application.getComponentOfType( Projectile.class );
      Document config = projectile.getCustomization( Projectile.class
         .getSimpleName() );

      if ( config.hasValue( "ChartsShowPercentageValues" ) ) {
         showPercentageValues = config.booleanValue( "ChartsShowPercentageValues" );
      }

      // The template is built only once per application; the capacity caption chosen then stays
      // until the template is gone.
      if ( application.getTemplate( chartDocumentType ) == null ) {
         DocumentHelper dh = new DocumentHelper();

         // Each entry describes one field; the names must match the values set on the line
         // documents in the per-employee evaluate.
         dh.put( "DocumentType=" + chartDocumentType );
         dh.put( "FieldName=EmployeeName IsKey=0 Type=STRING Descriptive=0" );
         dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
         dh.put( "FieldName=ProjectNames IsKey=0 Type=STRING Descriptive=0" );
         dh.put( "FieldName=Projects IsKey=0 Type=COLLECTION Descriptive=0" );
         dh.put( "FieldName=EstimatedWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
         dh.put( "FieldName=ActualWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
         dh.put( "FieldName=DifferenceWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
         dh.put( "FieldName=EstimatedWorkingTimeProject[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
         dh.put( "FieldName=ActualWorkingTimeProject[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
         dh.put( "FieldName=DifferenceWorkingTimeProject[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
         // Only the caption of Capacity changes with the percentage setting; the field name and
         // its two-decimal float type stay the same.
         if ( showPercentageValues ) {
            dh.put( "FieldName=Capacity Caption=Capacity[o/o] IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
         }
         else {
            dh.put( "FieldName=Capacity Caption=Capacity[norm_To_1] IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
         }
         Document template = dh.getDocument( application );
         // The helper document is turned into a chart template and added as a session template
         // under "Default".
         Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
      }
   }

   @Override
   public void createGlobalTemplates()
   {
   }

   /**
    * Whether all absences are taken into account.
    */
   private boolean showAllAbsences = false;
}
