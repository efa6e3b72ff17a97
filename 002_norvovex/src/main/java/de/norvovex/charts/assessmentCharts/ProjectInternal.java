/*
 * Builds an internal assessment report over projects and their jobs. evaluate collects the
 * projects: either those chosen through the chart filter, expanded with their subprojects, or,
 * when the filter gives none, the result of a query. fillReportDocuments then turns each job of
 * every non-external, non-passive project into one report line. The line document type and the
 * cost field name overallCaption are set up by createSessionTemplates, which the application
 * constructor calls. That must happen before fillReportDocuments, since lines are written under
 * that field name. Report failures are reported through the ChartResult rather than thrown.
 */
package de.norvovex.charts.assessmentCharts;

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
import com.cyteto.v20.document.Value;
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
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Map;

public class ProjectInternal extends AbstractReportBasedChart {

	/**
	 * The caption for the Overall column
	 */
	protected String overallCaption;
	
//////////////////////////////////////////////////////////////////////////////
//
// Constants
//
//////////////////////////////////////////////////////////////////////////////

	/// Document type used in chart evaluation
	private static final String chartDocumentType =
		"Report_ProjectInternal";

//////////////////////////////////////////////////////////////////////////////
//
// Constructors
//
//////////////////////////////////////////////////////////////////////////////

	/**
	 * Construct the chart
	 */
	public ProjectInternal() {
	}
	
	/**
	 * Construct the chart
	 * @param application The application
	 */
	public ProjectInternal( Application application ) {
		// The no-argument constructor skips this, so overallCaption stays null until
		// createSessionTemplates is called separately.
		super( application, "ProjectInternal" );
		createSessionTemplates( application );
	}

	
//////////////////////////////////////////////////////////////////////////////
//
// Interface Chart
//
//////////////////////////////////////////////////////////////////////////////

	/**
	 * Evaluate the chart
	 * @param parameters The chart parameters
	 * @param result The chart result
	 * @return true in case of no errors
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		// The source data comes back keyed by document type, filtered with the chart cost
		// configuration file.
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectChartFilter( application ), application.fullname( "./config/charts/ChartCost.xml" ) );
		Map<String,CollectionDocument> data = filter.getSourceData( parameters );
		
		
		// A missing "Project" entry means no projects were selected, so a query over all Project
		// documents with an expression on Active is used instead.
		CollectionDocument projects = data.get( "Project" );
		if( projects == null ) {
			Query q = new Query();
			q.setDocumentType( "Project" );
			q.addQueryExpression( new QueryExpression( "Active", (byte) 1, new Value( ProjectActivity.PASSIVE.toString() ) ) );
			projects = application.performQuery( q );
		}
		else {
			// The bound is re-read on every pass, so subprojects appended below are visited too,
			// and their own subprojects get appended in turn.
			for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
				Document project = null;
				try {
					project = application.getDocument( projects.getDocumentLink( projectIndex ) );
				}
				catch( AccessException ex ) {
					// After a handled failure project stays null and the entry is skipped
					// below.
					application.handleException( ex );
				} catch( DataNotFoundException ex ) {
					// After a handled lookup failure, project stays null and the entry is skipped
					// below.
					application.handleException( ex );
				}
				
				if( project == null ) continue;
				Project projectUtil = new Project( project );
				CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
				for( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ ) {
					Document subproject = subprojects.getDocument( subprojectIndex );
					projects.addDocument( subproject, (byte) 1 );
				}
			}
		}

		
		/* Fill data */
		CollectionDocument reportData = fillReportDocuments( projects, parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );
				
		/* Prepare the report definition */
		ReportDefinition reportDefinition = this.getReportDefinition( chartDocumentType, parameters );
		
		/* Output the generated report */
		if( reportData.getDocumentCount() > 0 ) {
		
			/* Use the template from the first document */
			Document line = reportData.getDocument( 0 );
			// All lines share one type, so the first line's template stands for the whole report;
			// a chart template is built from it when it has none.
			DocumentTemplate template = line.getTemplate();
			if( template == null ) template = createChartTemplate( line );

			reportDefinition.setTemplate( template );
			
			/* Create report */
			byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
			
			// The report files are written into the first directory returned.
			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
			String outputDirectory = fileNames[0];
			
			String urlBase = null;
			// Links in the report are based on the servlet URL in a web deployment, otherwise on
			// the ApplicationURL property; string concatenation turns an absent property into the
			// text "null".
			if( application instanceof ServletApplication ) {
				urlBase = ((ServletApplication)application).getServletURL();
			}
			else {
				urlBase = ""+application.getSystemProperty( "ApplicationURL" );
			}
			
			try {
				Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
				TokenStream parameterInfo = new TokenStream();
				// The default parameter description is written first, then the existing footer is
				// evaluated and flushed after it, and the combined stream replaces the footer.
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				Block reportFooter = report.getReportFooter();
				if( reportFooter != null ) reportFooter.evaluate( null ).flush( parameterInfo );
				
				
				report.setReportFooter( parameterInfo );
				result.addFiles( report.generate( outputDirectory ) );
			} catch( ParseException ex ) {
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
			
		}
		else {
			// No lines at all, for example when every project is external, passive or has no jobs,
			// is the only case that returns false.
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return false;
		}
		
		return true;
		
	}

//////////////////////////////////////////////////////////////////////////////
//
// Data model
//
//////////////////////////////////////////////////////////////////////////////

	/**
	 * Fill a report with all data
	 * @param projects A collection of projects
	 * @param start Start date
	 * @param end End date
	 * @return Report data
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects, DateTime start, DateTime end ) {
		CollectionDocument result = new CollectionDocumentImpl(application);
		Document line = application.create( chartDocumentType );
		
		
		for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
			Document project = null;
			try {
				// An inaccessible or missing project is handled and then skipped by the null
				// check.
				project = application.getDocument( projects.getDocumentLink( projectIndex ) );
			}
			catch( AccessException ex ) {
				application.handleException( ex );
			} catch( DataNotFoundException ex ) {
				application.handleException( ex );
			}
			
			if( project!=null ) {
				// Each flag is only read when the field exists, so projects lacking External or
				// Active are kept.
				if( project.getValue( "External" ) != null && project.booleanValue( "External" ) ) continue; // Omit external projects
				if( project.getValue( "Active" ) !=null && project.stringValue( "Active" ).equals( ProjectActivity.PASSIVE.toString() ) ) continue; // Omit passive projects

				Project projectUtil = new Project( project );
				// Only jobs returned here produce lines; a project with no jobs adds nothing to
				// the report.
				CollectionDocument jobs = projectUtil.getJobs( false, true );
				
				String projectTimespan;
				double hoursPlanned;
				double hoursActual;
				double doneQl;
				double doneQn;
				double perHour = 0.0;
							
				for( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
					
					Document job = jobs.getDocument( jobIndex );
					Job jobUtil = new Job( job );
					
					
					//projectTimespan
					projectTimespan = "";
					// Yields "begin -  end" when both planned dates are set. With only an end
					// date, the text starts with " -  ", and with neither date it stays empty.
					if( project.getValue( "ProjectBeginDatePlanning" )!= null && !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) { projectTimespan = project.dateValue( "ProjectBeginDatePlanning" ).getDateString(); }
					if( project.getValue( "ProjectEndDatePlanning" )!= null && !project.getValue( "ProjectEndDatePlanning" ).isNull() ) { projectTimespan += " -  " + project.dateValue( "ProjectEndDatePlanning" ).getDateString(); }
					
					// Planned hours
					hoursPlanned = 0.0;
					// A missing or null estimate counts as 0.0, which also disables the
					// quantitative percentage below.
					if(	job.getValue( "EstimatedTime" )!= null && !job.getValue( "EstimatedTime" ).isNull()) { hoursPlanned = job.doubleValue( "EstimatedTime" ); }
					
					// Actual hours are limited to the chart's Start to End period taken from the
					// parameters.
					hoursActual = jobUtil.getWorkingTime( start, true, end, true, null, false );
					doneQl = getCompletionQL( job );
					try {
						// If the rate lookup fails, perHour keeps the value it already had.
						perHour = jobUtil.getHourlyPriceProduction();
					} catch( DatastoreException ex ) {
						application.handleException( ex );
					}
					
					
					doneQn = 0.0;
					if(hoursPlanned>0.0) {
						// Example: 30 actual hours on a 40-hour estimate gives 30 / 40 * 100 =
						// 75.0.
						doneQn = hoursActual / hoursPlanned * 100.0;
					}
					
					// A fresh document per job, because each one is added to the result
					// collection.
					line = application.create( chartDocumentType );
					line.setValue( "Job_of_Project", new Value( new DocumentLink( job ) ) ); // Job name
					line.setValue( "ProjectTimespan", new Value(projectTimespan) );
					line.setValue( "PlannedHours", new Value(hoursPlanned) );
					line.setValue( "ActualHoursInternal", new Value(hoursActual) );
					line.setValue( "State_of_Completion_QL_in_percent", new Value(doneQl) );
					line.setValue( "State_of_Completion_QN_in_percent", new Value(doneQn) );
					// Cost is actual hours times the hourly production price, e.g. 30 * 80.0 =
					// 2400.0, stored under the currency-tagged caption field.
					line.setValue( overallCaption, new Value( hoursActual * perHour ) );
					// Excess is quantitative minus qualitative completion, e.g. 75.0 - 60.0 =
					// 15.0; a negative value means less time was used than the reported progress.
					line.setValue( "Excess_in_percent", new Value( doneQn - doneQl ) );

					
					result.addDocument( line );
					
				} // Jobschleife
			}
		}
		// Holds one line per job, in project order and then job order.
		return result;
	}
	
	/**
	 * Get the completion state of the job
	 * @param job The job document
	 * @return The completion state
	 */
	public double getCompletionQL( Document job ) {

		// Qualitative completion is the state of the job's actual-time status, returned as a
		// double.
		Job jobUtil = new Job( job );
		Status status = jobUtil.getActualTime();

		/* Actual completion */
		Value state = status.getState();
		return state.doubleValue();
	}


	
//////////////////////////////////////////////////////////////////////////////
//
// Menu / Navigation
//
//////////////////////////////////////////////////////////////////////////////

	/**
	 * Register the chart
	 */
	public void registerChart() {
		// Registers this class under the "AssessmentChart" group with the name
		// "PerformProjectInternal".
		ChartRegistry.registerChart( "AssessmentChart", "PerformProjectInternal", getClass() );
	}


//////////////////////////////////////////////////////////////////////////////
//
// Templates
//
//////////////////////////////////////////////////////////////////////////////

	/**
	 * @return The chart type
	 */
	public byte getType() {
		return 2;
	}
	

	/**
	 * Create some document templates ready for assignment to document lists
	 * @return document templates
	 */
	public DocumentTemplate[] createReportSamples() {
		// Offers exactly one sample: the template of the report line type.
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate( chartDocumentType );
		return samples;
	}
	
	/**
	 * Return whether this chart defines reports that can be altered by the
	 * user, that are not only fixed
	 * @return The result
	 */
	public boolean isDesigneableReport() {
		return true;
	}
	
	/**
	 * @inheritDoc
	 */
	public void createSessionTemplates( Application application ) {
		
		// The currency symbol comes from the default currency of the Projectile component; it is
		// appended to the caption in brackets.
		Projectile projectile = application.getComponentOfType( Projectile.class );
		String symbol = projectile.getDefaultCurrency().getPrintConstant();
		
		/*Overall Caption*/
		overallCaption = "";
		// Example: caption "Total" with symbol "EUR" becomes "Total [EUR]", and then "Total_[EUR]"
		// after the replacements.
		overallCaption = application.getCaption( "Chart", "Overall" ) + " [" + symbol + "]";
		// The field specs below are space-separated key=value pairs, so spaces and dots are
		// replaced with underscores to keep the caption a single field name.
		overallCaption = StringUtils.change( " ", "_", overallCaption );
		overallCaption = StringUtils.change( ".", "_", overallCaption );

		
		try {
			// The field names here must match the names written by fillReportDocuments, including
			// the computed overallCaption.
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Job_of_Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0" ); // Job name
			dh.put( "FieldName=ProjectTimespan IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=ActualHoursInternal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=State_of_Completion_QL_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=State_of_Completion_QN_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=" + overallCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=Excess_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			Document template = dh.getDocument( application );
			// The template is registered for the session under "Default", wrapped by
			// createChartTemplate.
			Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
		} catch( DuplicateValueException ex ) {
			// On a duplicate value the exception is only logged, and no session template is
			// registered.
			application.log( ex );
		}
	}
	
	/**
	 * @inheritDoc
	 */
	public void createGlobalTemplates() {
		// None
	}
}
