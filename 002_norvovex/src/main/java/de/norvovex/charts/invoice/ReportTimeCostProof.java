/*
 * Builds a proof of the time and costs behind invoices or projects as one compound report.
 * evaluate loads the InvoiceHeader and Project documents named in the Inputdata parameter and sets
 * the start and end fields. fillReportDocuments turns them into five row collections in a fixed
 * slot order: per-job sums, tracking details, cost positions, and the tracking details and costs
 * marked for the report but not to be billed. evaluate renders each non-empty slot with its report
 * definition, and the first report built gets a header from createHeader and a footer from
 * createFooter. The four sum fields are only ever added to, by fillReportDocuments, and
 * createFooter reads them, so the footer must be built after the rows.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.Drive;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ReportTimeCostProof extends AbstractReportBasedChart
{
	/**
	 * Row type of slot 0, with one row per Job source of an invoice line. It is also the key
	 * passed to the superclass and to ChartRegistry, and its report definition supplies the report
	 * currency for every exchange rate in fillReportDocuments.
	 */
	private static final String chartDocumentType = "ReportTimeCostProof";
	/**
	 * Row type of slot 1, with one row per tracking period. The rows come from trackings attached
	 * to an invoice (built only when version2183 is set) or, when there is no invoice, from
	 * ToBeBilled trackings of the project tree.
	 */
	private static final String chartDocumentDetailType = "ReportTimeCostProofDetail";
	/**
	 * Row type of slot 2. It holds cost positions from non-Job invoice line sources, lines without
	 * a readable source, billable travels and foreign invoice lines, and the drive and receipt
	 * sub-rows of travels.
	 */
	private static final String chartDocumentCostType = "ReportTimeCostProofCost";

	/**
	 * Row type of slot 3, with one row per tracking period of the project tree where ToBeBilled is
	 * false and Report is true. These rows are built whenever a project is known, with or without
	 * invoices.
	 */
	private static final String chartDocumentDetailTypeRep = "ReportTimeCostProofDetailRep";
	/**
	 * Row type of slot 4: travels and foreign invoice lines flagged Report but not ToBeBilled,
	 * built like the slot 2 cost rows.
	 */
	private static final String chartDocumentCostTypeRep = "ReportTimeCostProofCostRep";

	/**
	 * Printing settings, read once in the constructor. They supply version2183, the number of
	 * empty lines above the header, the KHK field switch and the detailed-travel switch.
	 */
	private PrintingSettings settings;
	/**
	 * When true, every cost row gets an extra column named after the secondary currency's print
	 * constant, holding the amount converted at the current date. It stays false unless the
	 * ShowSecondCurrency system property exists and is not null.
	 */
	private boolean secondCurrency;
	/**
	 * Copy of the printing settings flag. Together with OutputFormat.OPENOFFICE it switches the
	 * header and footer layout and the travel and customer cost labels. On its own it decides
	 * whether billed tracking details are produced at all.
	 */
	private boolean version2183;

	/**
	 * Period set by evaluate from the first invoice's DateBegin/DateEnd or from the first
	 * project's planning dates. fillReportDocuments uses it to bound the project queries and to
	 * match foreign invoices; a null bound simply drops that filter.
	 */
	private DateTime start;
	private DateTime end;
	
	/**
	 * Running totals of the TotalPrice and cost rows built in the billable phase, which runs only
	 * when no invoice is given. createFooter adds them to the invoice amounts to form NetAmount.
	 */
	private double sumBillTimes = 0.0;
	private double sumBillCosts = 0.0;
	
	/**
	 * Running totals of the slot 3 and slot 4 rows. createFooter prints their sum as NetAmountRep.
	 */
	private double sumReportTimes = 0.0;
	private double sumReportCosts = 0.0;
	
	/**
	 * Leaves every field at its default: unlike the other two constructors, it reads no settings
	 * and registers no session templates.
	 */
	public ReportTimeCostProof ()
	{
	}
	
	public ReportTimeCostProof ( Application application )
	{
		this ( application, false, false );
	}
	
	public ReportTimeCostProof ( Application application, boolean international, boolean addTrackedTime )
	{
		super ( application, chartDocumentType );
		settings = projectile.getPrintingSettings ();
		version2183 = settings.getVersion2183 ();
		// secondCurrency has to be set before createSessionTemplates runs, because the cost
		// templates get the extra currency column only when it is true. A null property value
		// leaves it false.
		if ( application.hasSystemProperty ( "ShowSecondCurrency" ) && ! application.getSystemProperty ( "ShowSecondCurrency" ).isNull () )
			secondCurrency = application.getSystemProperty ( "ShowSecondCurrency" ).booleanValue ();
	    createSessionTemplates ( application );
	}

	/**
	 * Builds and writes the whole proof and always returns true. The outcome goes into result as
	 * generated files, as a 'No data found' message, or, for parse, application and I/O failures,
	 * as an invalid flag with the exception message.
	 */
	public boolean evaluate ( Document parameters, ChartResult result )
	{
		String originalLanguage = application.getLanguage ();
		
		// Only InvoiceHeader and Project links are used; any other link type in Inputdata is
		// skipped without notice.
		ValueList inputData = parameters.collectionValue ( "Inputdata" );

		CollectionDocument projects = new CollectionDocument ( application );
	
		CollectionDocument invoices = new CollectionDocument ( application );
		for ( int i = 0; i < inputData.size (); i++ ) {
			try {
				DocumentLink link = inputData.get ( i ).documentLinkValue ();
				// Access control stays on, so only documents the user may read are loaded.
				if ( link.getType ().equals ( "InvoiceHeader" ) ) {
					Document invoiceDoc = application.getDocument ( link );
					if ( invoiceDoc != null )
						invoices.addDocument ( invoiceDoc );
				} else if ( link.getType ().equals ( "Project" ) ) {
					Document projectDoc = application.getDocument ( link );
					if ( projectDoc != null )
						projects.addDocument ( projectDoc );
				}
			} catch ( AccessException ex ) {
			} catch ( DatastoreException ex ) {
				// A datastore error is logged and that link skipped. An AccessException above
				// skips the link without logging, so documents the user may not read simply do not
				// appear.
				application.log ( ex );
			}
		}
		
		Document customer = null;
		if ( invoices.getDocumentCount () <= 0 && projects.getDocumentCount () < 0 )
			return true;
		// When invoices are present, only the first one decides the customer and the start and end
		// fields used by the later queries and the header. Otherwise the first project's customer
		// link and planning dates do.
		if ( invoices.getDocumentCount () > 0 ) {		
			Document invoice = invoices.getDocument ( 0 );
			InvoiceHeader invUtil = new InvoiceHeader ( invoice );
			customer = invUtil.getCustomer();
			start = invoice.dateTimeValue ( "DateBegin" );
			end = invoice.dateTimeValue ( "DateEnd" );		
		} else {
			try {
				// Any exception in this block is logged, and the method carries on with whatever
				// customer, start and end hold at that point.
				Document project = projects.getDocument ( 0 );
				if (  project != null && ! project.getValue ( "Customer" ).isNull () )
					customer = project.followLink ( "Customer", false );
				start = project.dateValue ( "ProjectBeginDatePlanning" );
				end = project.dateValue ( "ProjectEndDatePlanning" );
			} catch ( Exception ex ) {
				application.log ( ex );
			}
		}
		
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			// Display names the output format. CHART is replaced by DEFAULT, and a name that
			// OutputFormat.forName cannot resolve is logged and also gives DEFAULT.
			if ( ! parameters.getValue ( "Display" ).isNull () ) {
				format = OutputFormat.forName ( parameters.stringValue ( "Display" ) );
				if ( format == OutputFormat.CHART )
					format = OutputFormat.DEFAULT;
			}
		} catch ( ClassNotFoundException ex ) {
			application.log ( ex );
			format = OutputFormat.DEFAULT;
		}
		
		// fillReportDocuments returns five non-null collections in the order of the five row
		// types, so index i of reportData pairs with index i of reportDefinition.
		CollectionDocument [] reportData = fillReportDocuments ( invoices, projects, format, parameters );
		ReportDefinition [] reportDefinition = new ReportDefinition [ 5 ];

		// Each slot's definition is looked up by its row type. Slots 1 and 3 share the title
		// 'Detailed proofs', and slots 2 and 4 share 'Positions'.
		for ( int i = 0; i < reportData.length; i++ ) {
			if ( i == 0 ) {
				reportDefinition [ i ] = getReportDefinition ( chartDocumentType, parameters );
				reportDefinition [ i ].setTitle ( application.getCaption ( "Document", "Sum proofs" ) );
			} else if ( i == 1 ) {
				reportDefinition [ i ] = getReportDefinition ( chartDocumentDetailType, parameters );
				reportDefinition [ i ].setTitle ( application.getCaption ( "Document", "Detailed proofs" ) );
			} else if ( i == 2 ) {
				reportDefinition [ i ] = getReportDefinition ( chartDocumentCostType, parameters );
				reportDefinition [ i ].setTitle ( application.getCaption ( "Document", "Positions" ) );
			} else if ( i == 3 ) {
				reportDefinition [ i ] = getReportDefinition ( chartDocumentDetailTypeRep, parameters );
				reportDefinition [ i ].setTitle ( application.getCaption ( "Document", "Detailed proofs" ) );
			} else if ( i== 4 ) {
				reportDefinition [ i ] = getReportDefinition ( chartDocumentCostTypeRep, parameters );
				reportDefinition [ i ].setTitle ( application.getCaption ( "Document", "Positions" ) );
			}
			
			// The template is taken from the slot's first row, and createChartTemplate builds one
			// from that row when it has none. An empty slot keeps whatever template
			// getReportDefinition provided.
			if ( reportData [ i ].getDocumentCount () > 0 ) {
				Document line = reportData [ i ].getDocument ( 0 );
				DocumentTemplate template = line.getTemplate ();
				if ( template == null )
					template = createChartTemplate ( line );
				reportDefinition [ i ].setTemplate ( template );
			}
		}
		
		// Generated files go into the first directory returned for ./charts.
		String [] fileNames = application.getDownloadableDirectories ( "./charts", "$charts", true );
		String outputDirectory = fileNames [ 0 ];

		// Base for links in the generated output: the servlet URL when running as a servlet,
		// otherwise the ApplicationURL system property turned into text by string concatenation.
		String urlBase = null;
		if ( application instanceof ServletApplication )
			urlBase = ((ServletApplication) application). getServletURL ();
		else
			urlBase = "" + application.getSystemProperty ( "ApplicationURL" );
		
		try {
			
			// metaReport is the outer container whose generate call writes the files.
			// compoundReport holds the individual reports and is added to metaReport only when at
			// least one slot has rows. Both apply SinglePagePerReport only when the parameter
			// exists and is true.
			CompoundReport metaReport = new CompoundReport ( "" );
			metaReport.setSinglePagePerReport ( parameters.hasValue ( "SinglePagePerReport" ) && parameters.booleanValue ( "SinglePagePerReport" ) );
			boolean dataAdded = false;

			// Compound Report für Header und Footer
			CompoundReport compoundReport = new CompoundReport ( "" );
			compoundReport.setSinglePagePerReport ( parameters.hasValue ( "SinglePagePerReport" ) && parameters.booleanValue ( "SinglePagePerReport" ) );
			
			ReportDefinition repDefHeader = null;
			FormatingReport repHeader = null;
			
			// With invoices, the sum report and the detail report are added as a pair, and only
			// when slot 0 has rows; detail rows alone are therefore not shown, and the sum report
			// carries header and footer. Without invoices, slot 1 stands alone and carries them
			// when it has rows.
			if ( invoices.getDocumentCount() > 0 )
			{					
				if ( reportData [ 0 ].getDocumentCount () > 0 )
				{					
					FormatingReport reportSum = (FormatingReport) Report.createReport ( reportDefinition [ 0 ], reportData [ 0 ], format, urlBase, parameters );
					compoundReport.add ( reportSum, false );
					repDefHeader = reportDefinition [ 0 ];
					repHeader = reportSum; 
					
					FormatingReport reportDetail = (FormatingReport) Report.createReport ( reportDefinition [ 1 ], reportData [ 1 ], format, urlBase, parameters );
					compoundReport.add ( reportDetail, false );
				}
			}
			else if ( reportData [ 1 ].getDocumentCount () > 0 )
			{
				FormatingReport reportTimeRep = (FormatingReport) Report.createReport ( reportDefinition [ 1 ], reportData [ 1 ], format, urlBase, parameters );
				compoundReport.add ( reportTimeRep, false );
				repDefHeader = reportDefinition [ 1 ];
				repHeader = reportTimeRep;
			}
			
			// Slots 2 to 4 are appended in order when they have rows, and the first report built
			// overall takes the header and footer. Example: project input with only unbilled
			// trackings creates only report 3, which then carries both.
			if ( reportData [ 2 ].getDocumentCount () > 0 )
			{
				FormatingReport reportCost = (FormatingReport) Report.createReport ( reportDefinition [ 2 ], reportData [ 2 ], format, urlBase, parameters );
				if ( repDefHeader == null && repHeader == null )
				{
					repDefHeader = reportDefinition [ 2 ];
					repHeader = reportCost;
				}
				compoundReport.add ( reportCost, false );
			}
			
			if ( reportData [ 3 ].getDocumentCount () > 0 )
			{
				FormatingReport reportTimeRep = (FormatingReport) Report.createReport ( reportDefinition [ 3 ], reportData [ 3 ], format, urlBase, parameters );
				if ( repDefHeader == null && repHeader == null )
				{
					repDefHeader = reportDefinition [ 3 ];
					repHeader = reportTimeRep;
				}
				compoundReport.add ( reportTimeRep, false );
			}
			
			if ( reportData [ 4 ].getDocumentCount () > 0 )
			{
				FormatingReport reportCostRep = (FormatingReport) Report.createReport ( reportDefinition [ 4 ], reportData [ 4 ], format, urlBase, parameters );
				if ( repDefHeader == null && repHeader == null )
				{
					repDefHeader = reportDefinition [ 4 ];
					repHeader = reportCostRep;
				}
				compoundReport.add ( reportCostRep, false );
			}
			
			// Header and footer go onto exactly one report. When no report was built they are
			// skipped, and createFooter is never called.
			if ( repDefHeader != null && repHeader != null )
			{
				addHeaderFooter ( invoices, projects, customer, format, repDefHeader, repHeader );
			}
			
			// When no slot has rows, nothing is generated and result gets 'No data found' while
			// staying valid, because setValid is not called on that path.
			if ( reportData [ 0 ].getDocumentCount () > 0
				|| reportData [ 1 ].getDocumentCount () > 0
				|| reportData [ 2 ].getDocumentCount () > 0
				|| reportData [ 3 ].getDocumentCount () > 0
				|| reportData [ 4 ].getDocumentCount () > 0 )
			{
				metaReport.add ( compoundReport, true );
				dataAdded = true;
			}
			
			if ( dataAdded)
				result.addFiles ( metaReport.generate ( outputDirectory ) );
			else
				result.setErrorMessage ( new LocalizedString ( "System", "No data found" ) );
			
		} catch ( ParseException ex ) {
			// Each of the three exception types is logged and marks result invalid with the
			// exception's message. Because addFiles comes after generate, a failure there adds no
			// files.
			application.log ( ex );
			result.setValid ( false );
			result.setErrorMessage ( new LocalizedString ( null, ex.getMessage () ) );
		} catch ( ApplicationException ex ) {
			application.log ( ex );
			result.setValid ( false );
			result.setErrorMessage ( new LocalizedString ( null, ex.getMessage () ) );
		} catch ( IOException ex ) {
			application.log ( ex );
			result.setValid ( false );
			result.setErrorMessage ( new LocalizedString ( null, ex.getMessage () ) );
		}
		
		// Restores the language read at entry. This line is reached on success, on 'No data found'
		// and after any of the three caught exceptions.
		application.setLanguage ( originalLanguage );
		return true;
	}

	/**
	 * Produces the five row collections in three phases. First, a loop over the invoices builds
	 * sum, detail and cost rows from their lines. Second, a billable phase over the project tree
	 * runs only when there are no invoices. Third, an unbilled phase runs whenever a project is
	 * known. The method reads the start and end fields set by evaluate and adds to the four sum
	 * fields.
	 */
	protected CollectionDocument [] fillReportDocuments ( CollectionDocument invoices, CollectionDocument projects, OutputFormat outputFormat, Document parameters )
	{
		ProjectileSettings projectileSettings = application.getComponentOfType ( ProjectileSettings.class );
		
		// The array and its five collections are created before any check, so the early return
		// still hands back five empty, non-null collections.
		CollectionDocument [] result = new CollectionDocument [ 5 ];

		CollectionDocument sumJobs = new CollectionDocument ( application );
		CollectionDocument detailedTimes = new CollectionDocument ( application );
		CollectionDocument costs = new CollectionDocument ( application );
		
		CollectionDocument detailedTimesRep = new CollectionDocument ( application );
		CollectionDocument costsRep = new CollectionDocument ( application );
		
		result [ 0 ] = sumJobs;
		result [ 1 ] = detailedTimes;
		result [ 2 ] = costs;
		result [ 3 ] = detailedTimesRep;
		result [ 4 ] = costsRep;
		
		// && binds tighter than ||, so this returns early when invoices is null, or when both
		// collections are empty. One non-empty collection is enough to continue, and projects is
		// only read when invoices is non-null.
		if ( invoices == null || invoices.getDocumentCount () < 1 && projects.getDocumentCount () < 1 )
			return result;
		
		// Print constants and the exchange service for the optional second-currency column. Every
		// conversion with them in this method uses the current date, not the document's date.
		String fromCurrency = projectile.getDefaultCurrency ().getPrintConstant ();
		String toCurrency = projectile.getSecondaryCurrency ().getPrintConstant ();
		MoneyExchange moneyExchange = projectile.getMoneyExchange ();
		
		for ( int invIndex = 0; invIndex < invoices.getDocumentCount (); invIndex++ )
		{
			// Each invoice is handled on its own, with its own project, exchange rate, used-source
			// set and job map, but all invoices add to the same five collections.
			Document invoiceDoc = invoices.getDocument ( invIndex );
			InvoiceHeader invUtil = new InvoiceHeader ( invoiceDoc );
			
			Value invoiceLink = new Value ( invoiceDoc.createDocumentLink () );
			Document project = invUtil.getProjectDocument ();
			CollectionDocument invoiceLines = invUtil.getLines ();
			
			CollectionDocument allTrackings = new CollectionDocument ( application );
			
			// The rate converts this invoice's amounts into the report currency. getExchangeRate
			// shows the order in which the project rate, the invoice rate and a currency
			// conversion are tried.
			DocumentLink reportCurrency = getReportDefinition ( chartDocumentType, parameters ).getCurrency ();
			Double exchangeRate = getExchangeRate ( invoiceDoc, project, reportCurrency );

			double assessableTimeDouble = 0.0;
			double hourDouble = 0.0;
			
			// A source document is handled once per invoice, even if several lines reference it.
			// Otherwise its trackings and costs would be listed and summed twice. Later lines with
			// the same source are skipped entirely, including their amounts, except for project
			// and customer sources, whose lines each bring their own text and amount.
			Set < DocumentLink > usedSources = new HashSet< DocumentLink > ();
			// alle positionen mit einem source job archivieren
			Map < DocumentLink, Document > jobPositions = new HashMap < DocumentLink, Document > ();
			
			for ( int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount (); lineIndex++ )
			{
				Document invoiceLine = invoiceLines.getDocument ( lineIndex );
				
				hourDouble = invoiceLine.doubleValue ( "Hours" );				
				assessableTimeDouble = 0.0;
				
				Document sourceDoc = null;
				try {
					// A line whose source does not exist (DataNotFoundException, ignored) or
					// cannot be read (AccessException, logged) keeps sourceDoc null. It then falls
					// into the no-source branch below and is listed as a plain position with the
					// line's own text.
					sourceDoc = application.getDocument( invoiceLine.getValue ( "Source" ).documentLinkValue () );
				} catch ( DataNotFoundException ex ) {
				} catch ( AccessException ex ) {
					application.log ( ex );
				}
				
				String desc = "";
				String number = "";
				double price1 = 0.0;
				double price2 = 0.0;
				if ( sourceDoc != null )
				{
					DocumentLink sourceLink = sourceDoc.createDocumentLink ();
					
					if ( ! usedSources.contains( sourceLink ) || sourceDoc.getType ().equals ( "Project" ) || sourceDoc.getType ().equals ( "Customer" ) )
					{
						// Adding a link that is already in the set changes nothing, which matters
						// for Project and Customer sources that pass the check repeatedly.
						usedSources.add( sourceLink );
					
						if ( sourceDoc.getType ().equals ( "Job" ) )
						{
							// Access control is switched off for this query, so all matching
							// trackings count, not only those the user may read. The conditions
							// are: done trackings of this job with positive Time and Report set,
							// attached to this invoice, and within the invoice's date frame.
							Query query = new Query ();
							query.setAccessControl ( false );
							query.setDocumentType ( DocumentType.TIME_TRACKING_DONE );
							query.add ( Query.exp ( "Job", "=", new Value ( sourceDoc.createDocumentLink () ) ) );
							// These locals shadow the start and end fields, so each invoice is
							// bounded by its own date frame. A null side of the frame leaves that
							// side open.
							DateTime [] timeFrame = InvoiceHeader.getInvoiceDateFrame ( invoiceDoc );
							DateTime start = timeFrame[0];
							DateTime end = timeFrame[1];
							if ( start != null )
								query.add ( Query.exp ( "Date", ">=", new Value ( start ) ) );
							if ( end != null )
								query.add ( Query.exp ( "Date", "<=", new Value ( end ) ) );
							
							query.add ( Query.exp ( "Time", ">", new Value ( 0.0 ) ) );
							query.add ( Query.exp ( "Report", "=", new Value ( true ) ) );
							
							query.add ( Query.exp ( "InvoiceHeader", "=", invoiceLink ) );
							CollectionDocument jobHours = application.performQuery ( query );
							// allTrackings gathers every job's trackings of this invoice; the
							// detail rows are built from it after the line loop.
							allTrackings.add ( jobHours, false );
							
							double jobSumAss = 0.0;
							double jobSumTracked = 0.0;
							// For each tracking, the assessable times of its periods are summed
							// and, when RoundTimesToBeBilled is set, rounded to two places once
							// per tracking; the tracked time is summed without rounding. Hours is
							// thus a sum of per-tracking rounded values, while TrackedTimeHours is
							// raw.
							Collection < TimeTracking > timeTrackingUtils = TimeTracking.getTimeTrackings ( jobHours );
							for ( TimeTracking ttUtil : timeTrackingUtils )
							{
								double assTime = 0.0;
								int max = ttUtil.getPeriodCount ();
								for ( int periodIndex = 0; periodIndex < max; periodIndex++ )
								{
									assTime += ttUtil.getAssessableTime ( periodIndex );
									jobSumTracked += ttUtil.getPeriodTime ( periodIndex );
								}
								
								if ( projectileSettings.getRoundTimesToBeBilled () )
									assTime = Value.round ( assTime, 2 );
								assessableTimeDouble += assTime;
								jobSumAss += assTime;
							}
							
							// One sum row per distinct Job source. Example: AmountExternal 1000 at
							// exchange rate 1.1 gives CostTotal 1100. CostTotal always multiplies
							// AmountExternal by the rate, whereas cost rows use getExternalPrice,
							// which prefers AmountExternal2.
							Document jobSumDoc = application.create ( chartDocumentType );
							jobSumDoc.setValue ( "Project", sourceDoc.getValue ( "Project" ) );
							jobSumDoc.setValue ( "Job", sourceDoc.createDocumentLink () );
							jobSumDoc.setValue ( "Hours", jobSumAss );
							jobSumDoc.setValue ( "TrackedTimeHours", jobSumTracked );
							jobSumDoc.setValue ( "UnitPrice", invoiceLine.getValue ( "UnitPrice" ) );
							jobSumDoc.setValue ( "Occupation", sourceDoc.getValue ( "Occupation" ) );
							jobSumDoc.setValue ( "Employee", sourceDoc.getValue ( "Employee" ) );
							// Customer comes from the invoice's project, not from the job.
							jobSumDoc.setValue ( "Customer", project.getValue ( "Customer" ) );
							
							jobSumDoc.setValue ( "CostTotal", invoiceLine.doubleValue ( "AmountExternal" ) * exchangeRate.doubleValue () );
									
							sumJobs.addDocument ( jobSumDoc );
							// Remembers which invoice line billed this job. The detail loop falls
							// back to this line's UnitPrice when a tracking has no InvoiceLine
							// link of its own.
							jobPositions.put( sourceLink, invoiceLine );
						}
						else if ( ! sourceDoc.getType ().equals ( "Job" ) )
						{
							Document reportLineCost = application.create ( chartDocumentCostType );
							
							DateTime date = null;
							
							String desc2 = null;
							
							// The Project field is chosen in this order. A Customer source uses
							// the invoice's project, and a Project source is its own project. Any
							// other source with a Project field uses that value. Only a
							// ContractPosition without a Project field goes through its Contract,
							// falling back to the invoice's Project when the contract has none or
							// cannot be read.
							if ( sourceDoc.getType ().equals ( "Customer" ) )
							{
								reportLineCost.setValue ( "Project", project.createDocumentLink () );
							} 
							else if ( sourceDoc.getType ().equals ( "Project" ) )
							{
								reportLineCost.setValue ( "Project", sourceDoc.createDocumentLink () );	
							} 
							else if ( sourceDoc.hasValue ( "Project" ) )
							{
								reportLineCost.setValue ( "Project", sourceDoc.getValue ( "Project" ) );								
							}
							else if ( sourceDoc.getType ().equals ( "ContractPosition" ) )
							{
								try
								{
									Document contract = sourceDoc.followLink ( "Contract", false );
									if ( contract != null && ! contract.getValue ( "Project" ).isNull () )
										reportLineCost.setValue ( "Project", contract.getValue ( "Project" ) );
									else
										reportLineCost.setValue ( "Project", invoiceDoc.getValue ( "Project" ) );
								}
								catch ( DatastoreException ex )
								{
									application.log ( ex );
									reportLineCost.setValue ( "Project", invoiceDoc.getValue ( "Project" ) );
								}
								catch ( AccessException ex )
								{
									application.log ( ex );
									reportLineCost.setValue ( "Project", invoiceDoc.getValue ( "Project" ) );
								}
							}
							
							// The line's Hours, as text, serves as the quantity for every non-Job
							// source.
							number = invoiceLine.stringValue ( "Hours" );
							
							// The description depends on the source type. Types not listed keep an
							// empty text unless the block after this chain sets it.
							if ( sourceDoc.getType ().equals ( "Receipt" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
							}
							else if ( sourceDoc.getType ().equals ( "DirectCost" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
							}
							else if ( sourceDoc.getType ().equals ( "Travel" ) )
							{
								String purpose = "";
								if ( ! sourceDoc.getValue ( "Purpose" ).isNull () )
								{
									purpose = sourceDoc.stringValue ( "Purpose" );
									desc = purpose + " ";
								}
								if ( ! sourceDoc.getValue ( "Destination" ).isNull () )
								{
									desc += sourceDoc.stringValue ( "Destination" );
								}

								// In version2183 with OutputFormat.OPENOFFICE, and only when the
								// cost row type has Description2, a travel row shows the
								// employee's first and last name instead, and the purpose moves to
								// Description2. If the employee cannot be read, the error is
								// logged and Description stays empty or partly filled.
								if ( version2183 && outputFormat == OutputFormat.OPENOFFICE && reportLineCost.hasValue ( "Description2" ) )
								{
									desc = "";
									try
									{
										Document employee = sourceDoc.followLink ( "Employee", false );
										if ( ! employee.getValue ( "FirstName" ).isNull () )
											desc = employee.stringValue ( "FirstName" ) + " ";
										desc += employee.stringValue ( "Name" );
									}
									catch ( Exception e )
									{
										application.log ( e );
									}
									desc2 = purpose;
								}

								date = sourceDoc.dateValue ( "TimeBegin" );
							}
							else if ( sourceDoc.getType ().equals ( "Drive" ) )
							{
								if ( ! sourceDoc.getValue ( "Purpose" ).isNull () )
								{
									desc = sourceDoc.stringValue ( "Purpose" ) + " ";
								}
								if ( ! sourceDoc.getValue ( "Route" ).isNull () )
								{
									desc += sourceDoc.stringValue ( "Route" );
								}
							}
							else if ( sourceDoc.getType ().equals ( "ForeignInvoiceLine" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
								desc2 = sourceDoc.stringValue ( "Note" );
								// The date comes from the linked foreign invoice's InvoiceDate and
								// stays null when that is missing.
								Value dateValue = sourceDoc.getLinked ( "Invoice.InvoiceDate" );
								if ( J.notNull ( dateValue ) )
									date = dateValue.dateValue ();
							} 
							else if( sourceDoc.getType ().equals( "ItemSheet" ) )
							{
								desc = application.getCaption ( sourceDoc.documentLinkValue ( "Item" ), false );
							}
							else if( sourceDoc.getType ().equals ( "Item" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
							}
							else if( sourceDoc.getType ().equals ( "Budget" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
							}
							else if( sourceDoc.getType ().equals ( "ResourceUsage" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
							}
							else if( sourceDoc.getType ().equals ( "Contract" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
							}
							
							// These overrides run after the type chain. ContractPosition uses its
							// own Description, and Project and Customer sources take the invoice
							// line's Description.
							if( sourceDoc.getType ().equals ( "ContractPosition" ) )
							{
								desc = sourceDoc.stringValue ( "Description" );
							} else if ( sourceDoc.getType ().equals ( "Project" ) || sourceDoc.getType ().equals ( "Customer" ) )
							{
								desc = invoiceLine.stringValue ( "Description" );
							}
							
							// Amount in the report currency: AmountExternal2 if the line has it,
							// otherwise AmountExternal times the invoice's rate.
							price1 = getExternalPrice ( invoiceLine, exchangeRate );
							
							// The default label is the source's caption, and CostSort is 'a' for
							// ordinary cost rows. In version2183 with OPENOFFICE, Customer rows
							// are labelled TradeDiscounts with sort 'b' and all other types get
							// their type caption. Lines without a source get 'w'.
							String cost = application.getCaption ( sourceDoc.createDocumentLink (), true );
							
							if ( reportLineCost.hasValue ( "CostSort" ) )
								reportLineCost.setValue ( "CostSort", "a" );
							
							if ( version2183 && ( outputFormat == OutputFormat.OPENOFFICE ) )
							{
								if( sourceDoc.getType ().equals( "Customer" ) )
								{	
									cost = Loc.name ( "TradeDiscounts" ).toString ( application );
									if ( reportLineCost.hasValue ( "CostSort" ) )
										reportLineCost.setValue ( "CostSort", "b" );
								}
								else
								{
									cost = sourceDoc.getTypeCaption ();
								}
							}
							reportLineCost.setValue ( "Cost", cost );
							
							// Date and Description2 are written only when the cost row type
							// defines them.
							if ( reportLineCost.hasValue ( "Date" ) )
								reportLineCost.setValue ( "Date", date );
							
							reportLineCost.setValue ( "Description", desc );
							if ( reportLineCost.hasValue ( "Description2" ) )
								reportLineCost.setValue ( "Description2", desc2 );
							reportLineCost.setValue ( "NumberItem", number );
							reportLineCost.setValue ( "EUR", price1 );
							// The second-currency value is converted from fromCurrency to
							// toCurrency at the current date. When no rate exists the column keeps
							// 0.0, the value price2 was initialised to for this line.
							if ( secondCurrency )
							{
								try
								{
									price2 = moneyExchange.convert ( price1, fromCurrency, toCurrency, new DateTime() );
								}
								catch ( NoExchangeRateException ex )
								{
								}
								
								reportLineCost.setValue ( toCurrency, price2 );
							}
							
							costs.addDocument ( reportLineCost );
							
							// The travel breakdown runs except in version2183 with
							// OutputFormat.OPENOFFICE, and only when both the system travel option
							// and the detailed-travel setting are on. Each drive and receipt
							// becomes its own row with ' - ' before its caption, and their total
							// is subtracted from the travel row. Example: a travel row of 500 with
							// a drive of 120 and a receipt of 80 shows 300, and the three rows
							// still add up to 500.
							SystemDocument systemDocument = projectile.getSystemDocument ();
							boolean travelAsBlock = systemDocument.getTravelOption ();
							boolean travelDetails = settings.getDetailedTravelInReportTimeSheet ();
							if ( ! version2183 || outputFormat != OutputFormat.OPENOFFICE )
							{
								if ( travelAsBlock &&  travelDetails ) 
									if ( sourceDoc.getType ().equals( "Travel" ) ) 
									{
										double reduceSum = 0.0;
										// drive
										ValueList drives = sourceDoc.collectionValue ( "Drives" );
										for ( int d = 0; d< drives.size (); d++ )
										{
											DocumentLink dl = drives.get ( d ).documentLinkValue ();
											// Access control is turned off on the link, so drives
											// load regardless of the user's rights. Load errors
											// are logged and that drive is skipped.
											dl.setAccessControl ( false );
											try
											{
												Document dd = application.getDocument ( dl );
												if ( dd != null )
												{	
													String descDrive = "";
													if ( ! dd.getValue( "Purpose" ).isNull() )
													{
														descDrive += dd.stringValue ( "Purpose" ) + " ";
													}
													if ( ! dd.getValue( "Route" ).isNull() )
													{
														descDrive += dd.stringValue ( "Route" );
													}
													
													Drive driveUtil = new Drive ( dd );
													// Index 1 of driveCost() is taken as the drive's
													// amount, converted like the travel line. It is listed
													// separately and subtracted from the travel line.
													double price1Drive = driveUtil.driveCost ()[1] * exchangeRate.doubleValue ();
													reduceSum += price1Drive;
													Document reportLineCostDrive= application.create ( chartDocumentCostType );
													reportLineCostDrive.setValue ( "Cost", " - " + application.getCaption ( dd.createDocumentLink (), true ) );
													reportLineCostDrive.setValue ( "Project", dd.getValue ( "Project" ) );
													reportLineCostDrive.setValue ( "Description", descDrive );
													reportLineCostDrive.setValue ( "NumberItem", 1.0 );
													reportLineCostDrive.setValue ( "EUR", price1Drive );
													if ( secondCurrency )
													{
														try
														{
															price2 = moneyExchange.convert ( price1Drive, fromCurrency, toCurrency, new DateTime() );
														}
														catch ( NoExchangeRateException ex )
														{
														}
														reportLineCostDrive.setValue ( toCurrency, price2 );
													}
													costs.addDocument ( reportLineCostDrive );
												}
											}
											catch ( DatastoreException ex )
											{
												application.log ( ex );
											}
											catch ( AccessException ex )
											{
												application.log ( ex );
											}
										}
										// receipts
										ValueList receipts = sourceDoc.collectionValue ( "Receipts" );
										for ( int r = 0; r< receipts.size (); r++ )
										{
											DocumentLink rl = receipts.get ( r ).documentLinkValue ();
											rl.setAccessControl ( false );
											try
											{
												Document rd = application.getDocument ( rl );
												if ( rd != null )
												{	
													String descRec = "";
													if ( ! rd.getValue( "Description" ).isNull() )
													{
														descRec += rd.stringValue ( "Description" ) + " ";
													}
													// The receipt Amount is converted with the invoice's
													// rate, like the drive cost, so reduceSum and the
													// travel row are in the same currency.
													double price1Rec = rd.doubleValue ( "Amount" ) * exchangeRate.doubleValue ();
													reduceSum += price1Rec;
													Document reportLineCostRec = application.create ( chartDocumentCostType );
													reportLineCostRec.setValue ( "Cost", " - " + application.getCaption ( rd.createDocumentLink (), true ) );
													reportLineCostRec.setValue ( "Project", rd.getValue ( "Project" ) );
													reportLineCostRec.setValue ( "Description", descRec );
													reportLineCostRec.setValue ( "NumberItem", 1.0 );
													reportLineCostRec.setValue ( "EUR", price1Rec );
													if ( secondCurrency )
													{
														try
														{
															price2 = moneyExchange.convert ( price1Rec, fromCurrency, toCurrency, new DateTime() );
														}
														catch ( NoExchangeRateException ex )
														{
														}
														reportLineCostRec.setValue ( toCurrency, price2 );
													}
													costs.addDocument ( reportLineCostRec );
												}
											}
											catch ( DatastoreException ex )
											{
												application.log ( ex );
											}
											catch ( AccessException ex )
											{
												application.log ( ex );
											}
										}
										// reduce sum
										reportLineCost.setValue ( "EUR", reportLineCost.doubleValue ( "EUR" ) -reduceSum );
									}
							}
						}
					}
				}
				else
				{
					// billing position without source matching an existing document
					Document reportLineCost = application.create ( chartDocumentCostType );
					
					// Lines without a readable source are listed under the invoice's project with
					// the line's own description, quantity and amount.
					reportLineCost.setValue ( "Project", project.createDocumentLink () );
					
					number = invoiceLine.stringValue ( "Hours" );

					desc = invoiceLine.stringValue ( "Description" );
					
					price1 = getExternalPrice ( invoiceLine, exchangeRate );

					reportLineCost.setValue ( "Description", desc );
					reportLineCost.setValue ( "NumberItem", number );
					reportLineCost.setValue ( "EUR", price1 );

					// A Cost label is set only in version2183 with OutputFormat.OPENOFFICE:
					// Rounding for lines flagged RoundingPosition, Misc otherwise. In other
					// layouts Cost stays empty.
					if ( version2183 && outputFormat == OutputFormat.OPENOFFICE )
					{	
						if ( invoiceLine.hasValue ( "RoundingPosition" ) && invoiceLine.booleanValue ( "RoundingPosition" ) )
							reportLineCost.setValue ( "Cost", Loc.name ( "Rounding" ).toString ( application ) );
						else
							reportLineCost.setValue ( "Cost", Loc.name ( "Misc" ).toString ( application ) );
					}
					
					// 'w' sets these rows apart from the 'a' and 'b' rows of sourced costs.
					if ( reportLineCost.hasValue ( "CostSort" ) )
						reportLineCost.setValue ( "CostSort", "w" );
					

					if ( secondCurrency )
					{
						try
						{
							price2 = moneyExchange.convert ( price1, fromCurrency, toCurrency, new DateTime() );
						}
						catch ( NoExchangeRateException ex )
						{
						}

						reportLineCost.setValue ( toCurrency, price2 );
					}
					
					costs.addDocument ( reportLineCost );
				}
			}
			// The trackings of all jobs on this invoice are sorted together by Date before being
			// wrapped as TimeTracking objects.
			Sorting sorting = new Sorting ();
			sorting.sort ( "Date", true );
			allTrackings.sort ( sorting.getComparator ( application ) );
			
				// detail reports time
			Document projectileConfig = projectile.getCustomization ( "Projectile" );
			boolean showZeroTimeTrackings = false;
			// A ChargeJobs customization value of '2' turns on the listing described below; any
			// other value, or a missing one, leaves it off.
			if ( projectileConfig != null && projectileConfig.hasValue ( "ChargeJobs" ) && ! projectileConfig.getValue ( "ChargeJobs" ).isNull () )
				if ( projectileConfig.stringValue ( "ChargeJobs" ).equals ( "2" ) )
					showZeroTimeTrackings = true;
			
			ComputationCache recalculateCache = ComputationCache.getInstance ( application );
			Collection < TimeTracking > timeTrackingUtils = TimeTracking.getTimeTrackings ( allTrackings );
			// Billed detail rows are built only when version2183 is set; otherwise slot 1 stays
			// empty for invoices.
			if ( version2183 )
			{
				for ( TimeTracking ttUtil : timeTrackingUtils )
				{
					double assessableTime = 0.0;

					double trackedTime = 0.0;
					
					int max = ttUtil.getPeriodCount ();
					for ( int periodIndex = 0; periodIndex < max; periodIndex++ )
					{
						Document detailLine = application.create ( chartDocumentDetailType );
					
						// Each period of a tracking becomes its own detail row. A period whose job
						// cannot be loaded is skipped entirely and adds nothing to the totals;
						// access errors are ignored without logging, while datastore errors are
						// logged.
						Document tracking = ttUtil.getTimeBit ( periodIndex );
						DocumentLink jobLink = tracking.documentLinkValue ( "Job" );
						jobLink.setAccessControl ( false );
						Document jobDoc = null;
						try
						{
							jobDoc = application.getDocument ( jobLink );
						}
						catch ( DatastoreException ex )
						{
							application.log ( ex );
						}
						catch ( AccessException ex )
						{
						}

						detailLine.setValue ( "Date", tracking.dateValue ( "Date" ) );
					
						double periodAssTime = ttUtil.getAssessableTime ( periodIndex );
						if ( jobDoc == null )
							continue;
						assessableTime += periodAssTime;

						// trackedTime is the running total over this tracking's periods so far,
						// and the condition below tests that total.
						trackedTime += ttUtil.getPeriodTime ( periodIndex );
						
						// second condition adds trackings without assessable hours when the config flag showZeroTimeTrackings is set
						if ( periodAssTime > 0.0 || ( showZeroTimeTrackings && trackedTime > 0.0 ) )
						{
							detailLine.setValue ( "Hours", periodAssTime );
							detailLine.setValue ( "TrackedTimeHours", ttUtil.getPeriodTime ( periodIndex ) );
						
							detailLine.setValue ( "Project", jobDoc.getValue ( "Project" ) );
							detailLine.setValue ( "Job", jobLink );
						
							detailLine.setValue ( "Occupation", jobDoc.getValue ( "Occupation" ) );
							detailLine.setValue ( "Employee", jobDoc.getValue ( "Employee" ) );
							
							detailLine.setValue ( "Note", ttUtil.getNote ( periodIndex ) );
							
							// Prices are filled only when the detail row type has both Price and
							// TotalPrice. createSessionTemplates adds those fields only when the
							// invoice template has the ShowPriceInReport property.
							if ( detailLine.hasValue ( "Price" ) && detailLine.hasValue ( "TotalPrice" ) )
							{
								 double externalPrice = 0.0;
								 double totalPrice = 0.0;
								 try
								 {
									 // A job billed by a line of this invoice takes the unit price
									 // of the tracking's own InvoiceLine, or of the job's line
									 // from jobPositions when the tracking has none. Other jobs
									 // are priced by ExternalJobPricing at the tracking's date.
									 // Any error leaves the price at 0.0.
									 if ( jobPositions.containsKey ( jobLink ) )
									 {
										try
										{
											Document position = tracking.followLink ( "InvoiceLine", false );
											if ( position == null )
												position = jobPositions.get ( jobLink );
											externalPrice = position.doubleValue ( "UnitPrice" );
										}
										catch ( Exception ex )
										{ 	
											application.log ( ex );
										}
									 }
									 else
									 {
										 externalPrice = ExternalJobPricing.getExternalPrice ( jobDoc, projectile.getSettings (), tracking.dateValue ( "Date" ), recalculateCache, false );
									 }
								 }
								 catch ( DatastoreException ex )
								 {
									 application.log ( ex );
								 }
								
								// TotalPrice is hours times unit price, rounded to two places when
								// RoundCostsToBeBilled is set, and both prices are then multiplied
								// by the rate. Example: 2.5 h at 80 gives 200, and with rate 1.1
								// Price becomes 88 and TotalPrice 220.
								if ( projectileSettings.getRoundCostsToBeBilled () )
									totalPrice += Value.round ( periodAssTime * externalPrice, 2 );	
								else
									totalPrice = periodAssTime * externalPrice;					
						
								detailLine.setValue ( "Price", externalPrice * exchangeRate.doubleValue () );
								detailLine.setValue ( "TotalPrice", totalPrice * exchangeRate.doubleValue () );							
							}
						
							detailedTimes.addDocument ( detailLine );
						}
					}
					
					if ( projectileSettings.getRoundTimesToBeBilled () )
						assessableTime = Value.round ( assessableTime, 2 );	
					else if( projectileSettings.getCalculateWithManDays () )
						assessableTime = Value.round( assessableTime, 6 );
				}
			}
		}
		
		// The project for the later phases is the first invoice's Project link or, without
		// invoices, the first input project. If following the link fails, the error is logged and
		// both later phases are skipped.
		Document project = null;

		if ( invoices.getDocumentCount () > 0 )
		{
			try
			{
				project = invoices.getDocument ( 0 ).followLink ( "Project", false );
			}
			catch ( Exception ex )
			{
				application.log ( ex );
			}
		}
		else if ( projects.getDocumentCount () > 0 )
		{
			project = projects.getDocument ( 0 );
		}					
		
		// Billable phase, run only without invoices. It takes trackings of the project and all its
		// subprojects that are ToBeBilled and Report, have positive Time, lie within start and
		// end, and belong to a project in one of the workflow's active states.
		if ( invoices.getDocumentCount () < 1 && project != null )
		{			
			CollectionDocument filterProjects = new CollectionDocument ( application );
			filterProjects.addDocument ( project );
			// filterProjects then holds the project plus its subprojects. One query runs per
			// project, and all results are appended to one collection.
			filterProjects = projectile.addSubProjects ( filterProjects );
			
			ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType ( ProjectWorkflowConfig.class );
			Collection activeStates = projectWorkflowConfig.getActiveStates ();
			
			//Trackings to be billed
			CollectionDocument timeTrackingCanBeBilled = new CollectionDocument ( application, "", false );
			for ( int i = 0; i < filterProjects.getDocumentCount (); i++ )
			{
				Query ttQuery = new Query ();
				ttQuery.setAccessControl ( false );
				ttQuery.setDocumentType ( DocumentType.TIME_BIT );
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Time", ">", new Value ( 0.0 ) ) );
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );
				ttQuery.add ( Query.exp ( "Job.Project", "=", new Value ( filterProjects.getDocumentLink ( i ) ) ) );
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Date", ">", new Value( 0 ) ) );
				ttQuery.add ( Query.exp ( "Job.Project", "->", "Project" ) );
				// One equality expression is built per configured active state, and they are
				// combined into a single condition on Project.Active.
				QueryExpression [] activeExp = new QueryExpression [ activeStates.size ()];
				int expIndex = 0;
				for ( Iterator iterator = activeStates.iterator (); iterator.hasNext ();  )
				{
					activeExp[ expIndex ] = new QueryExpression ( Query.exp ( "Project.Active", "=", (Value) iterator.next () ) );
					expIndex++;
				}
				ttQuery.add ( new QueryExpression ( false, activeExp ) );
				if ( start != null )
					ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Date", ">=", new Value( start ) ) );
				if ( end != null )
					ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Date", "<=", new Value ( end ) ) );
				
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".ToBeBilled", "=", new Value ( true ) ) );
				
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Report", "=", new Value ( true ) ) );

				timeTrackingCanBeBilled.getCollection ().add( application.performQuery ( ttQuery ).getCollection (), false );
			}
			
			ComputationCache recalculateCache = ComputationCache.getInstance ( application );
			DocumentLink reportCurrency = getReportDefinition ( chartDocumentType, parameters ).getCurrency ();
			// Without an invoice, getExchangeRate can only use the project's Rate. A Rate of 1.2
			// gives 1.2, and no Rate gives 1.0, because the currency conversion needs an invoice.
			Double exchangeRate = getExchangeRate ( null, project, reportCurrency );
			
			Collection < TimeTracking > timeTrackingUtils = TimeTracking.getTimeTrackings ( timeTrackingCanBeBilled );
			for ( TimeTracking ttUtil : timeTrackingUtils )
			{			
				double assessableTime = 0.0;

				int max = ttUtil.getPeriodCount();
				for ( int periodIndex = 0; periodIndex < max; periodIndex++ )
				{
					Document detailLine = application.create ( chartDocumentDetailType );
				
					Document tracking = ttUtil.getTimeBit ( periodIndex );
					DocumentLink jobLink = tracking.documentLinkValue ( "Job" );
					jobLink.setAccessControl ( false );
					Document jobDoc = null;
					try
					{
						jobDoc = application.getDocument ( jobLink );
					}
					catch ( DatastoreException ex )
					{
						application.log ( ex );
					}
					catch ( AccessException ex )
					{
					}						
				
					detailLine.setValue ( "Date", tracking.dateValue ( "Date" ) );
				
					double periodAssTime = ttUtil.getAssessableTime ( periodIndex );
					if ( jobDoc == null )
						continue;
					assessableTime += periodAssTime;
				
					// Unlike the invoice phase, there is no zero-time option here: only periods
					// with assessable time above zero produce rows.
					if ( periodAssTime > 0.0 )
					{
						detailLine.setValue ( "Hours", periodAssTime );
						detailLine.setValue ( "TrackedTimeHours", ttUtil.getPeriodTime ( periodIndex ) );
					
						detailLine.setValue ( "Project", jobDoc.getValue ( "Project" ) );
						detailLine.setValue ( "Job", jobLink );
					
						detailLine.setValue ( "Occupation", jobDoc.getValue ( "Occupation" ) );
						detailLine.setValue ( "Employee", jobDoc.getValue ( "Employee" ) );
						
						detailLine.setValue ( "Note", ttUtil.getNote ( periodIndex ) );
						
						if ( detailLine.hasValue ( "Price" ) && detailLine.hasValue ( "TotalPrice" ) )
						{
							 double externalPrice = 0.0;
							 double totalPrice = 0.0;

							 try
							 {
								 externalPrice = ExternalJobPricing.getExternalPrice ( jobDoc, projectile.getSettings (), tracking.dateValue ( "Date" ), recalculateCache, false );
							 }
							 catch ( DatastoreException ex )
							 {
								 application.log ( ex );
							 }
							
							if ( projectileSettings.getRoundCostsToBeBilled () )
								totalPrice += Value.round ( periodAssTime * externalPrice, 2 );	
							else
								totalPrice = periodAssTime * externalPrice;					

							sumBillTimes += totalPrice;
							
							detailLine.setValue ( "Price", externalPrice * exchangeRate.doubleValue () );
							detailLine.setValue ( "TotalPrice", totalPrice * exchangeRate.doubleValue () );							
						}
					
						detailedTimes.addDocument ( detailLine );
					}
				}
			}			
			
			CollectionDocument toBeBilledCosts = new CollectionDocument ( application );

			Vector< QueryExpression > queryExpressions = new Vector<QueryExpression>();
			
			// check timespan					
			if ( start != null && end != null ) 
			{
				// The period condition on travels is built only when both start and end are known;
				// with one bound missing, travels are not limited by time.
				QueryExpression[] qes1 = new QueryExpression[2];
				QueryExpression[] qes2 = new QueryExpression[2];
				QueryExpression[] qes3 = new QueryExpression[2];
				QueryExpression[] qesCompound = new QueryExpression[3];

				qes1[0] = new QueryExpression ( "TimeEnd", (byte) 5, new Value ( start ) );
				qes1[1] = new QueryExpression ( "TimeBegin", (byte) 3, new  Value ( start ) );
				qesCompound[0] = new QueryExpression ( true, qes1 );
				qes2[0] = new QueryExpression ( "TimeEnd", (byte) 5, new Value ( end ) );
				qes2[1] = new QueryExpression ( "TimeBegin", (byte) 3, new  Value ( end ) ); 
				qesCompound[1] = new QueryExpression( true, qes2 );
				qes3[0] = new QueryExpression ( "TimeEnd", (byte) 3, new Value ( end ) );
				qes3[1] = new QueryExpression ( "TimeBegin", (byte) 5, new  Value ( start ) );
				qesCompound[2] = new QueryExpression ( true, qes3 );

				queryExpressions.addElement( new QueryExpression ( false, qesCompound ) );
			}
									
			DocumentTemplate travelTemplate = application.getTemplate ( "Travel" );
			QueryExpression queryExpression2 = null;
			// The ToBeBilled and Report filters are added only when the Travel template defines
			// those fields; without them, all actual travels of the project are taken.
			if ( travelTemplate.hasValue ( "ToBeBilled" ) )
				queryExpression2 = Query.exp ( "ToBeBilled", "=", new Value ( true ) );
			if ( queryExpression2 != null )
				queryExpressions.addElement( queryExpression2 );
			
			QueryExpression queryExpression3 = null;
			if ( travelTemplate.hasValue ( "Report" ) )
				queryExpression3 = Query.exp ( "Report", "=", new Value ( true ) );
			if ( queryExpression3 != null )
				queryExpressions.addElement( queryExpression3 );
			
			Project projectUtil = new Project ( project );
			// Travels found with these expressions go straight into toBeBilledCosts, while foreign
			// invoice lines are filtered further below.
			CollectionDocument travels = projectUtil.getActualOfType ( true, true, "Travel", new Vector (), queryExpressions );
			toBeBilledCosts.add( travels, false );
									
			queryExpressions = new Vector<QueryExpression>();
			DocumentTemplate filTemplate = application.getTemplate ( "ForeignInvoiceLine" );
			queryExpression2 = null;
			if ( filTemplate.hasValue ( "ToBeBilled" ) )
				queryExpression2 = Query.exp ( "ToBeBilled", "=", new Value ( true ) );
			if ( queryExpression2 != null )
				queryExpressions.addElement( queryExpression2 );
			
			queryExpression3 = null;
			if ( filTemplate.hasValue ( "Report" ) )
				queryExpression3 = Query.exp ( "Report", "=", new Value ( true ) );
			if ( queryExpression3 != null )
				queryExpressions.addElement( queryExpression3 );
			
			// Foreign invoice lines are queried without a period; each line is checked against its
			// foreign invoice's dates below.
			CollectionDocument fils = projectUtil.getActualOfType ( true, true, "ForeignInvoiceLine", new Vector (), queryExpressions );
			
			for ( int i = 0; i < fils.getDocumentCount (); i++ )
			{
				DocumentLink foreignInvoiceLineLink = fils.getDocumentLink ( i );
				foreignInvoiceLineLink.setAccessControl ( false );
				Document foreignInvoiceLine = fils.getDocument ( i );
				Document foreignInvoice = null;
				try
				{
					if ( foreignInvoiceLine.hasValue ( "Invoice" ) && ! foreignInvoiceLine.getValue ( "Invoice" ).isNull () )
					{
						DocumentLink link = foreignInvoiceLine.documentLinkValue ( "Invoice" );
						link.setAccessControl ( false );
						foreignInvoice = application.getDocument ( link );
					}
				}
				catch ( DatastoreException ex )
				{
					application.log ( ex );
				}
				catch ( AccessException ex )
				{
					application.log ( ex );
				}
				
				// Only lines whose foreign invoice can be read and has status BILLED are
				// considered, so lines without an Invoice link are dropped.
				if ( foreignInvoice != null && foreignInvoice.hasValue ( "InvoiceStatus" ) && ! foreignInvoice.getValue ( "InvoiceStatus" ).isNull () )
				{
					if ( foreignInvoice.stringValue ( "InvoiceStatus" ).equals ( InvoiceStatus.BILLED.toString () ) )
					{
						// With no start and no end, or a foreign invoice without any dates, the
						// line is taken. With DateBegin and DateEnd, it is taken when that span
						// overlaps start..end, or, with only end known, when it begins on or
						// before end; with only start known, a span never matches. With only
						// InvoiceDate, the date must fall inside start..end, on or after start, or
						// on or before end, depending on which bounds exist. A foreign invoice
						// with one of DateBegin/DateEnd and no InvoiceDate is not taken.
						boolean takeForeignInvoice = false;
						DateTime forStart = null;
						DateTime forEnd = null;
						DateTime forDate = null;
						
						forStart = foreignInvoice.dateValue ( "DateBegin" );
						forEnd = foreignInvoice.dateValue ( "DateEnd" );
						forDate = foreignInvoice.dateValue ( "InvoiceDate" );
						
						// check if foreign invoice matches invoice
						if ( start == null && end == null )
						{
							// take all
							takeForeignInvoice = true;
						} 
						else if ( forStart == null && forEnd == null && forDate == null )
						{
							// take all
							takeForeignInvoice = true;
						} 
						else if ( forStart != null && forEnd != null )	
						{
							if ( start != null && end != null )
							{								
								TimePeriod invPeriod = new TimePeriod( start, end );
								TimePeriod forPeriod = new TimePeriod( forStart, forEnd );

								if ( invPeriod.overlaps( forPeriod ) )
									takeForeignInvoice = true;
							}
							else
							{
								if ( end != null )
								{
									if ( forStart.compare ( end ) <= 0 )
										takeForeignInvoice = true;
								}
							}
						}
						else if ( forDate != null )
						{
							if ( start != null && end != null )
							{
								if ( start.compare( forDate ) <= 0 && end.compare( forDate ) >= 0 )
									takeForeignInvoice = true;
							}
							else
							{
								if ( start != null  )
								{
									if ( start.compare ( forDate ) <= 0 )
										takeForeignInvoice = true;
								}
								else
								{
									if ( end != null )
									{
										if ( end.compare ( forDate ) >= 0 )
											takeForeignInvoice = true;
									}
								}
							}
						}
						if ( takeForeignInvoice )
							toBeBilledCosts.addDocument ( foreignInvoiceLine, (byte) 1 );
					}
				}
			}
				
			Document projectileConfig = projectile.getCustomization ( "Projectile" );
			
			// Both flags are passed to Travel.getAmountToBeBilled for every travel row below.
			boolean ignorePassengerCosts = false;
			if ( projectileConfig != null && projectileConfig.hasValue ( "IgnorePassengerCostsBilling" ) )
			{
				if ( projectileConfig.booleanValue ( "IgnorePassengerCostsBilling" ) )
				{
					ignorePassengerCosts = true;
				}
			}
			
			boolean billReceiptsIndependently = projectile.getProjectileDefault ().getBillReceiptsIndependently ();
			
			// Each collected travel or foreign invoice line becomes one cost row with quantity
			// '1'. Foreign lines use AmountInternal. Travels use the first value of
			// Travel.getAmountToBeBilled unless their BillingType is TravelUtils.BILLING_NONE, in
			// which case the amount is 0.
			for ( int b = 0; b < toBeBilledCosts.getDocumentCount (); b++ )
			{
				double price1 = 0.0;
				double price2 = 0.0;
				
				Document sourceDoc = toBeBilledCosts.getDocument( b );
				Document reportLineCost = application.create ( chartDocumentCostType );
				
				DateTime date = null;
				
				String desc2 = null;
				
				if ( sourceDoc.hasValue ( "Project" ) )
					reportLineCost.setValue ( "Project", sourceDoc.getValue ( "Project" ) );
				
				String number = "1";
				
				String desc = "";
				if ( sourceDoc.getType ().equals ( "Travel" ) )
				{
					String purpose = "";
					if ( ! sourceDoc.getValue ( "Purpose" ).isNull () )
					{
						purpose = sourceDoc.stringValue ( "Purpose" );
						desc = purpose + " ";
					}
					if ( ! sourceDoc.getValue ( "Destination" ).isNull () )
					{
						desc += sourceDoc.stringValue ( "Destination" );
					}
					if ( version2183 && outputFormat == OutputFormat.OPENOFFICE && reportLineCost.hasValue ( "Description2" ) )
					{
						desc = "";
						try
						{
							Document employee = sourceDoc.followLink( "Employee", false );
							if ( ! employee.getValue ( "FirstName" ).isNull () )
								desc = employee.stringValue ( "FirstName" ) + " ";
							desc += employee.stringValue ( "Name" );
						}
						catch ( Exception e)
						{
							application.log ( e );
						}
						desc2 = purpose;
					}

					date = sourceDoc.dateValue ( "TimeBegin" );	
				}
				else if ( sourceDoc.getType ().equals ( "ForeignInvoiceLine" ) )
				{
					desc = sourceDoc.stringValue ( "Description" );
					desc2 = sourceDoc.stringValue ( "Note" );
					Value dateValue = sourceDoc.getLinked ( "Invoice.InvoiceDate" );
					if ( J.notNull ( dateValue ) )
						date = dateValue.dateValue ();
				}
				
				price1 =0.0;
				if ( sourceDoc.getType ().equals ( "ForeignInvoiceLine" ) )
				{
					price1 = sourceDoc.doubleValue ( "AmountInternal" );
				}
				else if ( sourceDoc.getType ().equals ( "Travel" ) )
				{
					if ( ! sourceDoc.stringValue ( "BillingType" ).equals( TravelUtils.BILLING_NONE ) )
						price1 = Travel.getAmountToBeBilled ( application, sourceDoc, null, ignorePassengerCosts, true, billReceiptsIndependently, false ) [ 0 ];
				}
				// Feeds the footer's NetAmount together with sumBillTimes.
				sumBillCosts += price1;
				
				String cost = application.getCaption ( sourceDoc.createDocumentLink (), true );
				
				if ( reportLineCost.hasValue( "CostSort" ) )
					reportLineCost.setValue ( "CostSort", "a" );
				
				if ( version2183 && ( outputFormat == OutputFormat.OPENOFFICE ) )
				{
					if( sourceDoc.getType().equals( "Customer" ) )
					{	
						cost = Loc.name ( "TradeDiscounts" ).toString ( application );
						if ( reportLineCost.hasValue ( "CostSort" ) )
							reportLineCost.setValue ( "CostSort", "b" );
					}
					else
					{
						cost = sourceDoc.getTypeCaption ();
					}
				}
				
				reportLineCost.setValue ( "Cost", cost );
				if ( reportLineCost.hasValue( "Date" ) )
					reportLineCost.setValue ( "Date", date );
				
				reportLineCost.setValue ( "Description", desc );
				if ( reportLineCost.hasValue ( "Description2" ) )
					reportLineCost.setValue ( "Description2", desc2 );
				reportLineCost.setValue ( "NumberItem", number );
				reportLineCost.setValue ( "EUR", price1 );
				
				if ( secondCurrency )
				{
					try
					{
						price2 = moneyExchange.convert ( price1, fromCurrency, toCurrency, new DateTime() );
					}
					catch ( NoExchangeRateException ex )
					{
					}
					
					reportLineCost.setValue ( toCurrency, price2 );
				}
				
				costs.addDocument ( reportLineCost );
				
				SystemDocument systemDocument = projectile.getSystemDocument ();
				boolean travelAsBlock = systemDocument.getTravelOption ();
				boolean travelDetails = settings.getDetailedTravelInReportTimeSheet ();
				// The same breakdown rule as for invoice lines applies: drives and receipts are
				// listed as ' - ' rows, and their total is subtracted from the travel row.
				if ( ! version2183 || outputFormat != OutputFormat.OPENOFFICE )
				{
					if ( travelAsBlock &&  travelDetails ) 
					{
						if ( sourceDoc.getType ().equals( "Travel" ) ) 
						{
							double reduceSum = 0.0;
							// drive
							ValueList drives = sourceDoc.collectionValue ( "Drives" );
							for ( int d = 0; d< drives.size (); d++ )
							{
								DocumentLink dl = drives.get ( d ).documentLinkValue ();
								dl.setAccessControl ( false );
								try
								{
									Document dd = application.getDocument ( dl );
									if ( dd != null )
									{	
										String descDrive = "";
										if ( ! dd.getValue( "Purpose" ).isNull() )
										{
											descDrive += dd.stringValue ( "Purpose" ) + " ";
										}
										if ( ! dd.getValue( "Route" ).isNull() )
										{
											descDrive += dd.stringValue ( "Route" );
										}
										
										Drive driveUtil = new Drive ( dd );
										double price1Drive = driveUtil.driveCost ()[1];
										reduceSum += price1Drive;
										Document reportLineCostDrive= application.create ( chartDocumentCostType );
										reportLineCostDrive.setValue ( "Cost", " - " + application.getCaption ( dd.createDocumentLink (), true ) );
										reportLineCostDrive.setValue ( "Project", dd.getValue ( "Project" ) );
										reportLineCostDrive.setValue ( "Description", descDrive );
										reportLineCostDrive.setValue ( "NumberItem", 1.0 );
										reportLineCostDrive.setValue ( "EUR", price1Drive );
										if ( secondCurrency )
										{
											try
											{
												price2 = moneyExchange.convert ( price1Drive, fromCurrency, toCurrency, new DateTime() );
											}
											catch ( NoExchangeRateException ex )
											{
											}
											reportLineCostDrive.setValue ( toCurrency, price2 );
										}
										costs.addDocument ( reportLineCostDrive );
									}
								}
								catch ( DatastoreException ex )
								{
									application.log ( ex );
								}
								catch ( AccessException ex )
								{
									application.log ( ex );
								}
							}
							// receipts
							ValueList receipts = sourceDoc.collectionValue ( "Receipts" );
							for ( int r = 0; r< receipts.size (); r++ )
							{
								DocumentLink rl = receipts.get ( r ).documentLinkValue ();
								rl.setAccessControl ( false );
								try
								{
									Document rd = application.getDocument ( rl );
									if ( rd != null )
									{	
										String descRec = "";
										if ( ! rd.getValue( "Description" ).isNull() )
										{
											descRec += rd.stringValue ( "Description" ) + " ";
										}
										double price1Rec = rd.doubleValue ( "Amount" );
										reduceSum += rd.doubleValue ( "Amount" );
										Document reportLineCostRec = application.create ( chartDocumentCostType );
										reportLineCostRec.setValue ( "Cost", " - " + application.getCaption ( rd.createDocumentLink (), true ) );
										reportLineCostRec.setValue ( "Project", rd.getValue ( "Project" ) );
										reportLineCostRec.setValue ( "Description", descRec );
										reportLineCostRec.setValue ( "NumberItem", 1.0 );
										reportLineCostRec.setValue ( "EUR", price1Rec );
										if ( secondCurrency )
										{
											try
											{
												price2 = moneyExchange.convert ( price1Rec, fromCurrency, toCurrency, new DateTime() );
											}
											catch ( NoExchangeRateException ex )
											{
											}
											reportLineCostRec.setValue ( toCurrency, price2 );
										}
										costs.addDocument ( reportLineCostRec );
									}
								}
								catch ( DatastoreException ex )
								{
									application.log ( ex );
								}
								catch ( AccessException ex )
								{
									application.log ( ex );
								}
							}
							// reduce sum
							reportLineCost.setValue ( "EUR", reportLineCost.doubleValue ( "EUR" ) - reduceSum );
						}
					}
				}
			}
		}
		
		// Unbilled phase, run whenever a project is known, with or without invoices. It lists
		// trackings and costs of the project and its subprojects that are marked for the report
		// but not to be billed, into slots 3 and 4.
		if ( project != null )
		{			
			CollectionDocument filterProjects = new CollectionDocument ( application );
			filterProjects.addDocument ( project );
			filterProjects = projectile.addSubProjects ( filterProjects );
			
			ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType ( ProjectWorkflowConfig.class );
			Collection activeStates = projectWorkflowConfig.getActiveStates ();
			
			//Trackings to be reported
			CollectionDocument timeTrackingsNotBilled = new CollectionDocument ( application, "", false );
			for ( int i = 0; i < filterProjects.getDocumentCount (); i++ )
			{
				Query ttQuery = new Query ();
				ttQuery.setAccessControl ( false );
				ttQuery.setDocumentType ( DocumentType.TIME_BIT );
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Time", ">", new Value ( 0.0 ) ) );
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );
				ttQuery.add ( Query.exp ( "Job.Project", "=", new Value ( filterProjects.getDocumentLink ( i ) ) ) );
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Date", ">", new Value( 0 ) ) );
				ttQuery.add ( Query.exp ( "Job.Project", "->", "Project" ) );
				QueryExpression [] activeExp = new QueryExpression [ activeStates.size ()];
				int expIndex = 0;
				for ( Iterator iterator = activeStates.iterator (); iterator.hasNext ();  )
				{
					activeExp[ expIndex ] = new QueryExpression ( Query.exp ( "Project.Active", "=", (Value) iterator.next () ) );
					expIndex++;
				}
				ttQuery.add ( new QueryExpression ( false, activeExp ) );
				if ( start != null )
					ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Date", ">=", new Value( start ) ) );
				if ( end != null )
					ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Date", "<=", new Value ( end ) ) );
				
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".InvoiceHeader", "=", new Value ( "" ) ) );
				
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".ToBeBilled", "=", new Value ( false ) ) );
				
				ttQuery.add ( Query.exp ( DocumentType.TIME_BIT + ".Report", "=", new Value ( true ) ) );

				timeTrackingsNotBilled.getCollection ().add( application.performQuery ( ttQuery ).getCollection (), false );
			}
			
			ComputationCache recalculateCache = ComputationCache.getInstance ( application );
			DocumentLink reportCurrency = getReportDefinition ( chartDocumentType, parameters ).getCurrency ();
			Document invoice = null;
			if ( invoices.getDocumentCount () > 0 )
				invoice = invoices.getDocument ( 0 );
			// With invoices, the first one is passed, so a conversion from its currency can apply
			// as described in getExchangeRate; otherwise only the project's Rate or 1.0 is used.
			Double exchangeRate = getExchangeRate ( invoice, project, reportCurrency );
			
			Collection < TimeTracking > timeTrackingUtils = TimeTracking.getTimeTrackings ( timeTrackingsNotBilled );
			for ( TimeTracking ttUtil : timeTrackingUtils )
			{			
				double assessableTime = 0.0;

				int max = ttUtil.getPeriodCount();
				for ( int periodIndex = 0; periodIndex < max; periodIndex++ )
				{
					Document detailLine = application.create ( chartDocumentDetailTypeRep );
				
					Document tracking = ttUtil.getTimeBit ( periodIndex );
					DocumentLink jobLink = tracking.documentLinkValue ( "Job" );
					jobLink.setAccessControl ( false );
					Document jobDoc = null;
					try
					{
						jobDoc = application.getDocument ( jobLink );
					}
					catch ( DatastoreException ex )
					{
						application.log ( ex );
					}
					catch ( AccessException ex )
					{
					}						
				
					detailLine.setValue ( "Date", tracking.dateValue ( "Date" ) );
				
					// Here the hours are the period's tracked time, not its assessable time. Hours
					// and TrackedTimeHours therefore carry the same value, and the price is
					// computed on tracked time.
					double periodAssTime = ttUtil.getPeriodTime ( periodIndex );
					if ( jobDoc == null )
						continue;
					assessableTime += periodAssTime;
				
					if ( periodAssTime > 0.0 )
					{
						detailLine.setValue ( "Hours", periodAssTime );
						detailLine.setValue ( "TrackedTimeHours", ttUtil.getPeriodTime ( periodIndex ) );
					
						detailLine.setValue ( "Project", jobDoc.getValue ( "Project" ) );
						detailLine.setValue ( "Job", jobLink );
					
						detailLine.setValue ( "Occupation", jobDoc.getValue ( "Occupation" ) );
						detailLine.setValue ( "Employee", jobDoc.getValue ( "Employee" ) );
						
						detailLine.setValue ( "Note", ttUtil.getNote ( periodIndex ) );
						
						if ( detailLine.hasValue ( "Price" ) && detailLine.hasValue ( "TotalPrice" ) )
						{
							 double externalPrice = 0.0;
							 double totalPrice = 0.0;

							 try
							 {
								 externalPrice = ExternalJobPricing.getExternalPrice ( jobDoc, projectile.getSettings (), tracking.dateValue ( "Date" ), recalculateCache, false );
							 }
							 catch ( DatastoreException ex )
							 {
								 application.log ( ex );
							 }
							
							if ( projectileSettings.getRoundCostsToBeBilled () )
								totalPrice += Value.round ( periodAssTime * externalPrice, 2 );	
							else
								totalPrice = periodAssTime * externalPrice;					
							
							// Added after conversion, so sumReportTimes is in the report currency.
							sumReportTimes += totalPrice * exchangeRate.doubleValue ();
							
							detailLine.setValue ( "Price", externalPrice * exchangeRate.doubleValue () );
							detailLine.setValue ( "TotalPrice", totalPrice * exchangeRate.doubleValue () );							
						}
					
							detailedTimesRep.addDocument ( detailLine );
					}
				}
			}
			CollectionDocument unbilledCosts = new CollectionDocument ( application );
			
			// virtual invoice used to look up the invoiceable travels and foreign invoice lines
			Document dummyInvoice = application.create ( "InvoiceHeader" );
			// The virtual invoice carries only the project and the start and end fields, which is
			// what the two InvoiceHeader lookups below receive.
			dummyInvoice.setValue ( "Project", project.createDocumentLink () );
			dummyInvoice.setValue ( "DateBegin", start );
			dummyInvoice.setValue ( "DateEnd", end );
			
			Document projectileConfig = projectile.getCustomization ( "Projectile" );
			
			boolean ignorePassengerCosts = false;
			if ( projectileConfig != null && projectileConfig.hasValue ( "IgnorePassengerCostsBilling" ) )
			{
				if ( projectileConfig.booleanValue ( "IgnorePassengerCostsBilling" ) )
				{
					ignorePassengerCosts = true;
				}
			}
			
			boolean billReceiptsIndependently = projectile.getProjectileDefault ().getBillReceiptsIndependently ();
			
			// From the invoiceable travels and foreign invoice lines, only those with Report true
			// and ToBeBilled false are kept, and only when the document has both fields.
			CollectionDocument localTravels = InvoiceHeader.showInvoiceableTravels ( dummyInvoice, true, true, true, true );
			for ( int t=0; t < localTravels.getDocumentCount (); t++ )
			{
				Document travel = localTravels.getDocument ( t );
				if ( travel.hasValue ( "Report" ) && travel.hasValue ( "ToBeBilled" ) )
					if ( travel.booleanValue ( "Report" ) && ! travel.booleanValue ( "ToBeBilled" ) )
						unbilledCosts.addDocument ( travel , (byte) 1 );
			}
	
			CollectionDocument localForLines = InvoiceHeader.showInvoiceableForeignInvoiceLines ( dummyInvoice, true, false, true );
			for ( int t=0; t < localForLines.getDocumentCount (); t++ )
			{
				Document forLine = localForLines.getDocument ( t );
				if ( forLine.hasValue ( "Report" ) && forLine.hasValue ( "ToBeBilled" ) )
					if ( forLine.booleanValue ( "Report" ) && ! forLine.booleanValue ( "ToBeBilled" ) )
						unbilledCosts.addDocument ( forLine, (byte) 1 );
			}
			// Cost rows for slot 4 follow the billable cost logic above, but are created as the
			// Rep cost type and added to costsRep.
			for ( int b = 0; b < unbilledCosts.getDocumentCount (); b++ )
			{
				double price1 = 0.0;
				double price2 = 0.0;
				
				Document sourceDoc = unbilledCosts.getDocument( b );
				Document reportLineCost = application.create ( chartDocumentCostTypeRep );
				
				DateTime date = null;
				
				String desc2 = null;
				
				if ( sourceDoc.hasValue ( "Project" ) )
					reportLineCost.setValue ( "Project", sourceDoc.getValue ( "Project" ) );
				
				String number = "1";
				
				String desc = "";
				if ( sourceDoc.getType ().equals ( "Travel" ) )
				{
					String purpose = "";
					if ( ! sourceDoc.getValue ( "Purpose" ).isNull () )
					{
						purpose = sourceDoc.stringValue ( "Purpose" );
						desc = purpose + " ";
					}
					if ( ! sourceDoc.getValue ( "Destination" ).isNull () )
					{
						desc += sourceDoc.stringValue ( "Destination" );
					}
					if ( version2183 && outputFormat == OutputFormat.OPENOFFICE && reportLineCost.hasValue ( "Description2" ) )
					{
						desc = "";
						try
						{
							Document employee = sourceDoc.followLink( "Employee", false );
							if ( ! employee.getValue ( "FirstName" ).isNull () )
								desc = employee.stringValue ( "FirstName" ) + " ";
							desc += employee.stringValue ( "Name" );
						}
						catch ( Exception e)
						{
							application.log ( e );
						}
						desc2 = purpose;
					}

					date = sourceDoc.dateValue ( "TimeBegin" );	
				}
				else if ( sourceDoc.getType ().equals ( "ForeignInvoiceLine" ) )
				{
					desc = sourceDoc.stringValue ( "Description" );
					desc2 = sourceDoc.stringValue ( "Note" );
					Value dateValue = sourceDoc.getLinked ( "Invoice.InvoiceDate" );
					if ( J.notNull ( dateValue ) )
						date = dateValue.dateValue ();
				}
				
				price1 =0.0;
				if ( sourceDoc.getType ().equals ( "ForeignInvoiceLine" ) )
				{
					price1 = sourceDoc.doubleValue ( "AmountInternal" );
				}
				else if ( sourceDoc.getType ().equals ( "Travel" ) )
				{
					if ( ! sourceDoc.stringValue ( "BillingType" ).equals( TravelUtils.BILLING_NONE ) )
						price1 = Travel.getAmountToBeBilled ( application, sourceDoc, null, ignorePassengerCosts, true, billReceiptsIndependently, false ) [ 0 ];
				}
				// Converted before summing, so sumReportCosts is in the report currency, like the
				// receipt and drive rows below.
				price1 *= exchangeRate;
				sumReportCosts += price1;
				
				String cost = application.getCaption ( sourceDoc.createDocumentLink (), true );
				
				if ( reportLineCost.hasValue( "CostSort" ) )
					reportLineCost.setValue ( "CostSort", "a" );
				
				if ( version2183 && ( outputFormat == OutputFormat.OPENOFFICE ) )
				{
					if( sourceDoc.getType().equals( "Customer" ) )
					{	
						cost = Loc.name ( "TradeDiscounts" ).toString ( application );
						if ( reportLineCost.hasValue ( "CostSort" ) )
							reportLineCost.setValue ( "CostSort", "b" );
					}
					else
					{
						cost = sourceDoc.getTypeCaption ();
					}
				}
				reportLineCost.setValue ( "Cost", cost );
				if ( reportLineCost.hasValue( "Date" ) )
					reportLineCost.setValue ( "Date", date );
				
				reportLineCost.setValue ( "Description", desc );
				if ( reportLineCost.hasValue ( "Description2" ) )
					reportLineCost.setValue ( "Description2", desc2 );
				reportLineCost.setValue ( "NumberItem", number );
				reportLineCost.setValue ( "EUR", price1 );
				
				if ( secondCurrency )
				{
					try
					{
						price2 = moneyExchange.convert ( price1, fromCurrency, toCurrency, new DateTime() );
					}
					catch ( NoExchangeRateException ex )
					{
					}
					
					reportLineCost.setValue ( toCurrency, price2 );
				}
				
				costsRep.addDocument ( reportLineCost );
				
				SystemDocument systemDocument = projectile.getSystemDocument ();
				boolean travelAsBlock = systemDocument.getTravelOption ();
				boolean travelDetails = settings.getDetailedTravelInReportTimeSheet ();
				if ( ! version2183 || outputFormat != OutputFormat.OPENOFFICE )
				{
					if ( travelAsBlock &&  travelDetails ) 
					{
						if ( sourceDoc.getType ().equals( "Travel" ) ) 
						{
							double reduceSum = 0.0;
							// drive
							ValueList drives = sourceDoc.collectionValue ( "Drives" );
							for ( int d = 0; d< drives.size (); d++ )
							{
								DocumentLink dl = drives.get ( d ).documentLinkValue ();
								dl.setAccessControl ( false );
								try
								{
									Document dd = application.getDocument ( dl );
									if ( dd != null )
									{	
										String descDrive = "";
										if ( ! dd.getValue( "Purpose" ).isNull() )
										{
											descDrive += dd.stringValue ( "Purpose" ) + " ";
										}
										if ( ! dd.getValue( "Route" ).isNull() )
										{
											descDrive += dd.stringValue ( "Route" );
										}
										
										Drive driveUtil = new Drive ( dd );
										// Drive and receipt amounts are converted with the same
										// rate as the travel row, which keeps reduceSum in the
										// report currency.
										double price1Drive = driveUtil.driveCost ()[1] * exchangeRate.doubleValue ();
										reduceSum += price1Drive;
										Document reportLineCostDrive= application.create ( chartDocumentCostType );
										reportLineCostDrive.setValue ( "Cost", " - " + application.getCaption ( dd.createDocumentLink (), true ) );
										reportLineCostDrive.setValue ( "Project", dd.getValue ( "Project" ) );
										reportLineCostDrive.setValue ( "Description", descDrive );
										reportLineCostDrive.setValue ( "NumberItem", 1.0 );
										reportLineCostDrive.setValue ( "EUR", price1Drive );
										if ( secondCurrency )
										{
											try
											{
												price2 = moneyExchange.convert ( price1Drive, fromCurrency, toCurrency, new DateTime() );
											}
											catch ( NoExchangeRateException ex )
											{
											}
											reportLineCostDrive.setValue ( toCurrency, price2 );
										}
										costsRep.addDocument ( reportLineCostDrive );
									}
								}
								catch ( DatastoreException ex )
								{
									application.log ( ex );
								}
								catch ( AccessException ex )
								{
									application.log ( ex );
								}
							}
							// receipts
							ValueList receipts = sourceDoc.collectionValue ( "Receipts" );
							for ( int r = 0; r< receipts.size (); r++ )
							{
								DocumentLink rl = receipts.get ( r ).documentLinkValue ();
								rl.setAccessControl ( false );
								try
								{
									Document rd = application.getDocument ( rl );
									if ( rd != null )
									{	
										String descRec = "";
										if ( ! rd.getValue( "Description" ).isNull() )
										{
											descRec += rd.stringValue ( "Description" ) + " ";
										}
										double price1Rec = rd.doubleValue ( "Amount" ) * exchangeRate.doubleValue ();
										reduceSum += price1Rec;
										Document reportLineCostRec = application.create ( chartDocumentCostType );
										reportLineCostRec.setValue ( "Cost", " - " + application.getCaption ( rd.createDocumentLink (), true ) );
										reportLineCostRec.setValue ( "Project", rd.getValue ( "Project" ) );
										reportLineCostRec.setValue ( "Description", descRec );
										reportLineCostRec.setValue ( "NumberItem", 1.0 );
										reportLineCostRec.setValue ( "EUR", price1Rec );
										if ( secondCurrency )
										{
											try
											{
												price2 = moneyExchange.convert ( price1Rec, fromCurrency, toCurrency, new DateTime() );
											}
											catch ( NoExchangeRateException ex )
											{
											}
											reportLineCostRec.setValue ( toCurrency, price2 );
										}
										costsRep.addDocument ( reportLineCostRec );
									}
								}
								catch ( DatastoreException ex )
								{
									application.log ( ex );
								}
								catch ( AccessException ex )
								{
									application.log ( ex );
								}
							}
							// reduce sum
							reportLineCost.setValue ( "EUR", reportLineCost.doubleValue ( "EUR" ) - reduceSum );
						}
					}
				}
			}
			
		}
		
		// Slots that no phase filled are returned empty.
		return result;
	}
	
	/**
	 * Determines the rate for converting invoice amounts into the report currency.
	 * @param invoiceDoc invoice document
	 * @param project project document
	 * @param reportCurrency report currency
	 * @return exchange rate
	 */
	private Double getExchangeRate ( Document invoiceDoc, Document project, DocumentLink reportCurrency ) 
	{
		Double exchangeRate = null;
	
		MoneyExchange moneyExchange = projectile.getMoneyExchange ();
		
		if ( project != null && ! project.getValue ( "Rate" ).isNull () )
			exchangeRate = new Double ( project.doubleValue ( "Rate" ) );
		if ( exchangeRate == null && invoiceDoc != null && ! invoiceDoc.getValue ( "Rate" ).isNull () )
			exchangeRate = new Double ( invoiceDoc.doubleValue ( "Rate" ) );
		// The conversion runs when no rate was found or whenever a report currency is given, and
		// it then replaces a project or invoice rate; it needs an invoice. Example: project Rate
		// 1.2 with no report currency keeps 1.2, while a report currency with a conversion giving
		// 0.9 yields 0.9. A missing exchange rate is logged and the earlier value kept, and 1.0 is
		// the final fallback.
		if ( exchangeRate == null || reportCurrency != null )
		{
			if ( invoiceDoc != null )
			{
				// The source is the currency MoneyField reports for the invoice. The target is the
				// report currency, or the project's currency when none is set, as getCurrency
				// decides.
				String sourcePrintConstant = MoneyField.getCurrency ( application, invoiceDoc );
				String targetPrintConstant = getCurrency ( invoiceDoc, reportCurrency );
				
				try
				{
					exchangeRate = new Double ( moneyExchange.convert ( 1.0, sourcePrintConstant, targetPrintConstant, new DateTime() ) );
				}
				catch ( NoExchangeRateException ex )
				{
					application.log ( ex );
				}
			}
		}
		
		if ( exchangeRate == null )
			exchangeRate = new Double ( 1.0 );
		
		return exchangeRate;
	} 
	
	/**
	 * 
	 * @param invoices
	 * @param projects
	 * @param customer
	 * @param outputFormat formats: evalute report head/footer only for open office
	 * @return header token stream
	 */
	public TokenStream createHeader ( CollectionDocument invoices, CollectionDocument projects, Document customer, OutputFormat outputFormat )
	{
		// invoice and invoiceDescription are filled only with version2183. Every later use of
		// invoice sits inside a version2183 branch and behind an invoice-count check or a null
		// check.
		Document invoice = null;
		String invoiceDescription = null;

		if ( version2183 )
		{
			if ( invoices.getDocumentCount () > 0 )
			{
				invoice = invoices.getDocument ( 0 );
				invoiceDescription = invoice.getLocalizedValue ( "Description" );
			}
			else
			{
				invoiceDescription = "";
			}
		}

		
		TokenStream stream = new TokenStream ();
		// A one-column table holds every header cell; it is opened here and closed at the end.
		Table headerInfo = new Table ( 1 );
		headerInfo.setAlign ( (byte) 1 );
		
		try
		{
			stream.write ( headerInfo );
			
			// Blank cells pad the top of the header by the configured number of empty lines.
			for ( int i = 0; i < settings.getReportTimeSheetEmptyLinesFromTop (); i++ )
			{
				stream.write ( new SimpleCell( "" ) );
			}
			
			String invoiceNames = "";

			// Invoice names are joined with ', '. With the KHK field setting, KHKInvoiceId is
			// used, and an invoice without one adds nothing but still gets its separator; for
			// example, three invoices with the middle id missing give 'A, , C'.
			for ( int i = 0; i < invoices.getDocumentCount (); i++ )
			{
				Document invoiceDoc = invoices.getDocument ( i );
				
				if ( settings.getTakeKHKField () )
				{
					if ( ! invoiceDoc.getValue ( "KHKInvoiceId" ).isNull () )
						invoiceNames += invoiceDoc.stringValue ( "KHKInvoiceId" );
				}
				else
				{
					invoiceNames += invoiceDoc.getDisplayName ( false );
				}

				if ( i < invoices.getDocumentCount () - 1 )
				{
					invoiceNames += ", ";
				}
			}
			
			String titleText = application.getCaption ( "Chart", "Proofs for sercives provided for" ) + " " + application.getCaption ( "Chart", "Invoice" ) + " " + invoiceNames;
			
			// version2183 replaces the title. OutputFormat.OPENOFFICE uses the localized
			// ProjectDetail_Proofs text, and other formats use the first invoice's Description
			// instead of the names, which is empty without invoices.
			if ( version2183 )
			{
				if ( outputFormat == OutputFormat.OPENOFFICE )
					titleText = Loc.name ( "ProjectDetail_Proofs" ).toString ( application );
				else
					titleText = application.getCaption ( "Chart", "Proofs for sercives provided for" ) + " " + application.getCaption ( "Chart", "Invoice" ) + " " + invoiceDescription;
			}

			SimpleCell cell = null;
			
			cell= new SimpleCell ( "TitleText", titleText );
			cell.setFontSize ( 12.0f );
			cell.setBold ( true );
			stream.write ( cell );
			
			String customerCaption = "";
			if ( customer != null )
				customerCaption = customer.getDisplayName ( false );
			
			// The customer line is written except in version2183 with a format other than
			// OPENOFFICE, where the customer appears in the Description cell instead.
			if ( ! version2183 || outputFormat == OutputFormat.OPENOFFICE )
			{
				cell = new SimpleCell ( "CustomerCategoryCaption", application.getCaption ( "Value.Category", "Customer" ) + ": " + customerCaption );
				cell.setFontSize ( 12.0f );
				stream.write ( cell );
			}
			
			if ( version2183 )
			{
				String description = "";

				String title = "";
				// For OPENOFFICE, Title starts as the invoice description, and the top project is
				// appended. It is taken from the single invoice, or from the first input project
				// when there is not exactly one invoice. Example: number P100, description
				// Migration and invoice description R-7 give Description 'P100 - Migration' and
				// Title 'R-7 - Migration'.
				if ( outputFormat == OutputFormat.OPENOFFICE )
				{
					title = invoiceDescription;
					
					if ( invoices.getDocumentCount () == 1 )
					{
						if ( ! invoice.getValue ( "Project" ).isNull () )
						{
							Value topProjectNumber = invoice.getLinked ( "Project.TopProject.Number" );
							Value topProjectDescription = invoice.getLinked ( "Project.TopProject.Description" );
							if ( J.notNull ( topProjectNumber ) )
							{
								description += topProjectNumber.stringValue ();
							}
							if ( J.notNull ( topProjectDescription ) )
							{
								if ( J.notEmpty ( description ) )
								{
									description += " - ";
								}
								if ( J.notEmpty ( title ) )
								{
									title += " - ";
								}
								description += topProjectDescription.stringValue ();
								title += topProjectDescription.stringValue ();
							}
						}
					}
					else if ( projects.getDocumentCount () > 0 )
					{
						Document project = projects.getDocument ( 0 );
						Value topProjectNumber = project.getLinked ( "TopProject.Number" );
						Value topProjectDescription = project.getLinked ( "TopProject.Description" );
						if ( J.notNull ( topProjectNumber ) )
						{
							description += topProjectNumber.stringValue ();
						}
						if ( J.notNull ( topProjectDescription ) )
						{
							if ( J.notEmpty ( description ) )
							{
								description += " - ";
							}
							if ( J.notEmpty ( title ) )
							{
								title += " - ";
							}
							description += topProjectDescription.stringValue ();
							title += topProjectDescription.stringValue ();
						}
					}
				}
				else
				{
					// For other formats, Description is the customer caption, followed by ' / '
					// and the top project description when exactly one invoice has a project.
					description = customerCaption;
					
					if ( invoices.getDocumentCount () == 1 )
					{
						if ( ! invoice.getValue ( "Project" ).isNull () )
						{
							Value topProject = invoice.getLinked ( "Project.TopProject.Description" );
							
							if ( J.notNull ( topProject ))
							{
								description += " / " + topProject.stringValue ();
							}
						}
					}			
				}
				
				// The Title and Description cells are written only when non-empty.
				if ( J.notEmpty ( title ) )
				{
					cell = new SimpleCell ( "Title", title );
					cell.setFontSize ( 12.0f );
					stream.write ( cell );
				}

				if ( J.notEmpty ( description ) )
				{
					cell = new SimpleCell ( "Description", description );
					cell.setFontSize ( 12.0f );
					stream.write ( cell );
				}

				// OPENOFFICE adds labelled cells. These are a Project label, the performing period
				// when exactly one invoice has both dates, and the first invoice's Description and
				// InvoiceDate when set.
				if ( outputFormat == OutputFormat.OPENOFFICE )
				{
					cell = new SimpleCell ( "PROJECT", Loc.name ( "Project" ).toString ( application ) );
					stream.write ( cell );
					
					if ( invoices.getDocumentCount () == 1 && ! invoice.getValue ( "DateBegin" ).isNull () && ! invoice.getValue ( "DateEnd" ).isNull () )
					{
						String performingPeriod = Loc.name ( "PerformingPeriod" ).toString ( application ) + ": ";
						performingPeriod += Loc.name ( "From" ).toString ( application ) + " ";
						performingPeriod += invoice.getLocalizedValue ( "DateBegin" ) + " ";
						performingPeriod += Loc.name ( "To" ).toString ( application ) + " ";
						performingPeriod += invoice.getLocalizedValue ( "DateEnd" );
						
						cell = new SimpleCell ( "PerformingPeriod", performingPeriod );
						stream.write ( cell );
					}
					
					if ( invoice != null )
					{
						if ( ! invoice.getValue ( "Description" ).isNull () )
						{
							cell = new SimpleCell ( "InvoiceNumber", invoice.stringValue ( "Description" ) );
							stream.write ( cell );
						}
						if ( ! invoice.getValue ( "InvoiceDate" ).isNull () )
						{
							cell = new SimpleCell ( "INVOICEDATE",Loc.name ( "InvoiceDate" ).toString ( application ) );
							stream.write ( cell );
							cell = new SimpleCell ( "InvoiceDate", invoice.getLocalizedValue ( "InvoiceDate" ) );
							stream.write ( cell );
						}
					}
				}
				else if ( invoices.getDocumentCount () == 1 && ! invoice.getValue ( "DateBegin" ).isNull () && ! invoice.getValue ( "DateEnd" ).isNull () )	
				{
					cell = new SimpleCell ( Loc.name ( "PerformingPeriod" ).toString ( application ) + ": " + invoice.getLocalizedValue ( "DateBegin" ) + " - "+ invoice.getLocalizedValue ( "DateEnd" ) );
					cell.setFontSize ( 12.0f );
					stream.write ( cell );
				}
			}

			stream.close ( headerInfo );
		} 
		catch ( FormatterException ex )
		{
			// A formatter error is logged, and the stream is returned as far as it was written.
			application.log ( ex );
		}	
		return stream;
	}
	
	public TokenStream createFooter ( CollectionDocument invoices, OutputFormat outputFormat, DocumentLink reportCurrency )
	{
		TokenStream stream = new TokenStream ();
		Table footerInfo = new Table ( 2 );
		footerInfo.setAlign ( (byte) 1 );
		
		// sumNet totals the invoices' net amounts. It takes InvoiceAmount2 as is when hasValue
		// reports it, otherwise InvoiceAmount times the invoice's rate; for example, InvoiceAmount
		// 1000 at rate 1.1 adds 1100.
		double sumNet = 0.0;
		// Starts as the report currency's print constant. Each invoice then overwrites it, so the
		// last invoice decides the currency text.
		String currency = MoneyField.getCurrency ( application, reportCurrency );

		try
		{	
			stream.write ( footerInfo );
			
			Double exchangeRate;
			
			for ( int i = 0; i < invoices.getDocumentCount(); i++ )
			{
				Document invoiceDoc = invoices.getDocument( i );
				
				Document project = null;
				try
				{
					// Errors while following the project link are ignored, and the rate then comes
					// from the invoice alone.
					project = invoiceDoc.followLink ( "Project", false );
				}
				catch ( Exception ex )
				{
				}
				exchangeRate = getExchangeRate ( invoiceDoc, project, reportCurrency );
				
				if ( invoiceDoc.hasValue ( "InvoiceAmount2") )
				{
					sumNet += invoiceDoc.doubleValue ( "InvoiceAmount2" );
				}
				else
				{
					sumNet += invoiceDoc.doubleValue ( "InvoiceAmount" ) * exchangeRate.doubleValue ();
				}
				
				currency = getCurrency ( invoiceDoc, reportCurrency );
				// In version2183 with OPENOFFICE, one Currency cell is written per invoice; with
				// no invoices, a single Currency cell is written in any layout.
				if ( version2183 && ( outputFormat == OutputFormat.OPENOFFICE ) )
				{
					SimpleCell cell = new SimpleCell ( "Currency", currency );
					stream.write ( cell );
				}
			}
			
			if ( invoices.getDocumentCount () < 1 )
			{
				SimpleCell cell = new SimpleCell ( "Currency", currency );
				stream.write ( cell );
			}

			SimpleCell cell = null;
	
			cell = new SimpleCell ( "NETAMOUNT", application.getCaption ( "Chart", "NetAmount" ) + ":" );
			cell.setFontSize ( 12.0f );
			cell.setBold ( true );
			stream.write ( cell );
			
			// NetAmount adds the billable project totals to the invoice totals and is printed with
			// precision 2. Example: with no invoices, sumBillTimes 300 and sumBillCosts 50 give
			// 350.
			String netAmountStr = StringUtils.printPrecision ( sumNet + sumBillTimes + sumBillCosts, 2 );
			// The currency text is appended except in version2183 with OPENOFFICE, which writes
			// Currency cells instead.
			if ( ! version2183 || outputFormat != OutputFormat.OPENOFFICE )
				netAmountStr += " " + currency;
			cell = new SimpleCell ( "NetAmount", netAmountStr );
			cell.setFontSize ( 12.0f );
			stream.write ( cell );
			
			// NetAmountRep shows the totals of slots 3 and 4 without a currency suffix.
			String netAmountRepStr = StringUtils.printPrecision ( sumReportTimes + sumReportCosts, 2 );
			cell = new SimpleCell ( "NetAmountRep", netAmountRepStr );
			cell.setFontSize ( 12.0f );
			stream.write ( cell );
			
			stream.close ( footerInfo );
		} catch ( FormatterException ex )
		{
			application.log ( ex );
		}
		
		return stream;		
	}
	
	/**
	 * set invoiceNumbers and project displayname to header
	 * @param invoices
	 * @param projects
	 * @param customer
	 * @param format
	 * @param reportDefinition
	 * @param report
	 */
	private void addHeaderFooter ( CollectionDocument invoices, CollectionDocument projects, Document customer, OutputFormat format, ReportDefinition reportDefinition, FormatingReport report )
	{
		// Header and footer are built fresh, and the footer uses the currency of the given
		// report's definition. The sums must already be filled, which holds because evaluate calls
		// this after fillReportDocuments.
		TokenStream header = createHeader ( invoices, projects, customer, format );
		TokenStream footer = createFooter ( invoices, format, reportDefinition.getCurrency () );
		
		Block reportFooter = report.getReportFooter ();		
	
		// A designed footer block, if present, is evaluated and flushed into the new stream before
		// that stream replaces it. Formatter errors here are ignored, and the generated stream is
		// set regardless.
		if ( reportFooter != null )
		{
			try {
				reportFooter.evaluate ( null ).flush ( footer );
			} catch ( FormatterException ex ) {
			}
		}
		report.setReportFooter ( footer );
		
		// The header block is treated the same way as the footer.
		Block reportHeader = report.getReportHeader ();
		if ( reportHeader != null)
		{
			try {
				reportHeader.evaluate ( null ).flush ( header );
			} catch ( FormatterException ex ) {
			}
		}
		report.setReportHeader ( header );	
	}
	
	private String getCurrency ( Document document, DocumentLink reportCurrency )
	{
		// The report currency wins whenever it is given. Only without it does the document's
		// project currency PrintConstant replace the default, and read failures are logged and
		// keep the default.
		String currency = MoneyField.getCurrency ( application, reportCurrency );
		
		if ( reportCurrency == null && document != null )
		{
			try {
				if ( document.hasValue ( "Project" ) && ! document.getValue ( "Project" ).isNull () )
				{
					Document project = document.followLink ( "Project", false );
					if ( project.hasValue ( "Currency" ) && ! project.getValue ( "Currency" ).isNull () )
					{
						Document pc = project.followLink ( "Currency", false );
						if ( pc.hasValue ( "PrintConstant" ) && ! pc.getValue ( "PrintConstant" ).isNull () )
						{
							currency = pc.getValue ( "PrintConstant" ).stringValue ();
						}
					}
				} 
			} catch ( DataNotFoundException e ) {
				application.log ( e );				
			} catch ( AccessException e ) {
				application.log ( e );				
			}       
		}   
				
		return currency;
	}
	
	/**
	 * return external amount of an invoice line in the report currency
	 * @param line
	 * @param exchangeRate
	 * @return
	 */
	private double getExternalPrice ( Document line, double exchangeRate )
	{
	    // AmountExternal2 is returned unconverted when set. Example: AmountExternal 200 at rate
	    // 1.1 gives 220, but a set AmountExternal2 of 215 gives 215.
	    if ( ( line.hasValue ( "AmountExternal2" ) && ! line.getValue ( "AmountExternal2" ).isNull () ) )
	    {	
	        return line.doubleValue ( "AmountExternal2" );
	    }
	    else
	    {
	        // value * rate 
	        return line.doubleValue ( "AmountExternal" ) * exchangeRate;
	    }
	}

	@Override
    public void registerChart () 
    {
    	// Registers this class with ChartRegistry under AssessmentChart and chartDocumentType.
    	ChartRegistry.registerChart ( "AssessmentChart", chartDocumentType, this.getClass() );
    }
    
   	public byte getType ()
   	{
   		return 2;
   	}
   	
    /**
     * template for designer
     */
    @Override
    public DocumentTemplate [] createReportSamples () 
    {
		// The five samples follow the slot order used by fillReportDocuments and evaluate.
		DocumentTemplate [] samples = new DocumentTemplate [ 5 ];
    	samples [ 0 ] = application.getTemplate ( chartDocumentType );
    	samples [ 1 ] = application.getTemplate ( chartDocumentDetailType );
    	samples [ 2 ] = application.getTemplate ( chartDocumentCostType );
    	
    	samples [ 3 ] = application.getTemplate ( chartDocumentDetailTypeRep );
    	samples [ 4 ] = application.getTemplate ( chartDocumentCostTypeRep );
		return samples;
    }
      
    /**
     * report can be designed in gui
     */
	@Override
	public boolean isDesigneableReport ()
	{
		return true;
	}
	
    /**
     * create templates for report creation
     */
	@Override
    public void createSessionTemplates ( Application application )
    {
    	// Registers the five row types as session templates under Default, each built through
    	// createChartTemplate. Tracked-time columns are visible only when the InvoiceHeader
    	// template has TimeBilledForCustomer. Price and TotalPrice detail columns exist only when
    	// it has the ShowPriceInReport property, and fillReportDocuments computes prices only for
    	// rows whose type has both fields.
    	boolean addTrackedTime = false;
    	boolean addPrices = false;
    	
    	DocumentTemplate invDocumentTemplate = application.getTemplate ( "InvoiceHeader" );
    	if ( invDocumentTemplate.hasValue ( "TimeBilledForCustomer" ) )
    		addTrackedTime = true;
    	if ( invDocumentTemplate.getProperty( "ShowPriceInReport" ) != null )
    		addPrices = true;
    	
		// The Projectile component obtained here supplies the secondary currency's name.
		Projectile projectile = application.getComponentOfType ( Projectile.class );
    	DocumentHelper dh = new DocumentHelper ();
    	
    	// none key fields
    	dh.put ( "DocumentType=" + chartDocumentType );
    	dh.put ( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
    	dh.put ( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
    	// tracked time is only visible if the invoice template has the TimeBilledForCustomer field
    	if ( addTrackedTime )
    		dh.put ( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
    	else
    		dh.put ( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0" );
    	dh.put ( "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1" );
    	dh.put ( "FieldName=UnitPrice Type=FLOAT SubType=MONEY" );
    	dh.put ( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
    	dh.put ( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
    	dh.put ( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );
    	dh.put ( "FieldName=CostTotal Type=FLOAT SubType=DURATION" );
    	Document template = dh.getDocument ( application );
		Templates.addSessionTemplate ( application, "Default", createChartTemplate ( template ) );

		// detail fields
		DocumentHelper dh2 = new DocumentHelper ();
		dh2.put ( "DocumentType=" + chartDocumentDetailType );
		dh2.put ( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
		dh2.put ( "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1" );
		if ( addTrackedTime )
			dh2.put ( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
		else
			dh2.put ( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0" );
		
		if ( addPrices )
		{
			dh2.put ( "FieldName=Price IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
			dh2.put ( "FieldName=TotalPrice IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
		}
		dh2.put ( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
		dh2.put ( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
		dh2.put ( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
		dh2.put ( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
		dh2.put ( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
		Document template2 = dh2.getDocument ( application );
		Templates.addSessionTemplate ( application, "Default", createChartTemplate ( template2 ));

		// costs/dates
		String toCurrency = projectile.getSecondaryCurrency ().getPrintConstant ();	
		
		DocumentHelper dh3 = new DocumentHelper ();
		dh3.put ( "DocumentType=" + chartDocumentCostType );
		dh3.put ( "FieldName=Cost IsKey=0 Type=STRING Descriptive=0" );
		dh3.put ( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
		dh3.put ( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
		dh3.put ( "FieldName=NumberItem IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh3.put ( "FieldName=EUR IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		// The column named after the secondary currency is added only when secondCurrency is set
		// and the name differs from EUR, which is already a field.
		if ( secondCurrency && ! J.equal ( toCurrency, "EUR" ) )
		{
			dh3.put ( "FieldName=" + toCurrency + " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
		}
		// CostSort, Date and Description2 are the optional fields that fillReportDocuments checks
		// with hasValue before writing.
		dh3.put ( "FieldName=CostSort Type=STRING" );
		dh3.put ( "FieldName=Date Type=DATE" );
		dh3.put ( "FieldName=Description2 Type=STRING" );

		Document template3 = dh3.getDocument ( application );
		Templates.addSessionTemplate ( application, "Default", createChartTemplate ( template3 ));
		
		
		// The Rep detail type has the same fields as the billed detail type, including the
		// optional price and tracked-time columns.
		DocumentHelper dh4 = new DocumentHelper ();
    	
    	// none key fields
    	dh4.put ( "DocumentType=" + chartDocumentDetailTypeRep );
    	dh4.put ( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
    	dh4.put ( "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1" );
    	if ( addTrackedTime )
        	dh4.put ( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
    	else
        	dh4.put ( "FieldName=TrackedTimeHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible=0" );
    	if ( addPrices )
		{
			dh4.put ( "FieldName=Price IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
			dh4.put ( "FieldName=TotalPrice IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 " );
		}
    	dh4.put ( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
    	dh4.put ( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
    	dh4.put ( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
    	dh4.put ( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
    	dh4.put ( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
    	Document template4 = dh4.getDocument ( application );
		Templates.addSessionTemplate ( application, "Default", createChartTemplate ( template4 ));
		
    	// The Rep cost type mirrors the cost type, including the optional second-currency column.
    	DocumentHelper dh5 = new DocumentHelper ();
		dh5.put ( "DocumentType=" + chartDocumentCostTypeRep );
		dh5.put ( "FieldName=Cost IsKey=0 Type=STRING Descriptive=0" );
		dh5.put ( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
		dh5.put ( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
		dh5.put ( "FieldName=NumberItem IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
		dh5.put ( "FieldName=EUR IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		if ( secondCurrency && ! J.equal ( toCurrency, "EUR" ) )
		{
			dh5.put ( "FieldName=" + toCurrency + " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
		}
		dh5.put ( "FieldName=CostSort Type=STRING" );
		dh5.put ( "FieldName=Date Type=DATE" );
		dh5.put ( "FieldName=Description2 Type=STRING" );

		Document template5 = dh5.getDocument ( application );
		Templates.addSessionTemplate ( application, "Default", createChartTemplate ( template5 ));
    }
    
    /**
     * create new templates for report creation
     */
	@Override
    public void createGlobalTemplates ()
    {
    }
}
