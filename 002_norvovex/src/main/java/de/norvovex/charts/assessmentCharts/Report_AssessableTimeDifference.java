/*
 * Builds a report that lists completed time bookings whose booked time differs from their
 * assessable time. evaluate reads the optional Start and End dates and takes the selected projects
 * from the chart input filter. It loads their jobs and hands them to fillReportDocuments, which
 * queries completed time-tracking entries and streams them through TTIterator; TTIterator keeps
 * only the mismatching entries as rows. Rows use the session document type that the application
 * constructor registers through createSessionTemplates. The rows are then rendered by the report
 * definition into the downloadable charts directory, with the chart parameters put ahead of the
 * report footer.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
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
import com.cyteto.v20.util.MathUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;

import java.io.IOException;
import java.util.Map;

/**
 * creates a list of booked times wich are different from the respective 
 * assessable times.
 */
//---------------------------------------------------------------------------------------------------------------------
public class Report_AssessableTimeDifference extends AbstractReportBasedChart {

    /**
     * Names the row document type that TTIterator creates, that createReportSamples looks up and
     * that createSessionTemplates defines, so all three must keep using this one constant.
     */
    private static final String chartDocumentType = "ReportAssessableTimeDifference";


    /**
     * Creates a new instance.
     * 
     */
    //-----------------------------------------------------------------------------------------------------------------
    public Report_AssessableTimeDifference() {
    }


    //-----------------------------------------------------------------------------------------------------------------
    public Report_AssessableTimeDifference( Application application ) {
        // Registers the row template immediately, so later calls to application.create for this
        // type find it.
        super( application, "ReportAssessableTimeDifference" );
        createSessionTemplates( application );
    }


    //-----------------------------------------------------------------------------------------------------------------
    public boolean evaluate( Document parameters, ChartResult result ) {
        
        // Both bounds stay null when the parameter is empty; fillReportDocuments then adds no date
        // condition on that side, which leaves the range open.
        DateTime begin = null;
        DateTime end = null;
        if( !parameters.getValue( "Start" ).isNull() ) begin = parameters.dateValue( "Start" );
        if( !parameters.getValue( "End" ).isNull() ) end = parameters.dateValue( "End" );
        
        ChartInputDataFilter filter = new ChartInputDataFilter( 
           application, 
           new Filter( application ),
           Fullname.fullname( "./config/charts/Empty.xml" ) );
        
        // The map is keyed by document type; only the "Project" entry is used here.
        Map<String,CollectionDocument> data = filter.getSourceData( parameters, false );
        
        CollectionDocument projects = data.get( "Project" );
        CollectionDocument jobs = new CollectionDocument( application );
        
        // When projects is non-null but holds zero documents, jobs stays empty, so the check below
        // yields an empty collection and the "No data found" branch.
        if( projects != null && projects.getDocumentCount() > 0 ) {
            
            Query jobQuery = Query.create( "Job" );
            // The project list is split into query packages and joined with Query.or, so a job
            // matches when its Project equals any selected project.
            jobQuery.add( Query.or( projectile.getQueryPackages( "Project", "=", projects.getCollection().toList() ) ) );
            jobs = application.perform( jobQuery ); 
        }
        // Selected projects without jobs give no rows.
        CollectionDocument reportData = projects != null && jobs.getDocumentCount() == 0
            ? new CollectionDocument( application ) : fillReportDocuments( jobs, begin, end );

        
        // The definition is fetched before the emptiness check, but it is used only when there are
        // rows.
        ReportDefinition reportDefinition = getReportDefinition( "ReportAssessableTimeDifference", parameters );
        
    	if( reportData.getDocumentCount() > 0 ) {

            // Do NOT select a template by document type name but 
            // use the document's template instead:
            Document line = reportData.getDocument( 0 );
            // Every row comes from the same chartDocumentType, so the first row's template stands
            // for all rows; a template is built from that row only when it carries none.
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );

            // An empty Display parameter, the value CHART, or an unknown format name all end up as
            // DEFAULT, because this chart produces a report and not a graphic.
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                if( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    if( format == OutputFormat.CHART ) format = OutputFormat.DEFAULT;
                }
            } catch( java.lang.ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // Only the first directory returned is used as the target for the generated files.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[0];
                    
            String urlBase = null;
            // Servlet deployments use their own servlet URL as the link base; otherwise the
            // ApplicationURL system property is turned into a string and used.
            if( application instanceof ServletApplication ) {
                urlBase = ((ServletApplication)application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }
            try {
                Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
                               
                TokenStream parameterInfo = new TokenStream();
                // The default parameter description is written first and the evaluated original
                // footer is appended after it, so the new footer shows the parameters followed by
                // the old footer content.
                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
                Block reportFooter = report.getReportFooter();
                if( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }
                report.setReportFooter( parameterInfo );
                
                // The generated files are attached to the result, which the chart framework then
                // hands on to the user.
                result.addFiles( report.generate( outputDirectory ) );
                
            } catch( ParseException ex ) {
                // Each failure path logs the exception, marks the result invalid and passes on the
                // exception text as an unlocalized message; the method still returns true
                // afterwards.
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

    	} else {
    		// Only this branch returns false, so the return value signals missing data, while
    		// generation failures are signalled through result.
    		result.setValid( false );
    		result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
    		return false;
    	}
        return true;
    }


    //-----------------------------------------------------------------------------------------------------------------
    protected CollectionDocument fillReportDocuments( CollectionDocument jobs, DateTime begin, DateTime end ) {

        // Access control is switched off so that bookings are selected only by the conditions
        // below, whoever the current user is; the Time greater than zero condition drops empty
        // bookings before they reach TTIterator.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        query.add( Query.exp( "Time", ">", new Value( 0 ) ) );
        
        int jobCount = jobs.getDocumentCount();
        // With no jobs there is no job condition at all, so the query matches bookings of every
        // job in the period; evaluate passes no jobs only when no project was selected.
        if( jobCount > 0 ) {
            QueryExpression[] exp = new QueryExpression[jobCount];
            for( int jobIndex = 0; jobIndex < jobCount; jobIndex++ ) {
                Document job = jobs.getDocument( jobIndex );
                // With exactly one job, its condition is added straight to the query; with several
                // jobs, the per-job conditions are gathered into exp and added afterwards as a
                // single grouped expression.
                if( jobCount > 1 ) {
                    exp[jobIndex] = Query.exp( "Job", "=", new Value( job.createDocumentLink() ) );
                } else {
                    query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
                }
            }
            if( jobCount > 1 ) {
                query.add( new QueryExpression( false, exp ) );
            }
        }
        
        // Each bound that is set adds an inclusive limit on Date; a null bound adds no condition.
        if( begin != null ) {
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        }
        if( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }

        // Rows are created in query order, so the report lists them sorted by Date.
        query.sort( "Date", true );

        TTIterator ttIterator = new TTIterator( application );  
        // A fresh datastore instance runs the query and feeds each match to ttIterator.iterate,
        // which collects the rows returned below.
        Datastore datastore = application.getDefaultDatastore().newInstance();
        datastore.query( query, ttIterator );

        return ttIterator.getLines();
    }


    //-----------------------------------------------------------------------------------------------------------------
    class TTIterator implements QueryIterator {
        
        /**
         * Collects the report rows; evaluate reads the collection through getLines once the query
         * has finished.
         */
        CollectionDocument lines;
        
        //-------------------------------------------------------------------------------------------------------------
        TTIterator( Application application ) {
            lines = new CollectionDocument( application );
        }
        
        //-------------------------------------------------------------------------------------------------------------
        public CollectionDocument getLines() {
        	return lines;
        }
        
        //-------------------------------------------------------------------------------------------------------------
        public boolean iterate( Document document, boolean useAccessControl ) {
        
        	double time = document.doubleValue( "Time" );
        	double assessableTime = document.doubleValue( "AssessableTime" );

        	// Both values are rounded to two decimals before they are compared; for example, a
        	// Time of 1.004 becomes 1.00, which then counts as equal to an AssessableTime of 1.0.
        	time = Value.round( time, 2 );
        	assessableTime = Value.round( assessableTime, 2 );
        	
        	// Bookings with zero or negative assessable time are never listed. Otherwise, 1.50
        	// against 1.25 differs by more than the 0.002 tolerance and produces a row, while 1.25
        	// against 1.25 is skipped.
        	if( assessableTime > 0.0 && !MathUtils.equal( time, assessableTime, 0.002 ) ) {
        		
	        	// ActualTime holds the rounded booked time, and Job is copied as the existing
	        	// value without any conversion.
	        	Document line = application.create( chartDocumentType );        	
	        	line.setValue( "Date", new Value( document.dateTimeValue( "Date" ) ) );
	        	line.setValue( "Job", document.getValue( "Job" ) );
	        	line.setValue( "ActualTime", new Value( time ) );
	        	line.setValue( "AssessableTime", new Value( assessableTime ) );
	        	lines.addDocument( line );
        	}
            
            // Returns true for every document, including the ones that were skipped.
            return true;
        }
        
    }

    
    //-----------------------------------------------------------------------------------------------------------------
	public void registerChart() {
		// Lists this report in the AssessmentChart group under the action name
		// PerformReportAssessableTimeDifference.
		ChartRegistry.registerChart( "AssessmentChart", "PerformReportAssessableTimeDifference", getClass() );
	}


    //-----------------------------------------------------------------------------------------------------------------
    public byte getType() {
        return 2;
    }


    //-----------------------------------------------------------------------------------------------------------------
    public DocumentTemplate[] createReportSamples() {
        
        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
        
        // The single sample is the row template that createSessionTemplates registered.
        samples[ 0 ] = application.getTemplate( chartDocumentType );
        
        return samples;
    }


    //-----------------------------------------------------------------------------------------------------------------
    public boolean isDesigneableReport() {
        return true;
    }

    
    //-----------------------------------------------------------------------------------------------------------------
    public void createSessionTemplates( Application application ) {
        
        try {
            
            // The DocumentType line has to match chartDocumentType, because rows are created
            // through application.create with that name; the field names must match the names that
            // iterate sets.
            DocumentHelper dh = new DocumentHelper();
            
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
            dh.put( "FieldName=Date Type=DATE" );
            dh.put( "FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION  Descriptive=0" );
            dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION  Descriptive=0" );
            
            Document template = dh.getDocument( application );
            // The template is added to the "Default" session templates after createChartTemplate
            // has prepared it; a DuplicateValueException raised while it is being built is logged,
            // and no template is registered then.
            Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
            
        } catch( DuplicateValueException ex ) {
            application.log( ex );
        }
    }
    
 
    //-----------------------------------------------------------------------------------------------------------------
    public void createGlobalTemplates() {
        
    }

}
