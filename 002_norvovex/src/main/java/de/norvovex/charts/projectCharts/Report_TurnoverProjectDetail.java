/*
 * Builds a project turnover report from three document lists for a project selection: invoice
 * headers, foreign invoice lines and receipts. evaluate takes projects from a chart input filter
 * and, when employees are selected, either narrows them to projects with those employees as KAM or
 * adds all such projects. fillReportDocuments then loads the three lists in project packages,
 * limited by the optional Start and End dates. Each non-empty list becomes a report inside one
 * compound report, which is wrapped in a meta report and written to the first downloadable charts
 * directory. Data, report definitions and samples share the index order invoices, foreign invoice
 * lines, receipts.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Project turnover report with invoices, foreign invoice lines and receipts
 * of the selected projects in the given period
 */
public class Report_TurnoverProjectDetail extends AbstractReportBasedChart {

	/**
	 * The three constants give index 0, 1 and 2 of the data, definition and sample arrays.
	 */
	private static final String chartDocumentInvoiceType = "InvoiceHeader";
	private static final String chartDocumentForeignInvoiceLineType = "ForeignInvoiceLine";
	private static final String chartDocumentReceiptType = "Receipt";

	public Report_TurnoverProjectDetail() {

	}

	public Report_TurnoverProjectDetail( Application application ) {
		super( application, "ReportTimeSheet" );
		createSessionTemplates(application);
	}

	public boolean evaluate( Document parameters, ChartResult result ) {
		DateTime begin = null;
		DateTime end = null;
		if( ! parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}
		if( ! parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectEffortFilter( application ), Fullname.fullname( "./config/charts/Empty.xml" ) );
		Map<String, CollectionDocument> data = filter.getSourceData( parameters, false );
		CollectionDocument projects = data.get( "Project" );
		// A missing project collection becomes an empty one, so the employee step below can still
		// filter or add to it.
		if( projects == null ) {
			projects = new CollectionDocument( application );
		}

		//Special filter customization
		CollectionDocument employees = data.get( "Employee" );
		boolean useIntersectionFilter = false;
		// IntersectionFilter defaults to false, which means the union behaviour.
		if( parameters.hasValue( "IntersectionFilter" ) ) {
			useIntersectionFilter = parameters.booleanValue( "IntersectionFilter" );
		}
		// E.g. the filter yields projects A and B, and the selected employee is KAM of B and C:
		// intersection keeps only B, while union loads B and C and adds them to A and B.
		if( employees != null && employees.getDocumentCount() > 0 ) {
			List<QueryExpression> kams = projectile.getQueryPackages( "KAM", "=", employees.getCollection().toList() );
			Query q = Query.create( "Project" );
			if( useIntersectionFilter ) {
				q.add( Query.or( QueryExpression.toArray( kams ) ) );
				projects = projects.filterDocuments( q );
			}
			else {
				CollectionDocument kamProjects = projectile.bulkLoad( q, kams );
				projects.add( kamProjects, false );
			}
		}
		CollectionDocument[] reportData = fillReportDocuments( projects, begin, end );
		// Definitions are looked up by the same document-type names, in the same index order as
		// reportData.
		ReportDefinition[] reportDefinition = new ReportDefinition[3];
		reportDefinition[0] = getReportDefinition( chartDocumentInvoiceType, parameters );
		reportDefinition[1] = getReportDefinition( chartDocumentForeignInvoiceLineType, parameters );
		reportDefinition[2] = getReportDefinition( chartDocumentReceiptType, parameters );
		
		// Display is handled as in the revenue planning report: CHART and unknown names both fall
		// back to DEFAULT.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if( ! parameters.getValue( "Display" ).isNull() ) {
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				if( format == OutputFormat.CHART ) {
					format = OutputFormat.DEFAULT;
				}
			}
		}
		catch( ClassNotFoundException ex ) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}

		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[0];

		// Stays false unless at least one list has documents; it is also the return value.
		boolean dataAdded = false;

		String urlBase = null;
		if( application instanceof ServletApplication ) {
			urlBase = ( (ServletApplication) application ).getServletURL();
		}
		else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		try {
			CompoundReport metaReport = new CompoundReport( "" );
			// SinglePagePerReport is applied to both the outer meta report and the inner compound
			// report, and defaults to false when the parameter is absent.
			metaReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );
			CompoundReport compoundReport = new CompoundReport( "" );
			compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );
			// Empty lists get no subreport, so only lists with data appear in the output.
			if( reportData[0].getDocumentCount() > 0 ) {
				FormatingReport reportSum = (FormatingReport) Report.createReport( reportDefinition[0], reportData[0], format, urlBase, parameters );
				compoundReport.add( reportSum, false );
			}
			if( reportData[1].getDocumentCount() > 0 ) {
				FormatingReport reportDetail = (FormatingReport) Report.createReport( reportDefinition[1], reportData[1], format, urlBase, parameters );
				compoundReport.add( reportDetail, false );
			}
			if( reportData[2].getDocumentCount() > 0 ) {
				FormatingReport reportCost = (FormatingReport) Report.createReport( reportDefinition[2], reportData[2], format, urlBase, parameters );
				compoundReport.add( reportCost, false );
			}
			if( reportData[0].getDocumentCount() > 0 || reportData[1].getDocumentCount() > 0|| reportData[2].getDocumentCount() > 0 ) {
				metaReport.add( compoundReport, true );
				dataAdded = true;
			}
			if( dataAdded ) {
				result.addFiles( metaReport.generate( outputDirectory ) );
			}
			else {
				// With no data, only an error message is set: the result keeps its validity and
				// evaluate returns false.
				result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			}
		}
		catch( ParseException ex ) {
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
		return dataAdded;
	}

	/**
	 * Report data filler
	 * 
	 * @param projects
	 * @param begin
	 * @param end
	 * @return Reportdatadocuments
	 */
	protected CollectionDocument[] fillReportDocuments( CollectionDocument projects, DateTime begin, DateTime end ) {
		// Always returns three collections in fixed order; with no projects all three are empty
		// and no query runs.
		CollectionDocument[] result = new CollectionDocument[3];
		CollectionDocument invoices = new CollectionDocument( application );
		CollectionDocument foreignInvoiceLines = new CollectionDocument( application );
		CollectionDocument receipts = new CollectionDocument( application );
		result[0] = invoices;
		result[1] = foreignInvoiceLines;
		result[2] = receipts;
		if( projects == null || projects.getDocumentCount() < 1 ) {
			return result;
		}
		//Project query packages
		List<QueryExpression> projectsList = projectile.getQueryPackages( "Project", "=", projects.getCollection().toList() );
		//Header
		Query iq = Query.create( false, chartDocumentInvoiceType );
		// Date bounds are independent and inclusive: either one may be set alone, unlike the
		// interval in the revenue planning report.
		if( begin != null ) {
			iq.add( Query.exp( "InvoiceDate", ">=", new Value( begin ) ) );
		}
		if( end != null ) {
			iq.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
		}
		invoices.add( projectile.bulkLoad( iq, projectsList ), false );

		Query fiq = Query.create( false, chartDocumentForeignInvoiceLineType );
		// Foreign invoice lines are limited with an Invoice "->" ForeignInvoice expression, and
		// their date bounds apply to ForeignInvoice.InvoiceDate rather than to a field of the line
		// itself.
		fiq.add( Query.exp( "Invoice", "->", "ForeignInvoice" ) );
		if( begin != null ) {
			fiq.add( Query.exp( "ForeignInvoice.InvoiceDate", ">=", new Value( begin ) ) );
		}
		if( end != null ) {
			fiq.add( Query.exp( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) ) );
		}
		foreignInvoiceLines.add( projectile.bulkLoad( fiq, projectsList ), false );
		
		Query rq = Query.create( false, chartDocumentReceiptType );
		// Receipts are limited by their own Date field.
		if( begin != null ) {
			rq.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		}
		if( end != null ) {
			rq.add( Query.exp( "Date", "<=", new Value( end ) ) );
		}
		receipts.add( projectile.bulkLoad( rq, projectsList ), false );
		
		return result;
	}

	/**
	 * Register chart in system
	 */
	@Override
	public void registerChart() {
		// Registers this class in the ProjectChart group under
		// PerformReport_TurnoverProjectDetail.
		ChartRegistry.registerChart( "ProjectChart", "PerformReport_TurnoverProjectDetail",  this.getClass() );
	}

	/**
	 * Chart Type
	 */
	public byte getType() {
		return 2;
	}

	/**
	 * Create sample reports for configurable reports
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {
		// One sample per list, in the same index order as the report definitions.
		DocumentTemplate[] samples = new DocumentTemplate[3];
		samples[0] = application.getTemplate( chartDocumentInvoiceType );
		samples[1] = application.getTemplate( chartDocumentForeignInvoiceLineType );
		samples[2] = application.getTemplate( chartDocumentReceiptType );
		return samples;
	}

	/**
	 * Report is reconfigurable? Here we do allow reports created through report editor
	 */
	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Create session template
	 */
	@Override
	public void createSessionTemplates( Application application ) {
		// Not in use
	}

	/**
	 * No global templates are created for this report.
	 */
	@Override
	public void createGlobalTemplates() {
	}
}
