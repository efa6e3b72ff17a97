/*
 * Builds a timesheet report with one line per dependent time period of completed time tracking
 * entries with positive time. The entries can be limited by a date range, by jobs, by the jobs of
 * selected projects, and by the customers booked on each period. evaluate reads the date bounds
 * and the filtered selection, and fillReportDocuments queries the time tracking data and expands
 * it into lines. Each line copies data from the entry, its employee, its job and the period. The
 * generated report uses the 13-field layout declared in createSessionTemplates, which matches
 * exactly the fields set on each line.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Assessment chart that renders a report file rather than a graphic; its lines come from time
 * tracking data in fillReportDocuments.
 */
public class ReportCustomerTimeSheet extends AbstractReportBasedChart {

    /**
     * Serves as the line document type, the session template name and the report definition key at
     * the same time.
     */
    private static final String chartDocumentType = "CustomerTimeSheet";

    public ReportCustomerTimeSheet() {
    }

    /**
     * Registers the line layout when the chart is bound to an application, before lines of this
     * type are created.
     */
    public ReportCustomerTimeSheet( Application application ) {
        super( application, chartDocumentType );
        createSessionTemplates( application );
    }

    /**
     * Unlike a fixed default period, missing Start or End here simply leaves that side of the date
     * range open.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        DateTime  begin = null;
        DateTime  end = null;

        if( !parameters.getValue( "Start" ).isNull() )
            begin = parameters.dateValue( "Start" );
        
        if( !parameters.getValue( "End" ).isNull() )
            end = parameters.dateValue( "End" );

        // The filter turns the user's selection into source collections keyed by document type;
        // jobs, projects and customers may each be absent.
        ChartInputDataFilter filter =
                new ChartInputDataFilter(
                        application,
                        new CustomerTimeSheetFilter( application ),
                        application.fullname( "./config/charts/EmployeeCapacityChart.xml" ) );

        Map<String, CollectionDocument> data = filter.getSourceData( parameters );

        CollectionDocument jobs = data.get( "Job" );
        CollectionDocument projects = data.get( "Project" );
        CollectionDocument customers = data.get( "Customer" );

        CollectionDocument reportData = fillReportDocuments( jobs, projects, customers, begin, end );
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );

        // Returns true as soon as lines exist, even if generating the file fails later; the
        // result's valid flag and message carry such failures.
        if( reportData.getDocumentCount() > 0 ) {
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();

            if( template == null )
                template = createChartTemplate( line );

            reportDefinition.setTemplate( template );

            OutputFormat format = OutputFormat.DEFAULT;

            try {
                if( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );

                    // A chart format request is turned into the default format, so the output is
                    // always a report file.
                    if( format == OutputFormat.CHART )
                        format = OutputFormat.DEFAULT;
                }
            }
            catch( ClassNotFoundException ex ) {
                // An unrecognised Display name is logged and the default format is used instead of
                // failing.
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            String[] fileNames =
                    application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[ 0 ];
            String urlBase = null;

            // A non-servlet application takes the base URL from a system property; concatenating
            // with an empty string yields the text "null" when that property is missing.
            if( application instanceof ServletApplication )
                urlBase = ( (ServletApplication) application ).getServletURL();
            else
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );

            try {
                Report report = Report.createReport( reportDefinition, reportData, format,
                        urlBase, parameters );
                // The footer becomes the default parameter description followed by the evaluated
                // content of any footer already in the definition.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).
                        format( application, parameterInfo );

                Block reportFooter = report.getReportFooter();

                if( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }

                report.setReportFooter( parameterInfo );
                result.addFiles( report.generate( outputDirectory ) );
            }
            catch( ParseException ex ) {
                // Each of the four exception types is logged and reported the same way, with the
                // raw exception message as the error text.
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

            return( true );
        }
        else {
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
            return( false );
        }
    }

    /**
     * Loads completed time tracking entries, restricted to the selected jobs when there are any,
     * and emits one line per dependent period that passes the customer filter.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument jobs,
            CollectionDocument projects,
            CollectionDocument customers,
            DateTime begin,
            DateTime end ) {

        CollectionDocument result = new CollectionDocument( application );

        // The query is built once. Its conditions apply both to the bulk load by job and to the
        // unrestricted query.
        Query ttQuery = Query.create( false, DocumentType.TIME_TRACKING_DONE );

        if( begin != null ) {
            ttQuery.add( "Date", ">=", new Value( begin ) );
        }

        if( end != null ) {
            ttQuery.add( "Date", "<=", new Value( end ) );
        }

        // Entries with zero or negative time are excluded before any period is examined.
        ttQuery.add( "Time", ">", new Value( 0.0 ) );
        ttQuery.sort( "Date", true );

        CollectionDocument tts = new CollectionDocument( application );

        // Selected projects widen the job selection. For example, two projects with three jobs
        // each and no selected jobs yield six job links for the bulk load.
        if( projects != null && projects.getDocumentCount() > 0 ) {
            if( jobs == null ) {
                jobs = new CollectionDocument( application );
            }

            for( int p = 0; p < projects.getDocumentCount(); p++ ) {
                Document project = projects.getDocument( p );
                Project projectUtil = new Project( project );
                jobs.add( projectUtil.getJobs( true, false ), false );
            }
        }

        // Without any job, from the selection or from projects, the query runs over all completed
        // time tracking entries in the date range.
        if( jobs != null && jobs.getDocumentCount() > 0 ) {
            Vector<DocumentLink> jobVector = new Vector<DocumentLink>();

            for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                jobVector.addElement( jobs.getDocumentLink( i ) );
            }

            // The job links are split into query packages so the load is done in batches, each
            // restricted by Job equality.
            tts = projectile.bulkLoad( ttQuery,
                    projectile.getQueryPackages( "Job", "=", jobVector ) );
        }
        else {
            tts = application.performQuery( ttQuery );
        }

        // A null customer collection means no customer filter; a non-null but empty collection
        // lets no period through.
        boolean customersSelected = ( customers != null );
        ValueList customerCollection = new ValueList( application );

        if( customersSelected ) {
            customerCollection = customers.getCollection();
        }

        // Shared across all entries so that the employee lookup can reuse job documents it has
        // already loaded.
        Map<DocumentLink, Document> jobCache = new HashMap<DocumentLink, Document>();
        Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

        for( TimeTracking ttUtil : timeTrackingUtils ) {
            int periodCount = ttUtil.getPeriodCount();
            // The employee is taken from the first time bit and applies to every period of that
            // entry.
            Document ttDoc = ttUtil.getTimeBit( 0 );
            Document employee = TimeTracking.getEmployee( ttDoc, jobCache );
            Document job = ttUtil.getJob();

            // Entries whose employee or job cannot be resolved produce no lines at all.
            if( employee != null && job != null ) {
                for( int periodIndex = 0; periodIndex < periodCount; periodIndex++ ) {
                    DependentTimePeriod timePeriod = ttUtil.getDependentPeriod( periodIndex );
                    // The customer is checked per period, so one entry can contribute lines for
                    // some of its periods and not others.
                    DocumentLink customerLink = timePeriod.getCustomer();
                    boolean add = false;

                    if( !customersSelected ) {
                        add = true;
                    }
                    else if( customerCollection.contains( new Value(customerLink) ) ) {
                        add = true;
                    }

                    if( add ) {
                        Document line = application.create( chartDocumentType );

                        // The date, employee, job, project and job occupation are the same for all
                        // lines of one entry; the remaining fields vary with each period.
                        line.setValue( "Date", ttDoc.getValue( "Date" ) );
                        line.setValue( "Time", timePeriod.getHours() );
                        line.setValue( "Period", timePeriod.toString( (byte) 0 ) );
                        line.setValue( "Employee", employee.createDocumentLink() );
                        line.setValue( "Job", job.createDocumentLink() );
                        line.setValue( "Project", job.getValue( "Project" ) );
                        line.setValue( "Occupation", job.getValue( "Occupation" ) );
                        line.setValue( "TTCustomer", customerLink );
                        line.setValue( "TTOccupation", timePeriod.getOccupation() );
                        line.setValue( "Note", timePeriod.getNote() );
                        line.setValue( "InternalNote", timePeriod.getInternalNote() );
                        line.setValue( "Location", timePeriod.getLocation() );
                        line.setValue( "AssessableTime", timePeriod.getAssessableTime() );

                        result.addDocument( line );
                    }
                }
            }
        }

        return( result );
    }

    /**
     * Makes the chart available in the assessment chart group under the given action name.
     */
    public void registerChart() {
        ChartRegistry.registerChart( "AssessmentChart", "PerformCustomerTimeSheet",
                getClass() );
    }

    public byte getType() {
        return( 2 );
    }

    /**
     * The single sample layout for report design is the template of the chart document type.
     */
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];

        samples[ 0 ] = application.getTemplate( chartDocumentType );

        return( samples );
    }

    @Override
    public boolean isDesigneableReport() {
        return( true );
    }

    /**
     * Declares the line layout as a session template. If the helper raises a
     * DuplicateValueException, it is logged and no template is added.
     */
    public void createSessionTemplates( Application application ) {
        try {
            DocumentHelper dh = new DocumentHelper();

            dh.put( "DocumentType=" + chartDocumentType );
            // Link fields restrict their targets to the named document types. Both Time and
            // AssessableTime are floats with the duration subtype.
            dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
            dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
            dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
            dh.put( "FieldName=TTOccupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
            dh.put( "FieldName=TTCustomer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );
            dh.put( "FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=Period IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=Location IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=InternalNote IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );

            // The collected field definitions become a document, which createChartTemplate
            // converts into the registered template.
            Document template = dh.getDocument( application );

            Templates.addSessionTemplate( application, "Default",
                    createChartTemplate( template ) );
        }
        catch( DuplicateValueException ex ) {
            application.log( ex );
        }
    }

    @Override
    public void createGlobalTemplates() {
    }
}
