/*
 * Builds a report of time-tracking records that have not yet been exported, summed per job, and
 * afterwards stamps those records as exported. evaluate calls fillReportDocuments first. That
 * method loads records through getTimeTrackings, skips any whose additional information already
 * carries Text10, sums Time per job into lines, and stores the contributing records in the
 * exportedTimeTrackings field. evaluate then creates and generates the report, and calls
 * markTimeTrackings to write the current date into Text10 only after generation returns without an
 * exception. Because the field carries state from fillReportDocuments to evaluate, the two must
 * run in that order on the same instance.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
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
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ReportSAPExport extends AbstractReportBasedChart
{

    /**
     * Document type of every line created in fillReportDocuments and of the sample template; the
     * session template built in createSessionTemplates declares the same type name as a literal,
     * so the two must stay in step.
     */
    private final static String chartDocumentType = "ReportSAPExport";

    /**
     * The time trackings of the last evaluated lines, marked as exported once their report is
     * generated; null when the run does not export.
     */
    private CollectionDocument exportedTimeTrackings;

    /**
     * Standard constructor
     */
    public ReportSAPExport()
    {
    }

    /**
     * Constructor
     *
     * @param application
     *            An Application reference
     */
    public ReportSAPExport( Application application )
    {
        super( application, chartDocumentType );

        // Registers the line template for the document type that fillReportDocuments later creates
        // lines of.
        createSessionTemplates( application );
    }

    /**
     * @see AbstractChart#evaluate (Document, ChartResult)
     */
    @Override
    public boolean evaluate( Document parameters, ChartResult result )
    {
        // Besides returning the lines, this call sets exportedTimeTrackings, which is read after
        // generation below, so it must come first.
        CollectionDocument reportData = fillReportDocuments( parameters );
        ReportDefinition reportDefinition = getReportDefinition( "ReportSAPExport", parameters );

        // With no lines the report definition keeps its own template and the report is still
        // generated, just empty.
        if ( reportData.getDocumentCount() > 0 )
        {
            Document line = reportData.getDocument( 0 );

            // Set template if data exists
            DocumentTemplate template = line.getTemplate();

            // This is the only path that returns false; the exception handlers below mark the
            // result invalid but still return true.
            if ( template == null )
            {
                result.setValid( false );

                result.setErrorMessage( new LocalizedString( "System",
                        "No data found" ) );

                return false;
            }

            // Every line is created from the same document type, so the first line is enough to
            // derive the chart template for the whole report.
            template = createChartTemplate( line );

            reportDefinition.setTemplate( template );
        }

        OutputFormat format = OutputFormat.DEFAULT;

        try
        {
            // The optional Display parameter names the output format; an unknown name raises
            // ClassNotFoundException and falls back to DEFAULT.
            if ( !parameters.getValue( "Display" ).isNull() )
            {
                format = OutputFormat.forName( parameters
                        .stringValue( "Display" ) );

                if ( format == OutputFormat.CHART )
                {
                    // Fall back to the default format for CHART output
                    format = OutputFormat.DEFAULT;
                }
            }
        }
        catch ( ClassNotFoundException ex )
        {
            application.log( ex );
            format = OutputFormat.DEFAULT;
        }

        String[] fileNames = application
                .getDownloadableDirectories( "./charts", "$charts", true );

        // Only the first of the returned download directories receives the generated files.
        final String outputDirectory = fileNames[ 0 ];

        String urlBase = null;

        // Links in the report are based on the servlet URL when running as a servlet, otherwise on
        // the ApplicationURL system property turned into a String by concatenation.
        if ( application instanceof ServletApplication )
        {
            urlBase = ( ( ServletApplication ) application ).getServletURL();
        }
        else
        {
            urlBase = ( "" + application.getSystemProperty("ApplicationURL") );
        }

        try
        {
            Report report = Report.createReport( reportDefinition,
                    reportData,
                    format,
                    urlBase,
                    parameters );

            // Default parameter info is written first and the existing footer is flushed after it,
            // so the new footer shows the parameters followed by the report's original footer.
            final TokenStream parameterInfo = new TokenStream();

            ChartUtils.createDefaultParameterInfo( this ).format( application,
                    parameterInfo );

            final Block reportFooter = report.getReportFooter();

            if ( reportFooter != null )
            {
                reportFooter.evaluate( null ).flush( parameterInfo );
            }

            report.setReportFooter( parameterInfo );

            result.addFiles( report.generate( outputDirectory ) );

            // Reached only when generate returned normally, so a failed run leaves its records
            // unmarked and they are offered again next time; the field is null when Export=false.
            if ( exportedTimeTrackings != null )
            {
                markTimeTrackings( application, exportedTimeTrackings, false );
            }
        }
        catch ( ParseException ex )
        {
            // Log the exception:
            application.log( ex );

            result.setValid( false );
            // The exception text is wrapped with a null group, so it is shown as given rather than
            // looked up for translation.
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }
        catch ( ApplicationException ex )
        {
            application.log( ex );

            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }
        catch ( IOException ex )
        {
            application.log( ex );

            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }
        catch ( BaseException ex )
        {
            application.log( ex );

            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }

        // True is returned even when a handler above has set the result invalid, so callers must
        // check the result itself.
        return true;
    }

    /**
     * Gathers done time-tracking records with nonzero Time, optionally limited by Start and End,
     * for the jobs of the selected top projects and for the explicitly selected jobs, loading each
     * job's records at most once.
     */
    public static CollectionDocument getTimeTrackings( Document parameters )
    {
        Application application = parameters.getApplication();

        CollectionDocument timeTrackings = new CollectionDocumentImpl( application );

        ChartInputDataFilter filter = new ChartInputDataFilter( application,
                new Filter( application ),
                Fullname.fullname( "./config/charts/Empty.xml" ) );

        // Load projects and jobs from the source data:
        Map<String, CollectionDocument> data = filter.getSourceData( parameters );

        CollectionDocument projects = data.get( "Project" );

        CollectionDocument jobs = data.get( "Job" );

        // Only when the filter supplies neither projects nor jobs, all active projects without a
        // parent project are used instead.
        if ( projects == null && jobs == null )
        {
            Query queryProject = new Query();

            queryProject.setDocumentType( "Project" );

            queryProject.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );

            queryProject.add( Query.exp( "Active", "=", new Value( "Active" ) ) );

            projects = application.performQuery( queryProject );
        }

        Projectile projectile = application.getComponentOfType( Projectile.class );

        if ( projects != null )
        {
            // Filter to top projects, only
            projects = projectile.getTopProjects( projects );
        }

        DateTime start = null;

        // Each bound is optional and adds no Date condition when missing; passing only End, for
        // example, yields every record up to and including that date.
        if ( !parameters.getValue( "Start" ).isNull() )
        {
            start = parameters.dateTimeValue( "Start" );
        }

        DateTime end = null;

        if ( !parameters.getValue( "End" ).isNull() )
        {
            end = parameters.dateTimeValue( "End" );
        }

        // Shared by the project loop and the job list below; this is what keeps a job from being
        // loaded twice.
        Set<DocumentLink> loadedJobs = new HashSet<DocumentLink>();

        if ( projects != null )
        {
            for ( int projectIndex = 0; projectIndex < projects
                    .getDocumentCount(); projectIndex++ )
            {
                Document projectDoc = projects.getDocument( projectIndex );

                Project projectUtil = new Project( projectDoc );

                // Get the jobs of the project:
                CollectionDocument localJobs = projectUtil.getJobs( true, false );

                Query query = new Query();

                query.setDocumentType( DocumentType.TIME_TRACKING_DONE );

                query.setAccessControl( false );

                query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

                // Records with zero hours are never loaded, so they cannot appear in a line or be
                // marked.
                query.add( "Time", "!=", new Value( 0.0 ) );

                if ( start != null )
                {
                    query.add( "Date", ">=", new Value( start ) );
                }

                if ( end != null )
                {
                    query.add( "Date", "<=", new Value( end ) );
                }

                CollectionDocument tts = null;

                Vector<DocumentLink> jobKeys = new Vector<DocumentLink>();

                for ( int jobIndex = 0; jobIndex < localJobs.getDocumentCount(); jobIndex++ )
                {
                    // Set.add returns false for a link already seen, so a job reached through a
                    // second project or the job list adds no key again.
                    if ( loadedJobs.add( localJobs.getDocumentLink( jobIndex ) ) )
                    {
                        jobKeys.addElement( localJobs.getDocumentLink( jobIndex ) );
                    }
                }

                tts = projectile.bulkLoad( query, projectile.getQueryPackages( "Job",
                        "=",
                        jobKeys ) );

                // Records from several projects and from the job list are gathered in one
                // collection; a job reached both ways is loaded only once.
                timeTrackings.add( tts, false, ( byte ) 1 );
            }
        }

        // The explicit job selection uses the same query conditions as the project loop; jobs
        // already covered by a project are skipped through loadedJobs.
        if ( jobs != null )
        {
            Query query = new Query();

            query.setDocumentType( DocumentType.TIME_TRACKING_DONE );

            query.setAccessControl( false );

            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            query.add( "Time", "!=", new Value( 0.0 ) );

            if ( start != null )
            {
                query.add( "Date", ">=", new Value( start ) );
            }

            if ( end != null )
            {
                query.add( "Date", "<=", new Value( end ) );
            }

            CollectionDocument tts = null;

            Vector<DocumentLink> jobKeys = new Vector<DocumentLink>();

            for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ )
            {
                if ( loadedJobs.add( jobs.getDocumentLink( jobIndex ) ) )
                {
                    jobKeys.addElement( jobs.getDocumentLink( jobIndex ) );
                }
            }

            tts = projectile.bulkLoad( query, projectile.getQueryPackages( "Job",
                    "=",
                    jobKeys ) );

            timeTrackings.add( tts, false, ( byte ) 1 );
        }

        return timeTrackings;
    }

    /**
     * Builds one line per job from unexported records. For example, two records on job A with 2.5
     * and 1.5 hours give one line with Time 4.0, whose Project, Employee and Customer come from
     * the first record seen.
     */
    protected CollectionDocument fillReportDocuments( Document parameters )
    {
        CollectionDocument result = new CollectionDocumentImpl( application );

        Map<SimpleCompoundKey, Document> map = new HashMap<SimpleCompoundKey, Document>();

        // Lookup caches handed to TimeTracking and kept for the whole loop, so each employee or
        // project is cached across records.
        Map empCache = new HashMap();

        Map proCache = new HashMap();

        CollectionDocument tts = getTimeTrackings( parameters );

        // Collects only records that contributed to a line; these are the ones later marked as
        // exported.
        CollectionDocument exported = new CollectionDocumentImpl( application );

        // Iterate over all time-tracking records:
        for ( int t = 0; t < tts.getDocumentCount(); t++ )
        {
            Document ttDoc = tts.getDocument( t );

            // only add the time trackings if they haven't already been exported into SAP.
            Document additionalInformation = ttDoc.getAdditionalInformation( false );
            // Text10 holds the date written by markTimeTrackings; a record with no additional
            // information counts as not yet exported.
            if ( additionalInformation == null || additionalInformation.getValue( "Text10" ).isNull() )
            {
                double time = ttDoc.doubleValue( "Time" );

                DocumentLink projectLink = null;

                DocumentLink customerLink = null;

                DocumentLink employeeLink = null;

                DocumentLink jobLink = ttDoc.documentLinkValue( "Job" );

                Document employee = TimeTracking.getEmployee( ttDoc,
                        empCache );

                Document project = TimeTracking.getProject( ttDoc,
                        proCache );

                // Records lacking an employee, a project or a project customer go into no line and
                // are not marked, so they remain open for later runs.
                if ( employee != null && project != null && !project.getValue( "Customer" ).isNull() )
                {
                    exported.addDocument( ttDoc );

                    projectLink = project.createDocumentLink();

                    customerLink = project.documentLinkValue( "Customer" );

                    employeeLink = employee.createDocumentLink();

                    // The key holds only the job link, so records of different employees on the
                    // same job merge into one line carrying the first employee.
                    SimpleCompoundKey sck = new SimpleCompoundKey( new Object[] { jobLink} );

                    Document line = application.create( chartDocumentType );

                    if ( map.containsKey( sck ) )
                    {
                        line = map.get( sck );
                        line.setValue( "Time", line.doubleValue( "Time" ) + time );

                    }
                    else
                    {
                        line.setValue( "Job", jobLink );

                        line.setValue( "Project", projectLink );

                        line.setValue( "Employee", employeeLink );

                        line.setValue( "Customer", customerLink );

                        line.setValue( "Time", time );
                    }

                    map.put( sck, line );
                }
            }
        }

        // HashMap iteration order decides the line order, so lines do not follow the order of the
        // records.
        for ( SimpleCompoundKey sck : map.keySet() )
        {
            result.addDocument( map.get( sck ) );
        }

        // Exporting is the default; only an explicit Export=false leaves the records unmarked.
        boolean export = true;

        if ( parameters.hasValue( "Export" ) )
        {
            export = parameters.booleanValue( "Export" );
        }

        // The time trackings that went into the grouped lines are marked once the report is
        // generated, unless the caller passes Export=false; a preview run must pass Export=false,
        // or its records will not be offered again.
        exportedTimeTrackings = export ? exported : null;

        return result;
    }

    /**
     * Sets Text10 in each record's additional information to today's date string, or, with cancel
     * set, to a new string-typed Value, and saves each record separately.
     */
    public static void markTimeTrackings( Application application, CollectionDocument processedTimeTrackings, boolean cancel )
    {
        // Computed once, so every record of one run gets the same date.
        String confirmDate = application.getLocalTime().now().getDateString();

        for ( int i = 0; i < processedTimeTrackings.getDocumentCount(); i++ )
        {
            Document timetracking = processedTimeTrackings.getDocument( i );
            if ( cancel )
            {
                application.log( 0, "Cancel SAP export of: " + i + "/"
                        + processedTimeTrackings.getDocumentCount() + " " + timetracking );
            }
            else
            {
                application.log( 0, "Confirm SAP export of: " + i + "/"
                        + processedTimeTrackings.getDocumentCount() + " " + timetracking );
            }

            // Mark time tracking as transferred
            Document additionalInformation = timetracking.getAdditionalInformation( true );

            if ( cancel )
            {
                additionalInformation.setValue( "Text10", new Value( Value.TYPE_STRING ) );
            }
            else
            {
                additionalInformation.setValue( "Text10", confirmDate );
            }

            // A failed save is logged and the loop continues, so the remaining records are still
            // marked while the failed one keeps its previous Text10.
            try
            {
                additionalInformation.save( true );
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
            }
            catch ( ApplicationException ex )
            {
                application.log( ex );
            }
        }
    }

    @Override
    public void registerChart()
    {
        // Registers this class under the ProjectChart category with the name
        // PerformReportSAPExport.
        ChartRegistry.registerChart(
                "ProjectChart", "PerformReportSAPExport", getClass() );
    }

    @Override
    public byte getType()
    {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples()
    {
        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];

        // The single sample is the template registered for the line document type.
        samples[ 0 ] = application.getTemplate( chartDocumentType );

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
        try
        {
            DocumentHelper dh = new DocumentHelper();

            dh.put( "DocumentType=ReportSAPExport" );

            // Job, Project, Customer and Employee are link fields and Time is a float with three
            // decimals, matching exactly the values fillReportDocuments sets on each line.
            dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job "
                    + "Descriptive=0" );

            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project "
                    + "Descriptive=0" );

            dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer "
                    + "Descriptive=0" );

            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee "
                    + "Descriptive=0" );

            dh.put( "FieldName=Time IsKey=0 Type=FLOAT Precision=3 " + "Descriptive=0" );

            Document template = dh.getDocument( application );

            // Registered as a session template named Default; a DuplicateValueException is only
            // logged, so construction continues.
            Templates.addSessionTemplate( application, "Default",
                    createChartTemplate( template ) );
        }
        catch ( DuplicateValueException ex )
        {
            application.log( ex );
        }
    }

    @Override
    public void createGlobalTemplates()
    {
    }
}
