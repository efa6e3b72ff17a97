/*
 * Builds a per-employee report that sets tracked job time against estimated working time for a
 * date range, with one summary line per employee followed by one line per top-level project the
 * employee tracked time on. evaluate pulls the source collections through the occupation chart's
 * input filter. sort then groups time-tracking and working-time documents by employee link.
 * fillReportDocuments turns each group into line documents of the chart's own document type, using
 * getTimes for absence totals. The finished collection goes to a Report that writes its files into
 * a downloadable charts directory.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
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
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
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
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.OccupationChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Chart generator that produces occupation charts.
 */

public class DeltaChart_Detail
    extends AbstractReportBasedChart
{

    /**
     * Shared name used as the document type of every generated line, the template name checked in
     * createSessionTemplates and createReportSamples, the report-definition key, and the suffix of
     * the registered chart name.
     */
    private static final String chartDocumentType = "DeltaChart_Detail";


    /**
     * Leaves application and document type to the superclass and, unlike the other constructor,
     * does not call createSessionTemplates.
     */
    public DeltaChart_Detail()
    {
        super();
    }


    public DeltaChart_Detail( Application application )
    {
        super( application, chartDocumentType );
        // Defines the line template at construction when the application has none yet, so lines of
        // this type can later be created in fillReportDocuments.
        createSessionTemplates( application );
    }


    /**
     * Returns true whenever at least one line was produced, even if report generation then fails;
     * such failures show only through the result's validity and message. Returns false with a "No
     * data found" message when no line was produced.
     */
    public boolean evaluate( Document parameters, ChartResult result )
    {
        //Daten aus der XML - Datei (die gleichen wie bei OccupationChart)

        ChartInputDataFilter filter = new ChartInputDataFilter( application,
            new OccupationChartFilter( application ),
            application.
            fullname( "./config/charts/OccupationChart.xml" ) );
        // Reads the same source collections as the occupation chart, keyed by document type; when
        // the "Job" or "Project" entry is absent, Map.get passes null on to fillReportDocuments.
        Map<String, CollectionDocument> data = filter.getSourceData( parameters );

        //Liste von Dokumenten

        Hashtable sorted = sort( data );
        // Keys of the grouped table are employee links. Hashtable enumeration order is
        // unspecified, so they are copied into a ValueList and sorted by the application's
        // descriptive sorting to fix the order of employees in the report.
        Enumeration employees = sorted.keys();
        ValueList employeeCollection = new ValueListImpl( application );

        while ( employees.hasMoreElements() ) {
            DocumentLink employeeLink = (DocumentLink)
                employees.nextElement();
            employeeCollection.add( new Value( employeeLink ) );
        }

        employeeCollection.sort( application.getDescriptiveSorting() );

        // Start and End bound both the estimated working time and the job times summed in
        // fillReportDocuments.
        DateTime begin = parameters.dateValue( "Start" );
        DateTime end = parameters.dateValue( "End" );

        CollectionDocument reportData;
        //Mitarbeiterliste
        reportData = fillReportDocuments( employeeCollection, begin, end, sorted,
            data.get( "Job" ),
            data.get( "Project" ) );
        ReportDefinition reportDefinition;
        reportDefinition = getReportDefinition( chartDocumentType,
            parameters );
        // Only the first line's template is set on the report definition; every line is created
        // from the same document type.
        if ( reportData.getDocumentCount() > 0 ) {
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            if ( template == null ) {
                // Falls back to a template derived from the line document itself when the line
                // carries none.
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
            // The Display parameter selects the report's output format.
            byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
            String[] fileNames = application.
                getDownloadableDirectories( "./charts", "$charts", true );
            // Only the first downloadable directory returned is used as the output location.
            String outputDirectory = fileNames[0];
            String urlBase = null;
            // if this is a servlet application, we have a server url
            if ( application instanceof ServletApplication ) {
                // Servlet applications supply their own URL; other applications take the
                // ApplicationURL system property as text.
                urlBase = ( (ServletApplication) application ).getServletURL();
            }
            else {
                urlBase = "" + application.
                    getSystemProperty( "ApplicationURL" );
            }
            try {
                Report report = Report.createReport( reportDefinition, reportData,
                    format, urlBase,
                    parameters );
                // The footer is rebuilt: default parameter information is written first, then the
                // definition's existing footer, if any, is evaluated and appended after it, and
                // the combined stream replaces the footer.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).
                    format( application, parameterInfo );
                Block reportFooter = report.getReportFooter();
                if ( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }
                report.setReportFooter( parameterInfo );
                // The names of the generated files are added to the chart result.
                result.addFiles( report.generate( outputDirectory ) );
            }
            catch ( ParseException ex ) {
                // Each failure branch logs the exception and marks the result invalid with the
                // exception's message, yet the method still returns true below.
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null,
                    ex.getMessage() ) );
            }
            catch ( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null,
                    ex.getMessage() ) );
            }
            catch ( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null,
                    ex.getMessage() ) );
            }
            catch ( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null,
                    ex.getMessage() ) );
            }
            return true;
        }

        // Reached only when fillReportDocuments produced no lines, for example when no time
        // tracking could be matched to an employee or every employee was unreadable.
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( "System",
            "No data found" ) );
        return false;
    }


    /**
     * Builds the report lines in the order of employeeCollection: per employee one summary line,
     * then one line per top project with tracked time above zero, all carrying the employee link
     * in GroupByLink so the report can group them. employeeCollection must hold only keys of
     * sorted, as each employee's collection is taken from it unchecked. allProjectJobs and
     * selectedProjects may be null; without allProjectJobs the employee's jobs are queried from
     * the datastore.
     */
    protected CollectionDocument fillReportDocuments(
        ValueList employeeCollection, DateTime begin, DateTime end,
        Hashtable sorted, CollectionDocument allProjectJobs,
        CollectionDocument selectedProjects )
    {
        CollectionDocument result = new CollectionDocumentImpl( application );
        for ( int empIndex = 0; empIndex < employeeCollection.size(); empIndex++ ) {
            DocumentLink employeeLink = employeeCollection.get( empIndex ).
                documentLinkValue();

            //timetracking - Daten fuer einen Mitarbeiter
            CollectionDocument employeeData = (CollectionDocument)
                sorted.get( employeeLink );

            // Orders the employee's documents by Date, in place in the collection held by sorted.
            Sorting sorting = new Sorting( application );
            sorting.sort( "Date", true );
            employeeData.sort( sorting.getComparator( application ) );

            Document employee = null;
            try {
                employee = application.getDocument(
                    employeeLink );
            } catch ( AccessException e ) {
                // An employee the current user cannot read is left out of the report entirely.
                continue;
            } catch ( DatastoreException e ) {
                application.handleException( e );
            }

            //"Abwesends" setzen und Times filtern
            //"Aktuelles" aussortieren
            CollectionDocument absentTimes = new CollectionDocumentImpl( application,
                "" );
            CollectionDocument emptyTimeTracking
            = new CollectionDocumentImpl( application, "" );
            // Collects WorkingTime entries whose Presence is neither PRESENT nor PRESENT_PLANNED
            // as absences; time-tracking documents in the same collection are ignored here.
            // emptyTimeTracking stays empty, so getTimes below sums no job time.
            for ( int dataIndex = 0; dataIndex < employeeData.
                  getDocumentCount();
                  dataIndex++ ) {
                Document data = employeeData.getDocument( dataIndex );
                if ( data.getType().equals( "WorkingTime" ) ) {
                    if ( !(
                        data.stringValue( "Presence" ).
                        equals( WorkingTimeType.PRESENT.toString() ) ||
                        data.stringValue( "Presence" ).
                        equals( WorkingTimeType.PRESENT_PLANNED.toString() ) ) ) {
                        absentTimes.addDocument( data );
                    }
                }
            }

            // Contract cache bound to the current transaction; when the employee has contracts, it
            // and the fresh projects map are passed to the estimate, otherwise both are passed as
            // null.
            EmployeeContractCache contractsCache =
                EmployeeContractCache.getEmployeeContractsCache(
                    application.currentTransaction() );
            SortedMap projectsCache = new TreeMap<DocumentLink, Document>();

            //"On Top's"
            double workingHoursSumEmployee = 0;

            // localEnd, one day after end, is used only for the working-time estimate; the job
            // sums below pass end as given.
            DateTime localEnd = new DateTime( end );
            localEnd.add( Calendar.DAY_OF_YEAR, 1 );

            //Wochenarbeitszeit eines Mitarbeiters
            Employee employeeUtil;
            try {
                employeeUtil = new Employee( employee );

                if ( contractsCache.hasContracts(
                    employeeUtil ) ) {
                    workingHoursSumEmployee = employeeUtil.getEstimatedWorkingTime( begin, localEnd,
                        contractsCache,
                        projectsCache );
                } else {
                    workingHoursSumEmployee = employeeUtil.getEstimatedWorkingTime( begin, localEnd, null,
                        null );
                }
            } catch ( DatastoreException ex ) {
                application.handleException( ex );
            }
            // Absent time of this employee
            double[] employeeTimes = getTimes( emptyTimeTracking, absentTimes,
                application );
            // Every absent entry is non-PRESENT, so getTimes counts all their Durations whatever
            // the project-time setting and adds zero job time; two 8-hour vacation entries give
            // absentTimeActual 16.
            double absentTimeActual = employeeTimes[ 0 ];

            //employee job
            Query jobQuery = new Query();
            // All jobs of the employee, queried with access control off, so the total also covers
            // jobs the current user could not open.
            jobQuery.setDocumentType( "Job" );
            jobQuery.addQueryExpression( new QueryExpression( "Employee",
                (byte) 0, new Value( employeeLink ) ) );
            jobQuery.setAccessControl( false );
            CollectionDocument allJobs = application.performQuery( jobQuery );

            // projectTimeTotal sums each job's working time from begin to end; every call gets its
            // own empty Hashtable.
            double projectTimeTotal = 0.0;
            for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount();
                  jobIndex++ ) {
                Document job = allJobs.getDocument( jobIndex );
                Job jobUtil = new Job( job );
                projectTimeTotal += jobUtil.getWorkingTime( begin, true, end, true,
                    new Hashtable(), true );
            }

            // create the line document
            Document lineDocument = application.create( chartDocumentType );
            // GroupByLink and EmployeeLink both hold the employee; the project lines below reuse
            // the same link in GroupByLink so they group under this line.
            lineDocument.setValue( "GroupByLink", employeeLink );
            lineDocument.setValue( "EmployeeLink", employeeLink );
            lineDocument.setValue( "Employee",
                application.getCaption( employeeLink,
                    false ) );
            lineDocument.setValue( "EstimatedWorkingTimeTotal",
                workingHoursSumEmployee );
            // Available time is the estimate minus absences. Example: estimate 160 h and absences
            // 16 h give 144 h; with 108 h tracked, DifferenceWorkingTime is 108 - 144 = -36 and
            // CapacityTotal is 108 / 144 * 100 = 75.
            lineDocument.setValue( "EstimatedWorkingTime",
                workingHoursSumEmployee - absentTimeActual );
            lineDocument.setValue( "TrackedProjectTimeTotal",
                projectTimeTotal );
            lineDocument.setValue( "DifferenceWorkingTime", projectTimeTotal -
                ( workingHoursSumEmployee - absentTimeActual ) );
            // When estimate minus absences is zero, this double division yields Infinity or NaN
            // instead of throwing.
            lineDocument.setValue( "CapacityTotal",
                projectTimeTotal / (
                workingHoursSumEmployee - absentTimeActual ) * 100.0 );

            result.addDocument( lineDocument );

            /**Projektliste**/

            CollectionDocument jobs = null;
            sorting.sort( "Project", true );
            // Jobs for the project breakdown come from the preloaded Job collection filtered in
            // memory by employee when it exists, else from a datastore query with access control
            // off.
            if ( allProjectJobs != null ) {
                Query empJobs = new Query();
                empJobs.addQueryExpression( new QueryExpression( "Employee",
                    (byte) 0,
                    new Value( employeeLink ) ) );
                jobs = allProjectJobs.filterDocuments( empJobs );
            }
            else {
//datastore query
                Query empJobs = new Query();
                empJobs.setDocumentType( "Job" );
                empJobs.addQueryExpression( new QueryExpression( "Employee",
                    (byte) 0,
                    new Value( employeeLink ) ) );
                empJobs.setAccessControl( false );
                jobs = application.performQuery( empJobs );
            }
            // empProjects keeps top-project links as strings in a sorted set, which removes
            // duplicates and fixes the order of project lines; projectJobs maps each top-project
            // link to the Vector of its jobs.
            SortedSet<String> empProjects = new TreeSet<String>();
            Hashtable projectJobs = new Hashtable();
            for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount();
                  jobIndex++ ) {
                DocumentLink jobLink = jobs.getDocumentLink( jobIndex );
                DocumentLink projectLink = null;
                Document job = null;
                Document project = null;
                Document topProject = null;
                DocumentLink topProjectLink = null;
                try {
                    job = application.getDocument(
                        jobLink );
                    // Jobs without a Project are left out of the breakdown.
                    if ( !job.getValue( "Project" ).isNull() ) {
                        projectLink = job.documentLinkValue( "Project" );
                        project = application.getDocument(
                            projectLink );
                        Project projectUtil = new Project( project );
                        // When projects were selected, every job with a project is filed under the
                        // first selected project; otherwise under the top project of its own
                        // project hierarchy.
                        if ( selectedProjects != null &&
                             selectedProjects.getDocumentCount() > 0 ) {
                            topProjectLink = selectedProjects.getDocumentLink( 0 );
                        }
                        else {
                            topProject = projectUtil.getTopProject();
                            topProjectLink = new DocumentLink( topProject );
                        }
                        // The first job of a top project starts a new Vector; later jobs are
                        // appended to the existing one.
                        if ( !projectJobs.containsKey( topProjectLink ) ) {
                            Vector vector = new Vector();
                            vector.addElement( job );
                            projectJobs.put( topProjectLink,
                                vector );
                        }
                        else {
                            Vector vector = (Vector)
                                projectJobs.get(
                                    topProjectLink );
                            vector.addElement( job );
                            projectJobs.put( topProjectLink,
                                vector );
                        }
                        empProjects.add( topProjectLink.toString() );
                    }
                } catch ( AccessException ex ) {
                } catch ( DatastoreException ex ) {
                    // Unreadable jobs are skipped silently; other datastore errors are logged and
                    // the job is skipped.
                    application.log( ex );
                }
            }
            // one line per top project of the employee
            Iterator iterator = empProjects.iterator();
            // Each string key is parsed back into a DocumentLink, which must equal the link stored
            // in projectJobs as a Hashtable key for the job Vector to be found.
            while ( iterator.hasNext() ) {
                String projectKey = (String) iterator.next();
                DocumentLink projectLink = null;
                Document project;
                try {
                    projectLink = new DocumentLink( projectKey );
                    project = null;
                } catch ( MalformedDocumentLinkException ex ) {
                    throw new RuntimeException( ex );
                }
                try {
                    project = application.getDocument(
                        projectLink );
                } catch ( DataNotFoundException ex ) {
                    application.handleException( ex );
                } catch ( AccessException ex ) {
                    application.handleException( ex );
                }
                // Name and number default to a single space when the project has no such value.
                String projectName = " ";
                String projectNumber = " ";
                if ( project.getValue( "Description" ) != null ) {
                    projectName = project.stringValue( "Description" );
                }
                if ( project.getValue( "Number" ) != null ) {
                    projectNumber = project.stringValue( "Number" );
                }
                // Sums the working time of this top project's jobs from begin to end; a project
                // whose total is not above zero gets no line.
                double trackedProjectTime = 0.0;
                Vector jobTimes = (Vector) projectJobs.get( projectLink );
                if ( jobTimes.size() > 0 ) {
                    for ( int jobIndex = 0; jobIndex < jobTimes.size();
                          jobIndex++ ) {
                        Document job = (Document) jobTimes.elementAt(
                            jobIndex );
                        Job jobUtil = new Job( job );
                        trackedProjectTime += jobUtil.getWorkingTime( begin, true, end,
                            true, new Hashtable(), true );
                    }
                    if ( trackedProjectTime > 0 ) {
                        Document projectLine =
                            application.create( chartDocumentType );
                        projectLine.setValue( "GroupByLink", employeeLink );
                        projectLine.setValue( "LevelNumber", projectNumber );
                        projectLine.setValue( "Description", projectName );
                        projectLine.setValue( "Project", projectLink );
                        projectLine.setValue( "TrackedProjectTime",
                            trackedProjectTime );
                        // Example: projectTimeTotal 108 h, this project 27 h and 144 h available
                        // give TrackedProjectTimeOther 81, Capacity 27 / 144 * 100 = 18.75 and
                        // CapacityProject 27 / 108 * 100 = 25.
                        projectLine.setValue( "TrackedProjectTimeOther",
                            projectTimeTotal - trackedProjectTime );
                        projectLine.setValue( "Capacity",
                            trackedProjectTime /
                            ( workingHoursSumEmployee -
                            absentTimeActual ) * 100 );
                        projectLine.setValue( "CapacityProject",
                            trackedProjectTime /
                            projectTimeTotal * 100 );
                        result.addDocument( projectLine );
                    }
                }
            }
        }
        return result;
    }


    /**
     * Records in projectLevel the depth of project and of each subproject below it, from level for
     * project itself and one more per generation. A link already present keeps its first level, so
     * the first path that reaches a project wins. The same map is filled and returned; called with
     * level 0 on A with child B and grandchild C it yields A=0, B=1, C=2.
     */
    protected Hashtable getProjectLevels( Document project, int level,
        Hashtable projectLevel )
    {
        Project projectUtil = new Project( project );
        CollectionDocument subProjects = projectUtil.getSubprojects( false );

        DocumentLink projectLink = new DocumentLink( project );
        if ( !projectLevel.containsKey( projectLink ) ) {
            projectLevel.put( projectLink, new Integer( level ) );
        }
        level++;
        for ( int subIndex = 0; subIndex < subProjects.getDocumentCount();
              subIndex++ ) {
            Document subProject = subProjects.getDocument( subIndex );
            DocumentLink subProjectLink = new DocumentLink( subProject );
            if ( !projectLevel.containsKey( subProjectLink ) ) {
                projectLevel.put( subProjectLink, new Integer( level ) );
            }
            getProjectLevels( subProject, level, projectLevel );
        }
        return projectLevel;
    }


    /**
     * Sums up working time and tracked job time; returns
     * { workingTime, jobTime }.
     *
     */
    public static double[] getTimes( CollectionDocument timeTrackings,
        CollectionDocument workingTimes, Application application )
    {
        // The Projectile component's setting decides whether project time counts as working time.
        // Example with one PRESENT entry of 8, one vacation of 8 and tracking of 6: setting off
        // gives {8, 6}, setting on gives {8 + 8 + 6 = 22, 6}; empty collections give {0, 0}.
        Projectile projectile =
            application.getComponentOfType( Projectile.class );
        boolean projectTimeIsWorkingTime =
            projectile.getSettings().getProjectTimeIsWorkingTime();

        double workingTime = 0.0;
        double jobTime = 0.0;

        for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ ) {
            Document document = timeTrackings.getDocument( j );
            jobTime += document.doubleValue( "Time" );
        }

        for ( int j = 0; j < workingTimes.getDocumentCount(); j++ ) {
            Document document = workingTimes.getDocument( j );
            // check presence to see if it counts as regular working time
            String presence = document.stringValue( "Presence" );
            // PRESENT entries count only when project time is also working time; every other
            // presence is always counted.
            if ( projectTimeIsWorkingTime ||
                 !presence.equals( WorkingTimeType.PRESENT.toString() ) ) {
                workingTime += document.doubleValue( "Duration" );
            }
        }

        // With the setting on, tracked job time is added on top of the working-time durations.
        if ( projectTimeIsWorkingTime ) {
            workingTime += jobTime;
        }

        double[] times = new double[ 2 ];
        times[ 0 ] = workingTime;
        times[ 1 ] = jobTime;

        return times;
    }


    /**
     * Groups time tracking and working time documents by employee.
     *
     */
    protected Hashtable sort( Map<String, CollectionDocument> raw )
    {
        // Maps each employee link to one collection mixing that employee's time-tracking and
        // WorkingTime documents. Only employees reached through time tracking become keys, so
        // WorkingTime of any other employee is dropped. Start and End come from the chart's
        // parameters() and bound only the collections this method loads itself.
        Hashtable sorted = new Hashtable();
        // Intermediate table from a job key string to the tracking documents booked on that job.
        Hashtable jobs = new Hashtable();

        CollectionDocument timetracking =
            raw.get( DocumentType.TIME_BIT );


        DateTime begin = null;
        if ( !parameters().getValue( "Start" ).isNull() ) {
            begin = parameters().dateValue( "Start" );
        }
        DateTime end = null;
        if ( !parameters().getValue( "End" ).isNull() ) {
            end = parameters().dateValue( "End" );
        }

        // load timetracking if it is not defined
        if ( timetracking == null ) {
            // Loads every time-tracking document when the input holds none, bounded by Start and
            // End where these are set.
            Query query = new Query();
            query.setDocumentType( DocumentType.TIME_BIT );
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            if ( begin != null ) {
                query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            }
            if ( end != null ) {
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }
            timetracking = application.performQuery( query );
        }

        CollectionDocument workingTime =
            raw.get( "WorkingTime" );

        // load workingTime, if it is not defined
        if ( workingTime == null ) {
            Query query = new Query();
            query.setDocumentType( "WorkingTime" );
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            if ( begin != null ) {
                query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            }
            if ( end != null ) {
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }

            // Loaded WorkingTime excludes each preliminary presence type; a WorkingTime collection
            // supplied in raw is used as it is.
            List preliminaryAbsences = WorkingTimeType.getAllPreliminary();


            Iterator iterator = preliminaryAbsences.iterator();
            while ( iterator.hasNext() ) {
                WorkingTimeType type = (WorkingTimeType) iterator.next();
                query.add( Query.exp( "Presence", "!=",
                    new Value( type.toString() ) ) );
            }
            workingTime = application.performQuery( query );
        }

        // sort timetracking by job
        for ( int i = 0; i < timetracking.getDocumentCount(); i++ ) {
            DocumentLink trackingLink = timetracking.getDocumentLink( i );
            Document tracking = null;
            String job;
            // Inaccessible trackings are skipped; other datastore errors are handled and the
            // tracking is skipped as well.
            try {
                tracking = application.getDocument(
                    trackingLink );
                job = null;
            } catch ( AccessException e ) {
                continue;
            } catch ( DatastoreException e ) {
                application.handleException( e );
                continue;
            }
            // When the job link cannot be resolved, the tracking is skipped.
            try {
                // The Job link's first key is the grouping string, later matched against the Job
                // field of Job documents.
                job = Links.getFirstKey( application,
                    tracking.documentLinkValue( "Job" ) );
            } catch ( DataNotFoundException e ) {
            }
            if ( job == null ) {
                continue;
            }

            CollectionDocument trackingJob =
                (CollectionDocument) jobs.get( job );
            if ( trackingJob == null ) {
                trackingJob = new CollectionDocumentImpl( application, "" );
                jobs.put( job, trackingJob );
            }
            trackingJob.addDocument( tracking );
        }

        // sort timetracking by employee
        Enumeration jobList = jobs.keys();
        // Each job key is resolved with a query that bypasses access control; keys matching no Job
        // or several Jobs are skipped, so their trackings reach no employee.
        while ( jobList.hasMoreElements() ) {
            String jobName = (String) jobList.nextElement();
            Query q = new Query();
            q.setDocumentType( "Job" );
            q.addQueryExpression( new QueryExpression( "Job",
                (byte) 0, new Value( jobName ) ) );
            q.setAccessControl( false );
            CollectionDocument localJobs = application.performQuery( q );
            if ( localJobs.getDocumentCount() != 1 ) {
                continue;
            }
            Document job = localJobs.getDocument( 0 );
            DocumentLink empLink = job.documentLinkValue( "Employee" );
            CollectionDocument trackingEmployee = (CollectionDocument)
                sorted.get( empLink );
            if ( trackingEmployee == null ) {
                trackingEmployee = new CollectionDocumentImpl( application,
                    "" );
                sorted.put( empLink, trackingEmployee );
            }
            // All trackings of the job are appended to the employee's collection at once.
            trackingEmployee.add(
                (CollectionDocument) jobs.get( jobName ), false );
        }

        // sort workingTime by employee
        for ( int i = 0; i < workingTime.getDocumentCount(); i++ ) {
            DocumentLink workingLink = workingTime.getDocumentLink( i );
            Document working = null;
            try {
                working = application.getDocument(
                    workingLink );
            } catch ( AccessException e ) {
                continue;
            } catch ( DatastoreException e ) {
                application.handleException( e );
                continue;
            }
            DocumentLink empLink = working.documentLinkValue( "Employee" );
            CollectionDocument trackingEmployee = (CollectionDocument)
                sorted.get( empLink );
            // WorkingTime of an employee with no grouped tracking is dropped instead of opening a
            // new entry.
            if ( trackingEmployee != null ) {
                trackingEmployee.addDocument( working );
            }
        }
        return sorted;
    }


    /**
     * Registers this class in the EmployeeChart group under the name Perform followed by the
     * document type.
     */
    public void registerChart()
    {
        ChartRegistry.registerChart( "EmployeeChart",
            "Perform" + chartDocumentType, getClass() );
    }


    public byte getType()
    {
        return 2;
    }


    /**
     * Offers the single line template as the design sample; getTemplate can return null, as the
     * check in createSessionTemplates allows for.
     */
    public DocumentTemplate[] createReportSamples()
    {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[ 0 ] = application.getTemplate( chartDocumentType );
        return samples;
    }


    public boolean isDesigneableReport()
    {
        return true;
    }

    /**
     * Defines the line template's fields only when no template of this type exists yet, so
     * repeated construction does not redefine it. The three Capacity fields are plain floats with
     * two decimals, the other time fields durations. The result is converted by
     * createChartTemplate and registered as the session template Default; a
     * DuplicateValueException is only logged.
     */
    public void createSessionTemplates( Application application )
    {
        if ( application.getTemplate( chartDocumentType ) == null ) {
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=" + chartDocumentType );
                dh.put(
                    "FieldName=GroupByLink IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
                dh.put(
                    "FieldName=EmployeeLink IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
                dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
                dh.put(
                    "FieldName=LevelNumber IsKey=0 Type=STRING Descriptive=0" );
                dh.put(
                    "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
                dh.put(
                    "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
                dh.put(
                    "FieldName=EstimatedWorkingTimeTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put(
                    "FieldName=EstimatedWorkingTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put(
                    "FieldName=TrackedProjectTimeTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put(
                    "FieldName=TrackedProjectTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put(
                    "FieldName=TrackedProjectTimeOther IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put(
                    "FieldName=DifferenceWorkingTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put(
                    "FieldName=CapacityTotal IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put(
                    "FieldName=Capacity IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put(
                    "FieldName=CapacityProject IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                Document template = dh.getDocument( application );
                Templates.addSessionTemplate( application, "Default",
                    createChartTemplate( template ) );
            } catch ( DuplicateValueException ex ) {
                application.log( ex );
            }
        }
    }


    public void createGlobalTemplates()
    {
    }

}
