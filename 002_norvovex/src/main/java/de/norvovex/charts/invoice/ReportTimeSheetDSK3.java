/*
 * Produces a downloadable timesheet report for a project chart, with one sub-report per project.
 * evaluate reads invoice and project links from the "Inputdata" parameter. A ChartInputDataFilter
 * then supplies the project set, and when neither an invoice nor projects are present, the
 * top-level projects are queried instead. ReportTimeSheetDSK.fillReportDocuments, called here with
 * flags false, true and true, turns the first invoice and the projects into line collections keyed
 * by project. Each project with lines becomes a FormatingReport with a generated header and a
 * parameter-info footer, and all of them are merged into one CompoundReport written to the first
 * downloadable chart directory.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ChartCostFilter;
import de.norvovex.project.InvoiceHeader;

import java.io.IOException;
import java.util.Map;

/**
 * DSK-specific timesheet report.
 */
public class ReportTimeSheetDSK3 extends AbstractReportBasedChart
{
	/**
	 * Document type name shared by the super constructor, the report-definition lookup,
	 * fillReportDocuments, createReportSamples and the session template, so all of them refer to
	 * the same line layout.
	 */
	private static final String chartDocumentType = "ReportDSKTimeSheet3";


	/**
	 * This form skips the session template setup that the application constructor performs.
	 */
	public ReportTimeSheetDSK3()
	{
		super();
	}


	public ReportTimeSheetDSK3( Application application )
	{
		super( application, chartDocumentType );
		// Registers the "Default" session template whenever a chart is built with an application,
		// so the line layout exists before evaluate runs.
		createSessionTemplates( application );
	}


	/**
	 * Evaluates an InputData tuple, formats a report.
	 */
	public boolean evaluate( Document parameters, ChartResult result )
	{

		// Each entry is read as a document link; only "InvoiceHeader" and "Project" links are
		// collected, and other types are ignored.
		ValueList inputData = parameters.collectionValue( "Inputdata" );
		CollectionDocument invoices = null;
		CollectionDocument projects = null;

		for ( int i = 0; i < inputData.size(); i++ ) {

			try {

				// A link that raises AccessException is skipped silently; a DatastoreException is
				// logged, and processing continues with the next entry.
				DocumentLink link = inputData.get( i ).documentLinkValue();

				if ( link.getType().equals( "InvoiceHeader" ) ) {

					// The collections are created lazily: null means no link of that type came in,
					// while empty means links came in but none resolved.
					if ( invoices == null )
						invoices = new CollectionDocument( application );

					Document invoiceDoc = application.getDocument( link );

					if ( invoiceDoc != null )
						invoices.addDocument( invoiceDoc );

				} else if ( link.getType().equals( "Project" ) ) {

					if ( projects == null )
						projects = new CollectionDocument( application );

					Document projectDoc = application.getDocument( link );

					if ( projectDoc != null )
						projects.addDocument( projectDoc );
				}

			} catch ( AccessException ex ) {

			} catch ( DatastoreException ex ) {
				application.log( ex );
			}
		}

		// The cost filter reads its settings from ChartCost.xml and derives source documents from
		// the same parameters, keyed by document type.
		ChartInputDataFilter filter =
			new ChartInputDataFilter( application,
				new ChartCostFilter( application, false ),
				application.fullname( "./config/charts/ChartCost.xml" ) );

		Map<String, CollectionDocument> data =
			filter.getSourceData( parameters );

		// The project set used from here on is the filter's "Project" entry, which may be null;
		// the loop's collection is replaced.
		projects = data.get( "Project" );

		// If we haven't found a project yet, query project with empty parent project

		if ( invoices == null && projects == null ) {

			// This is a fallback used only when no invoice link came in: it selects every project
			// with an empty ParentProject.
			Query q = new Query();
			q.setDocumentType( "Project" );
			q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
			projects = application.performQuery( q );
		}

		Document invoice = null;

		// With still nothing to report on, the method returns success without adding files or an
		// error.
		if ( invoices == null && projects == null )
			return true;

		// Only the first resolved invoice is used. If every invoice link failed to resolve,
		// invoice stays null.
		if ( invoices != null && invoices.getDocumentCount() > 0 )
			invoice = invoices.getDocument( 0 );

		//
		// Determine start/end date
		//

		DateTime start = null;
		// A null Start or End is passed on to fillReportDocuments as null.
		if ( !parameters.getValue( "Start" ).isNull() )
			start = parameters.dateValue( "Start" );

		DateTime end = null;
		if ( !parameters.getValue( "End" ).isNull() )
			end = parameters.dateValue( "End" );

		// Returns line collections keyed by project; the three flags are false, true and true,
		// whereas ReportTimeSheetDSK2 passes false for all three.
		Map<Document, CollectionDocument> projectTimeTrackings =
			ReportTimeSheetDSK.fillReportDocuments( application,
				chartDocumentType, invoice, projects, false, true, true, start, end );

		ReportDefinition reportDefinition =
			getReportDefinition( chartDocumentType, parameters );

		// Determine template

		boolean templateFound = false;

		// Each project with lines overwrites the template, so the last non-empty project in key
		// order decides the layout for every report.
		for ( Document project : projectTimeTrackings.keySet() ) {

			CollectionDocument reportData =
				projectTimeTrackings.get( project );

			if ( reportData.getDocumentCount() > 0 ) {

				Document line = reportData.getDocument( 0 );
				DocumentTemplate template = line.getTemplate();

				if ( template == null )
					template = createChartTemplate( line );

				reportDefinition.setTemplate( template );
				templateFound = true;
			}
		}

		// If projects exist but none has lines, the method fails immediately. An empty map instead
		// reaches the end with "No data found" on a result that is still valid.
		if ( !templateFound && !projectTimeTrackings.isEmpty() ) {

			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return false;
		}

		//
		// Determine output format
		//

		OutputFormat format = OutputFormat.DEFAULT;

		try {

			// An unknown name raises ClassNotFoundException and falls back to DEFAULT; CHART is
			// also replaced by DEFAULT.
			if ( !parameters.getValue( "Display" ).isNull() ) {

				format = OutputFormat.forName( parameters.stringValue( "Display" ) );

				if ( format == OutputFormat.CHART )
					format = OutputFormat.DEFAULT;
			}
		}
		catch ( ClassNotFoundException ex ) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}

		//
		// Create output file
		//

		String[] fileNames = application.getDownloadableDirectories(
			"./charts", "$charts", true );

		String urlBase = null;

		// The base URL comes from the servlet for a ServletApplication, and otherwise from the
		// ApplicationURL system property.
		if ( application instanceof ServletApplication )
			urlBase = ((ServletApplication) application).getServletURL();

		else
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );

		// Output goes into the first of the downloadable chart directories.
		String outputDirectory =
			fileNames[ 0 ];

		try {

			CompoundReport compoundReport =
				new CompoundReport( " " );

			// Separate pages are used only when the parameter is present and true; a missing value
			// short-circuits to false.
			compoundReport.setSinglePagePerReport( parameters.hasValue(
				"SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );

			boolean dataAdded = false;

			// Sort projects for display

			CollectionDocument sortedProjects =
				new CollectionDocument( application );

			// The projects are copied out of the map and sorted by the application's descriptive
			// sorting, so the display order does not depend on the map's key order.
			for ( Document project : projectTimeTrackings.keySet() )
				sortedProjects.addDocument( project );

			sortedProjects.sort( application.getDescriptiveSorting() );

			for ( int p = 0; p < sortedProjects.getDocumentCount(); p++ ) {

				Document project = sortedProjects.getDocument( p );

				CollectionDocument reportData =
					projectTimeTrackings.get( project );

				if ( reportData.getDocumentCount() > 0 ) {

					FormatingReport report =
						(FormatingReport) Report.createReport(
							reportDefinition, reportData, format, urlBase, parameters );

					report.setTitle( " " );

					Document customer = null;

					// With an invoice, every project's header shows the invoice's customer.
					// Otherwise the project's Customer link is followed, and a failure is logged
					// and leaves customer null.
					if ( invoice != null ) {

						InvoiceHeader invUtil =
							new InvoiceHeader( invoice );

						customer =
							invUtil.getCustomer();

					} else {

						try {
							customer =
								project.followLink( "Customer", false );
						}
						catch ( Exception ex ) {
							application.log( ex );
						}
					}

					TokenStream header =
						ReportTimeSheetDSK.createHeader( application, invoice, project, customer );

					Block reportHeader =
						report.getReportHeader();

					if ( reportHeader != null ) {

						try {
							// The designed report header is appended after the generated header
							// tokens; a FormatterException drops only the designed part.
							reportHeader.evaluate( null ).flush( header );
						}
						catch ( FormatterException ex ) {}
					}

					report.setReportHeader( header );

					TokenStream parameterInfo =
						new TokenStream();

					// The footer begins with the chart's default parameter info, followed by the
					// designed footer when present.
					ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

					Block reportFooter =
						report.getReportFooter();

					if ( reportFooter != null )
						reportFooter.evaluate( null ).flush( parameterInfo );

					report.setReportFooter( parameterInfo );
					compoundReport.add( report, true );
					dataAdded = true;
				}
			}

			// Files are generated only if at least one project had lines; otherwise the result
			// gets an error message but remains valid.
			if ( dataAdded )
				result.addFiles( compoundReport.generate( outputDirectory ) );

			else
				result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
		}
		catch ( ParseException ex ) {
			// Each failure type is logged and marks the result invalid with the exception text,
			// while the method still returns true.
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch ( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch ( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		} catch ( BaseException ex ) {

			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}

		return true;
	}


	public void registerChart()
	{
		// Registers this class under "ProjectChart" with the name "PerformReportDSKTimeSheet3".
		ChartRegistry.registerChart( "ProjectChart",
			"PerformReportDSKTimeSheet3", getClass() );
	}


	public DocumentTemplate[] createReportSamples()
	{
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		// The single sample is the template the application holds for this chart's document type.
		samples[ 0 ] = application.getTemplate( chartDocumentType );

		return samples;
	}


	public boolean isDesigneableReport()
	{
		return true;
	}


	public byte getType()
	{
		return 2;
	}


	public void createSessionTemplates( Application application )
	{
		// The first put names the document type; each later put defines one field by FieldName,
		// Type and flags, giving eleven non-key, non-descriptive timesheet line fields.
		DocumentHelper helper = new DocumentHelper();
		helper.put( "DocumentType=" + chartDocumentType );

		helper.put( "FieldName=Weekday IsKey=0 Type=STRING Descriptive=0" );
		helper.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
		helper.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
		helper.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
		helper.put( "FieldName=BilledTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		helper.put( "FieldName=UnitItem IsKey=0 Type=STRING  Descriptive=0 " );
		helper.put( "FieldName=TimePeriodOccupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0 Caption=TTOccupation" );
		helper.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
		helper.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
		helper.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
		helper.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );

		Document templateDocument =
			helper.getDocument( application );

		// The chart template built from this document is stored as the session template "Default".
		Templates.addSessionTemplate( application, "Default", createChartTemplate( templateDocument ) );
	}


	public void createGlobalTemplates()
	{
	}
}
