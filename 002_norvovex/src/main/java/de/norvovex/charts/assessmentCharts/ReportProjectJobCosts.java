package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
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
import com.cyteto.v20.document.Sorting;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A variant of the general report for the processing of job costs of all
 * subprojects and all employees. In addition to the general report, the
 * budgets of the default <b>Cost</b> "Fremdleistungen" (external services)
 * are summed up per project line. The source data is selected via the
 * <i>ReportGroupedInvoiceFilter</i>.
 * </p>
 */
public class ReportProjectJobCosts extends AbstractReportBasedChart {

	/**
	 * 
	 * Report document for a chart for display only, i.e. temporary
	 * 
	 */
	private static final String chartDocumentType = "ReportProjectJobCosts";

	public ReportProjectJobCosts() {
	}

	public ReportProjectJobCosts( Application application ) {
		super( application, chartDocumentType );
		createSessionTemplates( application );
	}

	/**
	 * 
	 * Main method to perform the evaluation.
	 * 
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		DateTime start = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );

		/*
		 * Specifying the filtering of the data on which the report is based is done via
		 * the filter superclass
		 */
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new ReportGroupedInvoiceFilter( application ),
			Fullname.fullname( "./config/charts/ChartCost.xml" ) );

		/*
		 * Obtain the collection of projects selected by the filter; without a
		 * selection all projects are used, otherwise the subprojects are added
		 */
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );
		CollectionDocument projects = data.get( "Project" );
		if( projects == null ) {
			Query query = Query.create( false, "Project" );
			projects = application.performQuery( query );
		} else {
			// A filter selection is widened to its subprojects so that their job values can roll
			// up into the selected parents.
			projects = projectile.addSubProjects( projects );
		}
		Sorting sort = new Sorting();
		sort.sort( "Number", true );
		// Sorting by Number fixes the line order of the report; a project line is followed
		// directly by its jobs.
		projects.sort( sort.getComparator( application ) );

		/*
		 * Fill up the data objects for the report..see method Comment
		 */
		CollectionDocument reportData = fillReportDocuments( projects, start, end );

		ReportDefinition reportDefinition = getReportDefinition( "ReportProjectJobCosts", parameters );
		// An empty result skips report generation and marks the chart result invalid with "No data
		// found".
		if( reportData.getDocumentCount() > 0 ) {

			Document line = reportData.getDocument( 0 );

			DocumentTemplate template = line.getTemplate();
			// The first line's template is used for the whole report; when it has none a chart
			// template is built from that line.
			if( template == null ) {
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );

			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if( !parameters.getValue( "Display" ).isNull() ) {
					format = OutputFormat.forName( parameters.stringValue( "Display" ) );
					// CHART is not allowed as output for this report and falls back to the default
					// format, just like an unknown format name.
					if( format == OutputFormat.CHART ) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch( ClassNotFoundException ex ) {
				application.log( ex );
				format = OutputFormat.DEFAULT;
			}

			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
			// The first downloadable chart directory receives the generated files.
			String outputDirectory = fileNames[0];
			String urlBase = null;
			// The link base comes from the servlet URL when running as a servlet, otherwise from
			// the ApplicationURL system property; a missing property yields the text "null".
			if( application instanceof ServletApplication ) {
				urlBase =((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );
			}
			try {
				Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
				TokenStream parameterInfo = new TokenStream();

				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

				// The existing footer is evaluated and appended after the default parameter info,
				// so the parameters appear above the designed footer.
				Block reportFooter = report.getReportFooter();
				if( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				report.setReportFooter( parameterInfo );

				report.setTitle( "" );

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

			return( true );
		} else {
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return( false );
		}
	}

	/**
	 * Compiles the data objects for the output in the report: one line per
	 * project overlapping the given period, followed by one line per job of
	 * that project. The job values are cumulated into the line of their project
	 * and of all its parent projects.
	 * 
	 * @param projects
	 *            collection of projects to evaluate
	 * @param start
	 *            start of the period, or null for no lower limit
	 * @param end
	 *            end of the period, or null for no upper limit
	 * @return the report lines
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects, DateTime start, DateTime end ) {

		// Budgets of the default cost with name "External services", corresponding to
		// external costs
		DocumentLink costLink =
			new DocumentLink( "Default", "Cost", new Value( "Fremdleistungen" ) );

		/*
		 * Creates document whose fields correspond to the header lines of the report,
		 * and as many lines as summable elements (subprojects).
		 */
		CollectionDocument result = new CollectionDocument( application );

		/*
		 * The subproject lines become identifiable in the hash by the associated link.
		 */
		HashMap<DocumentLink, Document> projectLinesMap = new HashMap<DocumentLink, Document>();

		for( int p = 0; p < projects.getDocumentCount(); p++ ) {

			Document project = projects.getDocument( p );
			DateTime projectStart = project.dateValue( "ProjectBeginDatePlanning" );
			DateTime projectEnd = project.dateValue( "ProjectEndDatePlanning" );
			// A project is kept when its planned period overlaps [start, end]; a null bound is
			// open on that side. A missing planning date is likewise treated as open on its
			// side.
			if( ( start == null || projectEnd == null || projectEnd.compare( start ) >= 0 )
				&& ( end == null || projectStart == null || end.compare( projectStart ) >= 0 ) ) {

				ComputationCache recalculateCache = projectile.getComputationCache();

				// ////////////////////////
				// the part for the subproject
				// ////////////////////////
				Document projectLine = application.create( "ReportProjectJobCosts" );
				projectLine.setValue( "Project", project.createDocumentLink() );
				projectLine.setValue( "ParentProject", project.getValue( "ParentProject" ) );
				projectLine.setValue( "BeginDatePlanning", projectStart );
				projectLine.setValue( "EndDatePlanning", projectEnd );

				/*
				 * Sum up item amounts with name "Foreign services"
				 */
				double budgetAmount = 0;
				// Sums BudgetExtern of all budgets of this project that use the external services
				// cost; no matching budget leaves 0.
				Query budgetQuery = Query.create( false, "Budget" );
				budgetQuery.add( "Project", "=",
					new Value( project.createDocumentLink() ) );
				budgetQuery.add( "Cost", "=", new Value( costLink ) );
				CollectionDocument budgets =
					application.performQuery( budgetQuery );
				for( int b = 0; b < budgets.getDocumentCount(); b++ ) {
					budgetAmount += budgets.getDocument( b ).doubleValue( "BudgetExtern" );
				}
				projectLine.setValue( "ExternalBudgets", budgetAmount );

				/*
				 * The surcharges of the project; all items as well as the total amount
				 * are stored in the project line
				 */
				double feAmount = project.doubleValue( "FERateAmount" );
				double vvAmount = project.doubleValue( "VVAmount" );
				double shipAmount = project.doubleValue( "FreightAmount" );
				double financeAmount = project.doubleValue( "FinancingAmount" );
				double inflation =
					project.doubleValue( "ProjIntervalAmount" );
				double surchargeSum = feAmount + vvAmount + shipAmount + financeAmount + inflation;
				projectLine.setValue( "SurchargeFE", feAmount );
				projectLine.setValue( "SurchargeVV", vvAmount );
				projectLine.setValue( "SurchargeShipping", shipAmount );
				projectLine.setValue( "SurchargeFinance", financeAmount );
				projectLine.setValue( "SurchargeInflation", inflation );
				projectLine.setValue( "SurchargeTotal", surchargeSum );
				// TotalSum starts as surcharges plus external budgets, e.g. 1000 surcharges and
				// 200 budgets give 1200, before job revenues are added.
				projectLine.setValue( "TotalSum", surchargeSum + budgetAmount );

				result.addDocument( projectLine );

				// Key is a fresh link to the project; the lookups below use links read back from
				// the report lines and rely on equal links matching as map keys.
				projectLinesMap.put( project.createDocumentLink(), projectLine );

				// ////////////////////////
				// the part for Jobs, frames etc
				// ////////////////////////
				Project projectUtil = new Project( project );
				// Jobs are fetched for every kept project; whether nested jobs are included
				// depends on the two flags passed.
				CollectionDocument jobs = projectUtil.getJobs( false, false );

				for( int j = 0; j < jobs.getDocumentCount(); j++ ) {

					Document job = jobs.getDocument( j );
					Document jobLine = application.create( "ReportProjectJobCosts" );
					jobLine.setValue( "Project", project.createDocumentLink() );
					jobLine.setValue( "Job", job.createDocumentLink() );
					jobLine.setValue( "Employee", job.getValue( "Employee" ) );
					jobLine.setValue( "BeginDatePlanning", job.getValue( "BeginDatePlanning" ) );
					jobLine.setValue( "EndDatePlanning", job.getValue( "EndDatePlanning" ) );

					Job jobUtil = new Job( job );

					// A failing job computation is only logged; the job line is still added
					// without EstimatedTime and PlannedRevenue and then contributes whatever those
					// empty fields yield as doubles.
					try {
						double estTime = jobUtil.getEstimatedWorkingTime( start, end );
						jobLine.setValue( "EstimatedTime", estTime );
						double extCost =
							jobUtil.getCostDouble( false, start, end, recalculateCache, true );
						jobLine.setValue( "PlannedRevenue", extCost );
					} catch( Exception ex ) {
						application.log( ex );
					}

					result.addDocument( jobLine );

				}

			}

		}

		/*
		 * Cumulation of the job data for the summary in the subprojects is done.
		 */
		for( int s = 0; s < result.getDocumentCount(); s++ ) {
			Document line = result.get( s );
			if( !line.getValue( "Job" ).isNull() ) {
				DocumentLink projectLink = line.documentLinkValue( "Project" );
				// Looks up the line of the job's own project; then the loop walks up through
				// ParentProject links, adding the job's time and revenue to each ancestor line.
				// The walk stops at a project without a parent or at a parent whose line is not in
				// the map, e.g. because its period did not overlap or it was not selected.
				Document projectLine = projectLinesMap.get( projectLink );
				while( projectLine != null ) {
					projectLine.setValue( "EstimatedTime",
						projectLine.doubleValue( "EstimatedTime" ) + line.doubleValue( "EstimatedTime" ) );
					projectLine.setValue( "PlannedRevenue",
						projectLine.doubleValue( "PlannedRevenue" ) + line.doubleValue( "PlannedRevenue" ) );
					// TotalSum already holds surcharges plus external budgets of the project
					// itself; each job below it adds its PlannedRevenue. A job of 500 under a
					// project with TotalSum 1200 whose parent has TotalSum 300 gives 1700 and 800.
					projectLine.setValue( "TotalSum",
						projectLine.doubleValue( "TotalSum" ) + line.doubleValue( "PlannedRevenue" ) );
					if( !projectLine.getValue( "ParentProject" ).isNull() ) {
						projectLine =
							projectLinesMap.get( projectLine.documentLinkValue( "ParentProject" ) );
					} else {
						projectLine = null;
					}
				}
			}

		}

		return( result );
	}

	public void registerChart() {

		ChartRegistry.registerChart( "AssessmentChart", "PerformReportProjectJobCosts", getClass() );

	}

	public byte getType() {
		return( 2 );
	}

	public DocumentTemplate[] createReportSamples() {

		/*
		 * global template for evaluation
		 */
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate( "ReportProjectJobCosts" );

		return( samples );
	}

	public boolean isDesigneableReport() {
		return( true );
	}

	/**
	 * Builds the temporary line type used by fillReportDocuments and registers it as a session
	 * template; a duplicate definition is only logged.
	 */
	public void createSessionTemplates( Application application ) {
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=ReportProjectJobCosts" );
			// ParentProject is hidden but is needed for the roll-up to parent lines.
			dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
			dh.put(
				"FieldName=ParentProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Visible=0" );
			dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job" );
			dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee" );
			dh.put( "FieldName=BeginDatePlanning IsKey=0 Type=DATE " );
			dh.put( "FieldName=EndDatePlanning IsKey=0 Type=DATE " );
			dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION " );
			dh.put( "FieldName=PlannedRevenue IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=ExternalBudgets IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=SurchargeFE IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=SurchargeVV IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=SurchargeShipping IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=SurchargeFinance IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=SurchargeInflation IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=SurchargeTotal IsKey=0 Type=FLOAT SubType=MONEY " );
			dh.put( "FieldName=TotalSum IsKey=0 Type=FLOAT SubType=MONEY " );
			Document template = dh.getDocument( application );
			Templates.addSessionTemplate( application, "Default",
				createChartTemplate( template ) );
		} catch( DuplicateValueException ex ) {
			application.log( ex );
		}
	}

	public void createGlobalTemplates() {

	}

}
