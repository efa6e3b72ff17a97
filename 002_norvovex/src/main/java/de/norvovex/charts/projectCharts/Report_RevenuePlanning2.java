/*
 * Builds a revenue-planning report with one line document per project, holding lifetime totals of
 * offers, job estimates, tracked time, billed invoices and project positions, plus sums limited to
 * an optional date interval. The constructor registers the line template through
 * createSessionTemplates before evaluate can run. evaluate picks the projects, either from the
 * chart input filter (passed through projectile.getTopProjects) or, if the filter gives no Project
 * collection, from a query for projects with an empty ParentProject. It then calls
 * fillReportDocuments to build the lines and renders them with the report definition into the
 * first downloadable charts directory.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.DescriptiveSorting;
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
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Revenue planning report with one line per top level project.
 */

public class Report_RevenuePlanning2 extends AbstractReportBasedChart {

	/**
	 * Document type of every report line; the same name is used for the session template, for
	 * application.create in fillReportDocuments and for createReportSamples.
	 */
	private static final String chartDocumentType = "RevenuePlanning2";

	public Report_RevenuePlanning2() {

	}

	public Report_RevenuePlanning2( Application application ) {
		super( application, chartDocumentType );
		// Registers the line template at construction, so it exists before any evaluate call
		// creates lines of chartDocumentType.
		createSessionTemplates(application);
	}

	/**
	 * Returns true whenever at least one line exists, even if report generation then fails and
	 * marks the result invalid; returns false only when there are no lines.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		DateTime begin = null;
		DateTime end = null;
		// Start and End are each optional; fillReportDocuments counts interval sums only when both
		// are set, so with only Start given every interval field stays 0.
		if( ! parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}
		if( ! parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new OrderbookChartFilter( application ), Fullname.fullname( "./config/charts/ProjectChart.xml" ) );
		Map<String, CollectionDocument> data = filter.getSourceData( parameters, false );
		CollectionDocument projects = data.get( "Project" );
		// No Project collection from the filter: fall back to all projects whose ParentProject is
		// empty, queried without access control and sorted descriptively.
		if( projects == null ) {
			Query q = new Query();
			q.setAccessControl( false );
			q.setDocumentType( "Project" );
			q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
			q.setSorting( new DescriptiveSorting( application ) );
			projects = application.performQuery( q );
		}
		else {
			// Filtered projects are reduced through projectile.getTopProjects and sorted in place
			// with the application's descriptive sorting, which fixes the order of the report
			// lines.
			projects = projectile.getTopProjects( projects );
			projects.getCollection().sort( application.getDescriptiveSorting() );
		}

		CollectionDocument reportData = fillReportDocuments( projects, begin, end );
		ReportDefinition reportDefinition = getReportDefinition( "RevenuePlanning2", parameters );
		//The template is taken from the first line
		if( reportData.getDocumentCount() > 0 ) {
			// All lines share one type, so the first line's template serves for the whole report;
			// if it has none, a chart template is built from that line.
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if( template == null ) {
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );

			OutputFormat format = OutputFormat.DEFAULT;
			try {
				// The Display parameter selects the output format; CHART is replaced by DEFAULT,
				// and an unknown name (ClassNotFoundException) is logged and also falls back to
				// DEFAULT.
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

			// Only the first returned directory receives the generated files.
			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
			String outputDirectory = fileNames[0];

			String urlBase = null;
			// The URL base is the servlet URL inside a ServletApplication, otherwise the
			// ApplicationURL system property; the string concatenation turns a null property into
			// the text "null".
			if( application instanceof ServletApplication ) {
				urlBase = ( (ServletApplication) application ).getServletURL();
			}
			else {
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );
			}

			try {
				Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
				//Add global report footer
				TokenStream parameterInfo = new TokenStream();
				// The footer is rebuilt in order: default parameter info first, then the report's
				// own footer block, if any, evaluated and appended; the combined stream then
				// replaces the footer.
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				Block reportFooter = report.getReportFooter();
				if( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				report.setReportFooter( parameterInfo );
				result.addFiles( report.generate( outputDirectory ) );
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
			catch( BaseException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			return true;
		}
		else {
			// No projects means no lines, so nothing is rendered and the result is invalid with
			// "No data found".
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return false;
		}
	}

	/**
	 * Fill report data.
	 * 
	 * @param projects Projects
	 * @param begin Begin
	 * @param end End
	 * @return Report data
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects, DateTime begin, DateTime end ) {
		// Collects one line per input project, in the order of the projects collection.
		CollectionDocument result = new CollectionDocumentImpl( application, false );
		TimePeriod chartInterval = null;
		// The interval exists only when both bounds are given; otherwise each isInside check below
		// is skipped.
		if( begin != null && end != null ) {
			chartInterval = new TimePeriod( begin, end );
		}

		for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
			Document line = application.create( chartDocumentType );
			Document projectDoc = projects.getDocument( projectIndex );
			Project projectUtil = new Project( projectDoc );
			// Copies the project link and its Active and TypeCommision values unchanged into the
			// line.
			line.setValue( "Project", projectDoc.createDocumentLink() );
			line.setValue( "Active", projectDoc.getValue( "Active" ) );
			line.setValue( "TypeCommision", projectDoc.getValue( "TypeCommision" ) );

			double estimatedTime = 0;
			double offerAmount = 0;
			double trackedTime = 0;
			double billedAmount = 0;
			double projectPositions = 0;
			double revenueSum = 0;

			double trackedTimeInterval = 0;
			double billedAmountInterval = 0;
			double projectPositionsInterval = 0;
			double revenueSumInterval = 0;

			double remainingTime = 0;
			double remainingRevenue = 0;

			//Offers::Amount, estimated efforts
			//No chart interval
			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			//Only offers with an included status
			QueryExpression exp = OfferStatus.getInludedClause();
			// Offers are restricted by OfferStatus' included clause and summed over their whole
			// lifetime; the chart interval does not apply to them.
			expressions.add( exp );
			CollectionDocument offers = projectUtil.getActualOfType( true, false, "OfferHeader", new ArrayList<>(), expressions );
			for( int offerIndex = 0; offerIndex < offers.getDocumentCount(); offerIndex++ ) {
				offerAmount += offers.getDocument( offerIndex ).doubleValue( "Amount" );
			}
			// Job estimates are summed, and the job links are collected as the key set for the
			// tracked-time query that follows.
			CollectionDocument jobs = projectUtil.getJobs( true, false );
			Vector<DocumentLink> jobKeys = new Vector<DocumentLink>();
			for( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
				Document jobDoc = jobs.getDocument( jobIndex );
				estimatedTime += jobDoc.doubleValue( "EstimatedTime" );
				jobKeys.add( jobDoc.createDocumentLink() );
			}

			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
			// Only tracked-time entries with Time >= 0 are loaded, in packages built from the job
			// links so that large job sets are split across several bulk queries.
			query.add( Query.exp( "Time", ">=", new Value( 0.0 ) ) );

			CollectionDocument tts = projectile.bulkLoad( query, projectile.getQueryPackages( "Job", "=", jobKeys ) );
			for( int i = 0; i < tts.getDocumentCount(); i++ ) {
				Document ttDoc = tts.getDocument( i );
				DateTime ttDate = ttDoc.dateValue( "Date" );
				double time = ttDoc.doubleValue( "Time" );
				//The tracked time taking into acount that charts interval (if any)
				trackedTime += time;
				// Every entry adds to the total; only entries whose Date lies inside the interval
				// also add to the interval sum.
				if( chartInterval != null && chartInterval.isInside( ttDate ) ) {
					trackedTimeInterval += time;
				}
			}

			// The list is reused, so it is cleared here; otherwise the offer status clause would
			// also filter the invoices.
			expressions.clear();
			//Invoices::InvoiceAmount
			//Only billed
			exp = new QueryExpression( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
			expressions.add( exp );
			CollectionDocument invoices = projectUtil.getActualOfType( true, false, "InvoiceHeader", new ArrayList<>(), expressions );
			for( int invIndex = 0; invIndex < invoices.getDocumentCount(); invIndex++ ) {
				Document invoiceDoc = invoices.getDocument( invIndex );
				DateTime invoiceDate = invoiceDoc.dateValue( "InvoiceDate" );
				double invoiceAmount = invoiceDoc.doubleValue( "InvoiceAmount" );
				//The billed amount taking into acount that charts interval (if any)
				billedAmount += invoiceAmount;
				if( chartInterval != null && chartInterval.isInside( invoiceDate ) ) {
					billedAmountInterval += invoiceAmount;
				}
			}

			// Cleared again, so project positions are loaded without any extra clause; BookingDate
			// decides interval membership.
			expressions.clear();
			//Project positions::PositionAmount
			//No filter - all
			CollectionDocument pps = projectUtil.getActualOfType( true, false, "ProjectPosition", new ArrayList<>(), expressions );
			for( int ppIndex = 0; ppIndex < pps.getDocumentCount(); ppIndex++ ) {
				Document ppDoc = pps.getDocument( ppIndex );
				DateTime date = ppDoc.dateValue( "BookingDate" );
				double amount = ppDoc.doubleValue( "PositionAmount" );
				//The position amount taking into acount that charts interval (if any)
				projectPositions += amount;
				if( chartInterval != null && chartInterval.isInside( date ) ) {
					projectPositionsInterval += amount;
				}
			}
			// Revenue is billed invoices plus project positions; e.g. 6000 billed and 1500 in
			// positions give 7500, and with offers of 10000 remainingRevenue is 2500.
			revenueSum = billedAmount + projectPositions;
			revenueSumInterval = billedAmountInterval + projectPositionsInterval;
			// Remaining values are plain differences and can be negative: an estimate of 80 with
			// 95 tracked yields -15.
			remainingTime = estimatedTime - trackedTime;
			remainingRevenue = offerAmount - revenueSum;
			// These field names must match those declared in createSessionTemplates.
			line.setValue( "EstimatedTime", estimatedTime );
			line.setValue( "Offer", offerAmount );
			line.setValue( "TrackedTimeTotal", trackedTime );
			line.setValue( "RevenueAmount", billedAmount );
			line.setValue( "ProjectPositionAmount", projectPositions );
			line.setValue( "RevenueAmountTotal", revenueSum );
			line.setValue( "TrackedTimeInterval", trackedTimeInterval );
			line.setValue( "RevenueAmountInterval", billedAmountInterval );
			line.setValue( "ProjectPositionAmountInterval", projectPositionsInterval );
			line.setValue( "RevenueAmountIntervalSum", revenueSumInterval );
			line.setValue( "RemainingTrackedTime", remainingTime );
			line.setValue( "RemainingRevenue", remainingRevenue );
			result.addDocument( line );
		}
		return result;
	}

	/**
	 * Register Chart
	 */
	@Override
	public void registerChart() {
		// Registers this class in the ProjectChart group under PerformRevenuePlanning2.
		ChartRegistry.registerChart( "ProjectChart", "PerformRevenuePlanning2",  this.getClass() );
	}

	/**
	 * Get Type
	 */
	public byte getType() {
		return 2;
	}

	/**
	 * Create report samples.
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The single designer sample is the template of the line document type.
		samples[0] = application.getTemplate( chartDocumentType );
		return samples;
	}

	/**
	 * Is Designeable Report
	 */
	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Declares the line document type field by field through DocumentHelper, converts it with
	 * createChartTemplate and adds it as the "Default" session template; a DuplicateValueException
	 * is only logged, so no template is added in that case.
	 */
	@Override
	public void createSessionTemplates( Application application ) {
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project" );
			dh.put( "FieldName=Active IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.Active" );
			dh.put( "FieldName=TypeCommision IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.TypeCommision" );
			dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=Offer IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=TrackedTimeTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=RevenueAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=ProjectPositionAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=RevenueAmountTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=TrackedTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=RevenueAmountInterval IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=ProjectPositionAmountInterval IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=RevenueAmountIntervalSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=RemainingTrackedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=RemainingRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=EstimatedTimeAdd IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=EstimatedRevenueAdd IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=Probability IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=EstimatedValueAdd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			Document template = dh.getDocument( application );
			Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
		}
		catch( DuplicateValueException ex ) {
			application.log( ex );
		}
	}

	/**
	 * No global templates; the line template exists only as a session template.
	 */
	@Override
	public void createGlobalTemplates() {
	}
}
