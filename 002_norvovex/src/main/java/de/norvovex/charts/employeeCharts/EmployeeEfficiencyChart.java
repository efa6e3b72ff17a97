/*
 * Builds a per-employee efficiency report for a date range that compares tracked, assessable and
 * billed hours against each employee's estimated working time. evaluate reads the filtered project
 * and employee selection and passes it to fillReportDocuments. That method gathers jobs through
 * getJobs and their done time trackings through getTimeTrackings, sorts each job's project into
 * "external" or "internal", and sums hours per employee link in createBilledTimes and
 * createTimesCache. Each employee with nonzero estimated working time becomes one row whose fields
 * match the session template that createSessionTemplates registers. evaluate then renders those
 * rows through the report definition into files under a downloadable charts directory.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart showing the efficiency of a selection of employees,
 * i.e. the actual/assessable/billed time in relation to the estimated working time.
 */
public class EmployeeEfficiencyChart extends AbstractReportBasedChart {


  /**
   * Document type name for the report document type.
   */
  private static final String chartDocumentType = "EmployeeEfficiencyChart";


  /**
   * Default constructor.
   */
  public EmployeeEfficiencyChart() {
    // Unlike the application constructor below, this one does not call createSessionTemplates, so
    // the row template for chartDocumentType is not registered by it.
    super();
  } // constructor

  /**
   * Registers the row template right after the base class is set up, so that rows built later with
   * application.create( chartDocumentType ) have their field definitions.
   */
  public EmployeeEfficiencyChart( Application application ) {
    super( application, chartDocumentType );
    createSessionTemplates( application );
  } // constructor


  /**
   * Creates and fills the resources for the report.
   * 
   * @param parameters input data document
   * @param result result object, will contain generated files
   */
  public boolean evaluate ( Document parameters, ChartResult result ) {

    // The Projectile component is needed here only to reduce the selected projects to their top
    // projects.
    Projectile projectile = application.getComponentOfType( Projectile.class );

    // The input filter returns the selected documents as collections keyed by document type name.
    // Only "Project" and "Employee" are read, and either one may be absent, in which case it is
    // null.
    ChartInputDataFilter filter = 
    new ChartInputDataFilter( application, new Filter( application ), 
      application.fullname( "./config/charts/Empty.xml" ) );
    Map<String, CollectionDocument> data = filter.getSourceData( parameters );

    DateTime begin = parameters.dateValue( "Start" ); 
    DateTime end = parameters.dateValue( "End" ); 
    // The end date gets its midnight flag set before it becomes the inclusive upper bound of the
    // time tracking query and of the working time estimate.
    end.setMidnight( true );

    CollectionDocument projects = data.get( "Project" );
    if ( projects != null ) {
      // Replaces the selection with its top projects, so getJobs later collects jobs per top
      // project.
      projects = projectile.getTopProjects( projects );
    } 
    CollectionDocument employees = data.get( "Employee" );
    CollectionDocument reportData = fillReportDocuments( projects, employees, begin, end );

    ReportDefinition reportDefinition = 
    getReportDefinition( chartDocumentType, parameters );

    // Sum rows are switched off; each row holds one employee's totals and percentages.
    reportDefinition.setShowTotals( ShowSums.NONE );

    if ( reportData.getDocumentCount() > 0 ) {

      // set template for columns
      Document line = reportData.getDocument( 0 );
      // Column layout comes from the first row's template. A chart template is built from that row
      // only when the row carries none.
      DocumentTemplate template = line.getTemplate();
      if ( template == null ) {
        template = createChartTemplate( line );
      } // if

      reportDefinition.setTemplate( template );

      byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

      // get target directory for image and PDF
      String fileNames[] = application.getDownloadableDirectories( "./charts", "$charts", true );
      // Only the first of the downloadable directories receives the generated image and PDF files.
      String outputDirectory = fileNames[ 0 ];

      String urlBase = null;
      // The base URL comes from the servlet when running as a servlet application; otherwise it
      // comes from the "ApplicationURL" system property, turned into a string by concatenation.
      if(  application instanceof ServletApplication )
        urlBase = ((ServletApplication)application).getServletURL();
      else
        urlBase = "" + application.getSystemProperty( "ApplicationURL" );      

      try {
        Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

        TokenStream parameterInfo = new TokenStream();
        // The footer is rebuilt so that the default parameter description comes first and any
        // footer text from the report definition is appended after it.
        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
        Block reportFooter = report.getReportFooter();
        if ( reportFooter != null )
          reportFooter.evaluate( null ).flush( parameterInfo );

        report.setReportFooter( parameterInfo );
        result.addFiles( report.generate( outputDirectory ) );
      } // try
      catch ( ParseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } // catch
      catch ( ApplicationException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } // catch
      catch ( IOException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } // catch
      catch ( BaseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } // catch
      return true;
    } // if
    else {
      // This branch is also taken when employees exist but every one of them has zero estimated
      // working time, because such employees produce no row.
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
    } // else
  } // evaluate


  /**
   * Returns one row per employee in the chartDocumentType layout. Jobs come from the selection,
   * and their projects are classified as external or internal. The time trackings of those jobs in
   * the range are loaded, and per-employee sums are built for billed time, tracked time and
   * assessable time (the latter only on external jobs). The sums are then set against estimated
   * working time. createBilledTimes runs first because, when no jobs were found, it loads jobs and
   * classifications that createTimesCache then relies on.
   */
  protected CollectionDocument fillReportDocuments(
    CollectionDocument projects, CollectionDocument employees, DateTime begin, DateTime end ) {

    CollectionDocument result = new CollectionDocument( application );

    // Holds a link to each job found. When it stays empty, getTimeTrackings falls back to all done
    // time trackings in the range.
    Vector jobsVector = new Vector();
    // Maps a job key to "external" or "internal". The first job seen with a given key decides the
    // entry, and later jobs with that key are not re-checked.
    Hashtable projectJobType = new Hashtable();

    CollectionDocument jobs = getJobs( projects, employees, begin, end );

    for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
      Document jobDoc = jobs.getDocument( jobIndex );
      String jobName = jobDoc.stringValue( "Job" );
      jobsVector.add( jobDoc.createDocumentLink() );

      if ( !jobDoc.getValue( "Project" ).isNull() ) {
        DocumentLink projectLink = jobDoc.documentLinkValue( "Project" );
        // The project is loaded with access control switched off on its link. An AccessException
        // is swallowed without logging and leaves projectDoc null, so that job gets no
        // classification.
        projectLink.setAccessControl( false );

        Document projectDoc = null;
        try {
          projectDoc = application.getDocument( projectLink );
        } catch ( AccessException ex ) {

        } catch ( DatastoreException ex ) {
          application.log( ex );
        } // catch        
        if ( projectDoc != null && !projectJobType.containsKey( jobName ) ) {
          if ( projectDoc.booleanValue( "External" ) ) {
            projectJobType.put( jobName, "external" );
          } else {
            projectJobType.put( jobName, "internal" );
          }  
        }
      } // if  
    } // for   

    CollectionDocument timeTrackings = getTimeTrackings( jobsVector, begin, end );


    // All three maps are keyed by the string form of the employee link. They accumulate hours
    // across every job and time tracking of that employee.
    TreeMap currentTimes = new TreeMap();
    TreeMap assessableTimes = new TreeMap();
    TreeMap billedTimes = new TreeMap();


    // Both helpers only count time on jobs whose project was marked "external" above or, for jobs
    // loaded from the time trackings, in createBilledTimes; jobs without a readable project get no
    // entry in projectJobType and add nothing to assessable or billed time.
    createBilledTimes( jobs, projectJobType, timeTrackings, begin, end, billedTimes );
    createTimesCache( timeTrackings, projectJobType, begin, end, currentTimes, assessableTimes );

    // Without an employee selection every active employee gets a row. getJobs received null here,
    // so in that case jobs came only from the selected projects.
    if ( employees == null ) {
      Query employeeQuery = new Query();
      employeeQuery.setDocumentType( "Employee" );
      employeeQuery.add( Query.exp( "Active", "=", new Value( true ) ) );
      employees = application.performQuery( employeeQuery );
    } // if  

    for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
      Document employeeDoc = employees.getDocument( employeeIndex );
      DocumentLink employeeLink = new DocumentLink( employeeDoc );    
      Employee employeeUtil = new Employee( employeeDoc );
      String firstName = "";
      String name = "";


      if ( !employeeDoc.getValue( "FirstName" ).isNull() )
        firstName = employeeDoc.stringValue( "FirstName" );

      if ( !employeeDoc.getValue( "Name" ).isNull() )
        name = employeeDoc.stringValue( "Name" );

      double actualTime = 0;
      double assessableTime = 0;
      double billedTime = 0;
      double workingTime = 0;

      // An employee missing from a map keeps 0 for that measure, for example an active employee
      // with no time tracked in the range.
      if ( currentTimes.containsKey( employeeLink.toString() ) ) {
        actualTime = (Double)currentTimes.get( employeeLink.toString() );
      } // if
      if ( assessableTimes.containsKey( employeeLink.toString() ) ) {
        assessableTime = (Double)assessableTimes.get( employeeLink.toString() );
      } // if
      if ( billedTimes.containsKey( employeeLink.toString() ) ) {
        billedTime = (Double)billedTimes.get( employeeLink.toString() );
      } // if

      try {
        // A datastore failure is logged and leaves workingTime at 0, which drops the employee from
        // the report.
        workingTime = employeeUtil.getEstimatedWorkingTime( begin, end, null, null );
      } catch ( DatastoreException ex ) {
        application.log( ex ); 
      }

      // Rows are written only for nonzero working time, which keeps the divisions below away from
      // zero. Worked example: 100 h estimated gives a base of 70 h for assessable and billed time
      // (70 %). Then 80 h actual gives 80 %, 49 h assessable gives 70 %, and 35 h billed gives 50
      // %.
      if ( workingTime != 0 ) {
        /*
         * Columns:
         * Id, Name, FirstName, EstWT, EstWT*0.7, ActualTime, ActualTime/EstWT, 
         * AssessableTime, AssessableTime/(EstWT*0.7), BilledTime, BilledTime/(EstWT*0.7)
         */
        Document lineDocument = application.create( chartDocumentType );
        // Id is the employee's index in the employees collection, so it has gaps wherever an
        // employee was skipped.
        lineDocument.setValue( "Id", employeeIndex );
        lineDocument.setValue( "Name", name );
        lineDocument.setValue( "FirstName", firstName );
        lineDocument.setValue( "EstimatedWorkingTimeTotal", workingTime );
        lineDocument.setValue( "EstimatedAssessableTime", workingTime * 0.7 );
        lineDocument.setValue( "ActualTimeH", actualTime );
        lineDocument.setValue( "PercentActualEstimated", ( ( actualTime / workingTime ) * 100 ) );
        lineDocument.setValue( "AssessableTime", assessableTime );
        lineDocument.setValue( "PercentAssessableEstimated", ( ( assessableTime / ( workingTime * 0.7 ) ) * 100 ) );
        lineDocument.setValue( "BilledTimes", billedTime );
        lineDocument.setValue( "PercentBilledEstimated", ( ( billedTime / ( workingTime * 0.7 ) ) * 100 ) );
        result.addDocument( lineDocument );
      } // if
    } // for

    return result;
  } // fillReportDocuments 

  /**
   * Sums billed time per employee link over all jobs classified "external". Each sum comes from
   * the Job helper over begin..end, not from the time trackings. When jobs is empty, the jobs
   * named by the time trackings are loaded into that same collection and classified first. This
   * changes the caller's jobs collection and projectJobType, which createTimesCache then reads.
   */
  private void createBilledTimes( CollectionDocument jobs, Hashtable projectJobType, 
    CollectionDocument timeTrackings, DateTime begin, DateTime end, TreeMap billedTimes ) {

    TreeMap relevantJobs = new TreeMap();

    // when no jobs were found, load the jobs referenced by the time trackings

    if ( jobs.getDocumentCount() == 0 ) {
      // A TreeMap collects each job key once, so a job with many time trackings is loaded only
      // once.
      for ( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {
        Document ttDoc = timeTrackings.getDocument( ttIndex );
        String jobName = null;
        try {
          jobName = Links.getFirstKey( application, ttDoc.documentLinkValue( "Job" ) );
        } catch ( DataNotFoundException ex ) {
          application.log( ex );
        }  

        // A job link that failed to resolve leaves jobName null and is skipped.
        if ( jobName != null && !relevantJobs.containsKey( jobName ) ) {
          relevantJobs.put( jobName, jobName );
        }
      } // for

      Iterator iterator = relevantJobs.values().iterator();
      while ( iterator.hasNext() ) {
        String jobName = (String)iterator.next();
        try {
          // Rebuilds the job link from its key in the "Default" store with type "Job". Access or
          // datastore failures are logged and skip just that job.
          DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( jobName ) );
          Document job = application.getDocument( jobLink );
          jobs.addDocument( job );
          String jobKey = job.stringValue( "Job" );
          if ( !job.getValue( "Project" ).isNull() && !projectJobType.containsKey( jobKey ) ) {
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            projectLink.setAccessControl( false );
            Document projectDoc = application.getDocument( projectLink );
            if ( projectDoc != null ) {
              projectJobType.put( jobKey, projectDoc.booleanValue( "External" ) ? "external" : "internal" );
            }
          }
        } catch ( AccessException ex ) {
          application.log( ex );
        } catch ( DatastoreException ex ) {
          application.log( ex );
        }   
      }
    } // if

    for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {

      Document job = jobs.getDocument( jobIndex );
      DocumentLink employeeLink = job.documentLinkValue( "Employee" );
      String jobName = job.stringValue( "Job" );

      if ( projectJobType.containsKey( jobName ) ) {
        if ( projectJobType.get( jobName ).equals( "external" ) ) {

          // Billed time is read from the job for the whole range, so each job adds its amount
          // once, no matter how many time trackings it has.
          double billedTime = new Job( job ).getBilledTime( begin, end );

          if ( billedTimes.containsKey( employeeLink.toString() ) && billedTimes.size() > 0 ) {
            double newBilledTime = (Double)billedTimes.get( employeeLink.toString() );
            newBilledTime = newBilledTime + billedTime;
            billedTimes.put( employeeLink.toString(), new Double( newBilledTime ) );
          }
          else {
            billedTimes.put( employeeLink.toString(), new Double( billedTime ) );
          }
        } // if
      } // if
    } // for
  }

  /**
   * Walks every time tracking once. It loads the tracking's job to find the employee, adds the
   * tracking's "Time" to that employee's tracked total whatever the project, and adds
   * "AssessableTime" only when the job key is classified "external". A tracking whose job cannot
   * be loaded is logged and adds nothing.
   */
  private void createTimesCache( CollectionDocument timeTrackings, Hashtable projectJobType, 
    DateTime begin, DateTime end, TreeMap currentTimes, TreeMap assessableTimes ) {

    for ( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {
      Document ttDoc = timeTrackings.getDocument( ttIndex );

      double currentTime = ttDoc.doubleValue( "Time" );
      double assessableTime = ttDoc.doubleValue( "AssessableTime" );
      String jobName = null;
      try {
        jobName = Links.getFirstKey( application, ttDoc.documentLinkValue( "Job" ) );
      } catch ( DataNotFoundException ex ) {
        application.log( ex );
      }    

      try {

        DocumentLink jobLink = ttDoc.documentLinkValue( "Job" );
        // The job is fetched from the datastore once per time tracking, so the cost grows with the
        // number of trackings.
        Document job = application.getDocument( jobLink );
        DocumentLink employeeLink = job.documentLinkValue( "Employee" );

        if ( currentTimes.containsKey( employeeLink.toString() ) && currentTimes.size() > 0 ) {
          double newCurrentTime = (Double)currentTimes.get( employeeLink.toString() );
          newCurrentTime = newCurrentTime + currentTime;
          currentTimes.put( employeeLink.toString(), new Double( newCurrentTime ) );
        }
        else {
          currentTimes.put( employeeLink.toString(), new Double( currentTime ) );
        }

        if ( projectJobType.containsKey( jobName ) ) {
          if ( projectJobType.get( jobName ).equals( "external" ) ) {
            if ( assessableTimes.containsKey( employeeLink.toString() ) && assessableTimes.size() > 0 ) {
              double newAssessableTime = (Double)assessableTimes.get( employeeLink.toString() );
              newAssessableTime = newAssessableTime + assessableTime;
              assessableTimes.put( employeeLink.toString(), new Double( newAssessableTime ) );
            }
            else {
              assessableTimes.put( employeeLink.toString(), new Double( assessableTime ) );
            } // else
          } // if
        } // if
      } catch ( AccessException ex ) {
        application.log( ex );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      }
    } // for
  }

  /**
   * Collects the jobs of the selected employees with one bulk query that has access control off,
   * then adds the jobs of each selected project to the same collection. With both inputs null, the
   * result is an empty collection.
   */
  private CollectionDocument getJobs( CollectionDocument projects, CollectionDocument employees, 
    DateTime begin, DateTime end ) {
    CollectionDocument jobs = new CollectionDocument( application );
    CollectionDocument allJobs = new CollectionDocument( application );
    
    Vector employeesVector = new Vector();
    if ( employees != null ) {
      for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
        Document employee = employees.getDocument( employeeIndex );
        DocumentLink employeeLink = new DocumentLink( employee );
        employeesVector.add( employeeLink );
      } // for  
      Query jobQuery = new Query();
      jobQuery.setDocumentType( "Job" );
      jobQuery.setAccessControl( false );
      jobs = projectile.bulkLoad( jobQuery, projectile.getQueryPackages( "Employee", "=", employeesVector ) ); 
    } // if
    
    if ( projects != null ) {
      for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
        Document project = projects.getDocument( projectIndex );
        // Each project's jobs are fetched through the Project helper and copied one by one into
        // the shared result; allJobs is only a per-project buffer.
        allJobs = new Project( project ).getJobs( true, false );

        for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ ) {
          Document job = allJobs.getDocument( jobIndex );
          jobs.addDocument( job, (byte) 1 );
        } // for
      } // for
    }
    
    return jobs;
  } // getJobs

  /**
   * Loads done time trackings whose Date lies within begin..end, with both bounds inclusive. A
   * null bound drops that side of the filter.
   */
  private CollectionDocument getTimeTrackings( Vector jobsVector, DateTime begin, DateTime end ) {
    CollectionDocument timeTrackings = new CollectionDocument( application );

    Query ttQuery = new Query();
    ttQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
    ttQuery.setAccessControl( false );

    if ( begin != null )
      ttQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );

    if ( end != null )
      ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );

    // restrict to the given jobs if there are any
    if ( jobsVector.size() > 0 ) {
      // When jobs are given, only their trackings are loaded, in bulk packages matched on the
      // "Job" field.
      timeTrackings = projectile.bulkLoad( ttQuery, projectile.getQueryPackages( "Job", 
      "=", jobsVector ) );
    } // if  
    else {
      timeTrackings = application.performQuery( ttQuery );
    } // else
    
    return timeTrackings;
  } // getTimeTrackings
  
  /**
   * Registers this chart in the chart registry.
   */
  @Override
  public void registerChart() {
    // Makes the chart available under the "EmployeeChart" group with the
    // "PerformEmployeeEfficiencyChart" entry, mapped to this class.
    ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeEfficiencyChart", getClass() );
  } // registerChart


  /**
   * @see de.norvovex.charts.AbstractReportBasedChart#getType()
   */
  public byte getType() {
    return 2;
  } // getType


  @Override
  public DocumentTemplate[] createReportSamples() {
    // The single sample is the row template; it is null if createSessionTemplates has not
    // registered it in this application.
    DocumentTemplate [] samples = new DocumentTemplate[ 1 ];
    samples[ 0 ] = application.getTemplate( chartDocumentType );
    return samples;
  } // createReportSample


  @Override
  public boolean isDesigneableReport() {
    return true;
  }
  

  @Override
  public void createSessionTemplates( Application application ) {
    // The template is built only once per application, and an existing one is left as it is. Its
    // field names must match the setValue names in fillReportDocuments. Id is the key and is
    // hidden; the time fields are durations and the percent fields use subtype MONEY.
    if ( application.getTemplate( chartDocumentType ) == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=" + chartDocumentType );
  
        dh.put( "FieldName=Id IsKey=1 Type=INTEGER Descriptive=0 Visible=FALSE" );
        dh.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=FirstName IsKey=0 Type=STRING Descriptive=0" );
  
        dh.put( "FieldName=EstimatedWorkingTimeTotal " + 
          "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=EstimatedAssessableTime " + 
          "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=ActualTimeH " + 
          "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=PercentActualEstimated " + 
          "IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=AssessableTime " + 
          "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=PercentAssessableEstimated " + 
          "IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=BilledTimes " + 
          "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=PercentBilledEstimated " + 
          "IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
  
        Document template = dh.getDocument( application );
        // The template is converted by createChartTemplate and registered as a session template in
        // "Default". A DuplicateValueException is only logged.
        Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
      } catch ( DuplicateValueException ex ) {
        application.log( ex );
      }
    } // if  
  }

  
  /**
   * No global templates are created; the row template exists only as the session template from
   * createSessionTemplates.
   */
  @Override
  public void createGlobalTemplates() {
 
  }
  
} // EmployeeEfficiencyChart
