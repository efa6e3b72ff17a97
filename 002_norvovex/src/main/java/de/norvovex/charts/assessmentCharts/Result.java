/*
 * Builds a multi-section profit report for a set of projects. It lists billed invoices with their
 * credit notes, third-party invoice lines, job labour costs, and receipt, drive, travel, item and
 * direct costs grouped by cost type, optionally adds periodic costs, and ends with a five-row
 * summary. evaluate drives the flow: each create method returns the rows for one section and also
 * adds to running totals kept in instance fields, and createResult combines those totals, so it
 * has to run last. The Application constructor loads currency and display settings, fills the
 * ordered cost-type lists and registers the session templates that the row documents are built
 * from. The non-empty sections are then merged into one compound report and written to the chart
 * output directory.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ResultChartFilter;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.PeriodicCost;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.PricingPeriod;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Create chart for the result of a project.
 */
public class Result extends AbstractReportBasedChart {

	/**
	 * Running income total. createInvoices resets it to zero, adds each billed invoice (gross or
	 * net, per useGrosAmounts) and subtracts each non-cancelled credit note.
	 */
	double invoiceSummation;
	/**
	 * Running total of billed third-party invoice lines. createForeignInvoices resets it, and
	 * createResult subtracts it from invoiceSummation.
	 */
	double foreignInvoiceSummation;
	/**
	 * Set only in createResult, as invoiceSummation minus foreignInvoiceSummation.
	 */
	double intReceiptsDefaultCurrency;
	/**
	 * createJobCost sets this to the summed job cost. createResult then adds the period and
	 * receipt cost totals, so it holds all internal costs only after createResult has run.
	 */
	double intCostsDefaultCurrency;
	/**
	 * Sum of the prorated periodic cost totals, built by createPeriodCosts and read by
	 * createResult.
	 */
	double intPeriodCostsDefaultCurrency = 0;
	/**
	 * Sum of receipt, drive, travel, item sheet and direct costs, built by createOtherCosts and
	 * read by createResult.
	 */
	double intReceiptCostsDefaultCurrency = 0;
	/**
	 * Internal receipts minus internal costs, computed in createResult and shown in its last row.
	 */
	double resultDefaultCurrency;

	/**
	 * Currency codes that become part of template field names and row values, so the labels used
	 * in createTemplates and in the create methods have to agree.
	 */
	String defaultCurrencyLabel;
	String alternativeCurrencyLabel;

	protected MoneyExchange moneyExchange;
	/**
	 * Ordered project cost types. createOtherCosts emits one row per entry that has data, in this
	 * order, so a cost type missing from this list never shows up in that section.
	 */
	protected List<DocumentLink> costTypes = new ArrayList<DocumentLink>();
	/**
	 * Ordered periodic cost types, used the same way by createPeriodCosts.
	 */
	protected List<DocumentLink> periodCostTypes = new ArrayList<DocumentLink>();

	/**
	 * Passed to getWorkingTime when job hours are computed; it comes from the consulting module
	 * configuration when that module is present.
	 */
	private boolean takeAssessableTime = false;
	/**
	 * Starts true and is switched off by evaluate as soon as any input document is a Project.
	 */
	protected boolean usePeriodCosts = true;
	/**
	 * Turns on the alternative-currency columns and conversions in every section.
	 */
	protected boolean secondCurrency;
	/**
	 * Turns on the second hourly price and amount columns (full cost) in the job cost section.
	 */
	protected boolean showInternalTotalPrice = false;

	/**
	 * Inclusive chart window taken from the Start and End parameters. A null bound leaves that
	 * side open in every query and cost calculation.
	 */
	protected DateTime beginChart = null;
	protected DateTime endChart = null;
	
	/**
	 * Collects job cost rows over the recursive project walk. It is a field so that createJob
	 * Cost_addProjectData can append to it from every level of the recursion.
	 */
	protected CollectionDocument jobCostResult = new CollectionDocument( application, false );
	
	/**
	 * Chooses whether totals add gross amounts (true) or net amounts (false). The displayed net
	 * columns are not affected.
	 */
	boolean useGrosAmounts = true;

	/**
	 * The type of the results chart-document.
	 */
	private static final String chartDocumentType = "Report_Result";

	/**
	 * Does not load currency labels, the money exchange or the cost-type lists; only the
	 * Application constructor does that.
	 */
	public Result() {

	}

	/**
	 * Loads the money exchange, currency labels and flags, then builds the cost-type lists and
	 * session templates, so all report templates exist before evaluate runs.
	 */
	public Result( Application application ) {

		super( application, "Result" );
		
		this.moneyExchange = projectile.getMoneyExchange();
		defaultCurrencyLabel = moneyExchange.getDefaultCurrency();
		alternativeCurrencyLabel = moneyExchange.getAlternativeCurrency();
		
		// Makes the two currency labels differ so the columns built from them get distinct field
		// names, for example "EUR" and "EUR_" when both currencies are "EUR".
		if( defaultCurrencyLabel.equals( alternativeCurrencyLabel ) )
			alternativeCurrencyLabel = alternativeCurrencyLabel+"_"; 

		// The second-currency flag is set only when the system property exists and is not null;
		// otherwise it keeps its default of false.
		if( application.hasSystemProperty("ShowSecondCurrency") && !application.getSystemProperty("ShowSecondCurrency").isNull() ){
			
			secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
		}

		// ShowInternalPrice2 has to be present and true in the customization to enable the
		// secondary price columns.
		Document config = projectile.getCustomization("Projectile");
		if (config != null && config.hasValue("ShowInternalPrice2")
				&& config.booleanValue("ShowInternalPrice2")) {
			showInternalTotalPrice = true;
		}

		// getModule can return null when the consulting module is absent, and the assessable-time
		// flag then stays false.
		ConsultingModule consultingModule = (ConsultingModule) application
				.getModule("Consulting");
		if (consultingModule != null) {
			takeAssessableTime = consultingModule.getConsultingConfig()
					.getUseAssessableTime();
		}
		
		useGrosAmounts = projectile.getSettings().getResultChartUseGrosAmount();
		
		// Fills the cost-type fields through the lists passed in and registers one session
		// template per report section.
		createTemplates( costTypes, periodCostTypes, application );
	}

	/**
	 * Builds the data for all six sections, picks a template and report definition for each,
	 * renders the non-empty ones into one compound report and adds the generated files to result.
	 * It returns true in every case; errors are reported through result.setValid and the error
	 * message.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		
		// The filter reads the configured assessment chart definition and returns the source
		// documents keyed by document type, for example under "Project".
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
				new ResultChartFilter( application ), Fullname.fullname("./config/charts/AssessmentChart.xml") );
		
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );
		
		// Null Start or End values leave the matching bound at its current value, so the window is
		// open on that side.
		if( !parameters.getValue("Start").isNull() )
			beginChart = parameters.dateValue("Start");
		if( !parameters.getValue("End").isNull() )
			endChart = parameters.dateValue("End");
		
		// Any Project among the input documents disables the periodic cost section. A document
		// that fails to load, through a datastore or access error, is reported and skipped.
		ValueList inputData = parameters.collectionValue("Inputdata");
		for( int i = 0; i < inputData.size(); i++ ){
			
			DocumentLink link = inputData.get(i).documentLinkValue();
			// Access control is switched off on the link before loading.
			link.setAccessControl( false );
			Document doc = null;
			try {
				
				doc = application.getDocument(link);
			} 
			catch (DatastoreException ex) {
				
				application.handleException(ex);
			}
			catch (AccessException ex) {
				
				application.handleException(ex);
			}
			// createPeriodCosts queries every PeriodCosts document without a project filter, so it
			// is skipped when specific projects are chosen and an empty collection takes its
			// place.
			if( doc != null && doc.getType().equals("Project") ){
				
				this.usePeriodCosts = false;	
			}
		}
		
		CollectionDocument projects = data.get("Project");

		// When the filter supplies no projects, the chart falls back to every Project document in
		// the datastore.
		if (projects == null) {
			
			Query q = new Query();
			q.setDocumentType("Project");
			projects = application.performQuery( q );
		}
		
		// Index i of reportData holds the data for the definition at the same index in
		// reportDefinition.
		CollectionDocument[] reportData = new CollectionDocument[ 7 ];
		reportData[ 0 ] = createInvoices( projects );
		reportData[ 1 ] = createForeignInvoices( projects );
		reportData[ 2 ] = createJobCost( projects );
		reportData[ 3 ] = createOtherCosts( projects );
		if( usePeriodCosts )
			reportData[ 4 ] = createPeriodCosts();
		else
			reportData[ 4 ] = new CollectionDocument( application, false );
		//createResult() must be called always after the above reports because of the calculation of data 
		reportData[ 5 ] = createResult();
		
		ReportDefinition[] reportDefinition = new ReportDefinition[ 6 ];
		// Definitions are looked up by the same document type names that the create methods use
		// for their rows and that createTemplates registers.
		reportDefinition[ 0 ] = getReportDefinition( "Report_ResultInvoices", chartParameters );
		reportDefinition[ 1 ] = getReportDefinition( "Report_ResultForeignInvoices", chartParameters );
		reportDefinition[ 2 ] = getReportDefinition( "Report_ResultJobCost", chartParameters );
		reportDefinition[ 3 ] = getReportDefinition( "Report_ResultOtherCosts", chartParameters );
		reportDefinition[ 4 ] = getReportDefinition( "Report_ResultPeriodCosts", chartParameters );
		reportDefinition[ 5 ] = getReportDefinition( "Report_ResultResult", chartParameters );
		
		// The summary rows are already subtotals and differences, so a column total under them is
		// turned off.
		reportDefinition[ 5 ].setShowTotals( ShowSums.NONE );
		
		// Each section takes the template of its first row. A row without a template gets one
		// built by createChartTemplate. Empty sections keep the definition's own template and are
		// not rendered.
		if (reportData[0].getDocumentCount() > 0) {
			
			Document line = reportData[ 0 ].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			
			if (template == null) {
				
				template = createChartTemplate( line );
			}
			reportDefinition[0].setTemplate( template );
		}

		if (reportData[1].getDocumentCount() > 0) {

			Document line = reportData[ 1 ].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			
			if (template == null) {
				
				template = createChartTemplate( line );
			}
			reportDefinition[1].setTemplate( template );
		}

		if (reportData[2].getDocumentCount() > 0) {
			
			Document line = reportData[ 2 ].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			
			if (template == null) {
				
				template = createChartTemplate( line );
			}
			reportDefinition[2].setTemplate( template );
		}

		if (reportData[3].getDocumentCount() > 0) {
			
			Document line = reportData[ 3 ].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			
			if (template == null) {
				
				template = createChartTemplate( line );
			}
			reportDefinition[3].setTemplate( template );
		}

		if (reportData[4].getDocumentCount() > 0) {
			
			Document line = reportData[ 4 ].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			
			if (template == null) {
				
				template = createChartTemplate( line );
			}
			reportDefinition[4].setTemplate( template );
		}

		if (reportData[5].getDocumentCount() > 0) {
			
			Document line = reportData[ 5 ].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			
			if (template == null) {
				
				template = createChartTemplate( line );
			}
			reportDefinition[5].setTemplate( template );
		}
		
		// An unknown Display name throws ClassNotFoundException and falls back to DEFAULT. CHART
		// is also replaced by DEFAULT, so this chart always renders as tabular report output.
		OutputFormat format = OutputFormat.DEFAULT;

		try{
		
			if( !parameters.getValue("Display").isNull() ){
				
				format = OutputFormat.forName( parameters.stringValue("Display") );
				
				if( format == OutputFormat.CHART )
					format = OutputFormat.DEFAULT;
			}
		}
		catch( ClassNotFoundException ex ){
			
			application.log(ex);
			format = OutputFormat.DEFAULT;
		}
		
		// Only the first returned directory is used as the output location for the generated
		// files.
		String[] fileNames = application.getDownloadableDirectories(
				"./charts", "$charts", true );

		String outputDirectory = fileNames[ 0 ];
		String urlBase = null;
		// Links in the report are based on the servlet URL when running as a servlet, otherwise on
		// the ApplicationURL system property turned into a string.
		if (application instanceof ServletApplication) {

			urlBase = ( (ServletApplication) application ).
					getServletURL();
		}
		else {

			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		try {

			String title = null;
			// A title is set only when ShowTitle is present and true; otherwise CompoundReport
			// gets null.
			if( parameters.hasValue("ShowTitle") &&  
					parameters.booleanValue("ShowTitle") ){
				
				title = application.getCaption( "Document", getName() );
			}
			
			CompoundReport compoundReport = new CompoundReport( title );
			
			// SinglePagePerReport has to be present and true to put each section on its own page.
			compoundReport.setSinglePagePerReport( parameters.hasValue("SinglePagePerReport") && 
					parameters.booleanValue("SinglePagePerReport"));
			
			// Sections are added in a fixed order (invoices, third-party invoices, job cost, other
			// costs, periodic costs, result), and empty ones are left out.
			if (reportData[0].getDocumentCount() > 0) {

				FormatingReport report = (FormatingReport) Report.createReport(
						reportDefinition[0], reportData[0], format, urlBase, parameters );

				compoundReport.add( report, false );
			}

			if (reportData[1].getDocumentCount() > 0) {

				FormatingReport report = (FormatingReport) Report.createReport(
						reportDefinition[1], reportData[1], format, urlBase, parameters );

				compoundReport.add( report, false );
			}

			if (reportData[2].getDocumentCount() > 0) {

				FormatingReport report = (FormatingReport) Report.createReport(
						reportDefinition[2], reportData[2], format, urlBase, parameters );

				compoundReport.add( report, false );
			}

			if (reportData[3].getDocumentCount() > 0) {

				FormatingReport report = (FormatingReport) Report.createReport(
						reportDefinition[3], reportData[3], format, urlBase, parameters );

				compoundReport.add( report, false );
			}

			if (reportData[4].getDocumentCount() > 0) {

				FormatingReport report = (FormatingReport) Report.createReport(
						reportDefinition[4], reportData[4], format, urlBase, parameters );

				compoundReport.add( report, false );
			}

			if (reportData[5].getDocumentCount() > 0) {

				FormatingReport report = (FormatingReport) Report.createReport(
						reportDefinition[5], reportData[5], format, urlBase, parameters );

				compoundReport.add( report, false );
			}

			try {

				// The footer starts with the default parameter info for this chart. Any footer the
				// compound report already has is evaluated and appended after it, and the combined
				// tokens become the new footer.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).
						format( application, parameterInfo );

				Block reportFooter = compoundReport.getReportFooter();

				if (reportFooter != null) {

					reportFooter.evaluate( null).flush( parameterInfo );
				}
				compoundReport.setReportFooter( parameterInfo );

			}
			catch (BaseException ex) {

				application.log(ex);
			}

			// generate writes all sections into the output directory and returns the files to
			// attach to the chart result.
			result.addFiles( compoundReport.generate( outputDirectory ) );

		}
		catch( ParseException ex ){
			
			application.log( ex );
			result.setValid(false);
			result.setErrorMessage( new LocalizedString( null, 	ex.getMessage() ));
		} 
		catch (ApplicationException ex) {

			application.log(ex);
			result.setValid( false);
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ));
		} 
		catch (IOException ex) {

			application.log(ex);
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ));
		}
		
		return true;
	}

	/**
	 * Makes one row per billed invoice header of each top project within the chart window,
	 * followed by one negative row per non-cancelled credit note on that invoice. It updates
	 * invoiceSummation as it goes.
	 */
	protected CollectionDocument createInvoices( CollectionDocument projects ) {
		
		CollectionDocument result = new CollectionDocument( application, false );
		Document line = application.create( "Report_ResultInvoices" );
		invoiceSummation = 0; // computation of the income for this project
		double invoiceSummationAlternativeCurrency = 0;

		// Invoices are looked up through the top projects of the given set, not through each
		// project in it.
		CollectionDocument topProjects = projectile.getTopProjects( projects );

		// Match invoices to topProjects
		for ( int p = 0; p < topProjects.getDocumentCount(); p++ ) {
			
			Project project = new Project( topProjects.getDocument( p ) );
			Vector<QueryExpression>qv = new Vector<QueryExpression>();
			// Only invoice headers whose InvoiceStatus equals BILLED are selected. The date bounds
			// added below are inclusive and are added only for bounds that are set.
			QueryExpression queryExpression = new QueryExpression("InvoiceStatus", (byte)0,
					new Value( InvoiceStatus.BILLED.toString() ));
			qv.add(queryExpression);
			if(beginChart != null){
			QueryExpression exp2 = Query.exp("InvoiceDate", ">=", new Value(
					beginChart));
			qv.add(exp2);
			}
			if(endChart != null){
			QueryExpression exp3 = Query.exp("InvoiceDate", "<=", new Value(
					endChart));
			qv.add(exp3);
			}
			CollectionDocument invoices =  project.getActualOfType(true, true, "InvoiceHeader", null, qv);

			for ( int i = 0; i < invoices.getDocumentCount(); i++) {

				// The row is added to the result first and filled afterwards. A new row document
				// is created at the end of each iteration, so the next invoice writes into a
				// separate document.
				result.addDocument( line );
				Document invoiceHeader = invoices.getDocument( i );
				DateTime date = invoiceHeader.dateTimeValue( "InvoiceDate" );

				line.setValue( "InvoiceHeader", invoiceHeader
						.createDocumentLink() );
				// A missing invoice date leaves the Date column empty, and the same null date is
				// passed to the currency conversion below.
				if ( date != null )
					line.setValue( "Date", new Value( date ) );

				line.setValue( "Project", new Value( application.getCaption(
						invoiceHeader.documentLinkValue( "Project" ), false ) ) );

				double invoiceAmount = invoiceHeader
						.doubleValue( "InvoiceAmount" );
				double invoiceTotal = invoiceHeader.doubleValue( "InvoiceTotal" );
				
				// The column name has to match the one createTemplates gives the Invoices
				// template. A caption of "Net Amount" with label "EUR" gives "Net Amount_EUR",
				// which becomes "Net_Amount_EUR" once spaces are replaced by underscores.
				String columnName = application.getCaption("Chart", "NetAmount") +"_"+ defaultCurrencyLabel;
				columnName = StringUtils.replace(columnName, " ", "_");
				line.setValue( columnName, new Value(invoiceAmount));
				
				double invoiceAmountAlternativeCurrency = 0;

				// The alternative amount is converted at the invoice date. If no rate exists, the
				// exception is reported and 0 is written and added.
				if ( secondCurrency ) {
					
					try {
						
						invoiceAmountAlternativeCurrency = moneyExchange.convert( invoiceAmount, 
								moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), date );
					}
					catch (NoExchangeRateException ex) {
						
						application.handleException( ex );
					}
						
					line.setValue( StringUtils.replace(application.getCaption("Chart", "NetAmount")+"_"+alternativeCurrencyLabel, " ", "_"), 
							new Value( invoiceAmountAlternativeCurrency ) );
				}

				
				// With gross amounts on, InvoiceTotal is added to the income. Otherwise
				// InvoiceAmount, the value shown in the net column, is added.
				if (useGrosAmounts) {
					this.invoiceSummation += invoiceTotal;
				}
				else {
					this.invoiceSummation += invoiceAmount;
				}
				invoiceSummationAlternativeCurrency += invoiceAmountAlternativeCurrency;
				line.setValue( "Note", new Value( invoiceHeader.stringValue( "Note" ) ) );

				// The customer, description and credit note rows are built only for invoices
				// linked to a project.
				if ( invoiceHeader.getValue("Project").documentLinkValue() != null ) {

					Document invoiceProject = null;
					
					try {
						
						DocumentLink projectLink = invoiceHeader.getValue("Project").documentLinkValue();
						invoiceProject = application.getDocument(projectLink);
					
					} 
					catch ( DatastoreException ex ) {
					
						application.handleException( ex );
					}
					catch ( AccessException ex) {
					
						application.handleException( ex );
					}

					// The customer name comes from the invoice's project, not from the invoice
					// header.
					DocumentLink customerLink = invoiceProject.getValue( "Customer" )
							.documentLinkValue();
					line.setValue( "Customer", new Value( application.getCaption( customerLink, false ) ) );
					
					// Description2 is "key : description". For example, invoice "R-17" described
					// as "Consulting" gives "R-17 : Consulting"; with both empty it is " : ".
					String invoiceKey = "";
					String invoiceDescription = "";
					if ( invoiceHeader.getValue("Invoice") != null && !invoiceHeader.getValue("Invoice").isNull()){
						
						invoiceKey = invoiceHeader.stringValue("Invoice");
					}
					if ( invoiceHeader.getValue("Description") != null && !invoiceHeader.getValue("Description").isNull()){
						
						invoiceDescription  = invoiceHeader.stringValue("Description");
					}
					line.setValue( "Description2", new Value(invoiceKey+" : "+invoiceDescription));

					if( invoiceHeader.hasValue("CreditNotes")){
						
						// The invoice's VAT percentage is used to turn each credit note's gross
						// Amount back into a net amount.
						double vatAmount = InvoiceHeader.getVatAmount( invoiceHeader );
						ValueList creditNotes = invoiceHeader.collectionValue("CreditNotes");
						
						for(int creditIndex = 0;creditIndex < creditNotes.size();creditIndex++){
							
							DocumentLink link = creditNotes.get(creditIndex).documentLinkValue();
							// Credit notes load with access control off. A note that fails to load
							// is reported and skipped.
							link.setAccessControl( false );
							Document creditNoteDoc = null;
							try{
								
								creditNoteDoc = application.getDocument( link );
							}
							catch( DataNotFoundException ex ){
								
								application.handleException(ex);
							} 
							catch (AccessException ex) {
								
								application.handleException(ex);
							}
							
							if( creditNoteDoc != null){
								
								// A credit note with no status counts as NOT_INCLUDED. Only
								// CANCELLED notes are left out of both the rows and the income
								// total.
								String status = CreditNoteStatus.NOT_INCLUDED.toString();
								if(!creditNoteDoc.getValue("CreditNoteStatus").isNull()){
									
									status = creditNoteDoc.stringValue("CreditNoteStatus");
								}
								if(!status.equals( CreditNoteStatus.CANCELLED.toString() )){

									Document lineCreditNote = application.create( "Report_ResultInvoices" );
									lineCreditNote.setValue( "Customer", new Value( application.getCaption( customerLink, false ) ) );
									
									lineCreditNote.setValue( "Description2", new Value(creditNoteDoc.getDisplayName()));
									
									// Without a Date value, the credit note row is dated at the
									// time the report is built.
									DateTime creditDate = new DateTime();
									if( !creditNoteDoc.getValue("Date").isNull() ){
										
										creditDate = creditNoteDoc.dateValue("Date");
									}
									lineCreditNote.setValue( "Date", new Value(creditDate) );
									
									lineCreditNote.setValue( "Project", new Value( application.getCaption( 
											invoiceHeader.documentLinkValue( "Project" ), false ) ) );
		
									double creditNetto = 0;
									if( !creditNoteDoc.getValue("Amount").isNull() ){
										
										creditNetto = creditNoteDoc.doubleValue( "Amount" );
										// Net is gross divided by (100 + VAT) / 100. For example,
										// Amount 119 with VAT 19 gives 119 / 1.19 = 100.
										creditNetto = creditNetto / ((100+vatAmount)/100);
										
										// The credit note lowers income by its gross Amount or by
										// the computed net amount, matching how invoices were
										// added.
										if (useGrosAmounts) {
											this.invoiceSummation -= creditNoteDoc.doubleValue( "Amount" );
										}
										else {
											this.invoiceSummation -=  creditNetto;
										}
										
									}
									// The net column shows the credit as a negative value, for
									// example -100. A credit note without Amount shows 0 and
									// leaves the income total unchanged.
									lineCreditNote.setValue(StringUtils.replace(application.getCaption("Chart", "NetAmount")+"_"+defaultCurrencyLabel, " ", "_"), 
											new Value (0-creditNetto));
									
									String noteCred = "";
									if( !creditNoteDoc.getValue("Note").isNull() ){
	
										noteCred = creditNoteDoc.stringValue("Note");
										lineCreditNote.setValue("Note", new Value(noteCred));
									}
									// The credit note row comes right after its invoice's row in
									// the result.
									result.addDocument( lineCreditNote );
								}
							}
						}
					}
				}
				line = application.create( "Report_ResultInvoices" );
			}
		}
		return result;
	}

	/**
	 * Makes one row per billed third-party invoice line of each top project in the chart window
	 * and adds up foreignInvoiceSummation. It returns an empty collection unless the
	 * EffortThirdParty setting is "ForeignInvoice".
	 */
	protected CollectionDocument createForeignInvoices( CollectionDocument projects ) {
		
		CollectionDocument result = new CollectionDocument( application, false );
		Document line = application.create( "Report_ResultForeignInvoices" );
		foreignInvoiceSummation = 0;
		double foreignInvoiceSummationEuro = 0;

		CollectionDocument topProjects = projectile.getTopProjects( projects );

		for (int p = 0; p < topProjects.getDocumentCount(); p++ ) {
			
			Document doc = null;
			
			try {
				
				doc = application.getDocument( topProjects.getDocumentLink( p ) );
			} 
			catch ( AccessException ex) {
				
				application.handleException(ex);
			} 
			catch ( DataNotFoundException ex ) {
				
				application.handleException(ex);
			}
			Project project = new Project( doc );

			// The empty collection is kept when third-party effort is not booked as foreign
			// invoices, so the loop below never runs.
			CollectionDocument invoiceLines = new CollectionDocument( application, false );
			
			if(projectile.getSettings().getEffortThirdParty().equals("ForeignInvoice")){
				
				// The chart window bounds are passed as they are, so null bounds leave the line
				// query open on that side.
				invoiceLines = project.getActualForeignInvoiceLines( true, true, beginChart, endChart );
			}
			
			for (int fil = 0; fil < invoiceLines.getDocumentCount(); fil++) {
				
				Document invoiceLine = invoiceLines.getDocument( fil );
				DocumentLink invoiceLink = invoiceLine.documentLinkValue( "Invoice" );
				// The parent invoice loads with access control off. On a load error it stays null
				// and the line is skipped.
				invoiceLink.setAccessControl(false);
				Document foreignInvoice = null;
				DocumentLink supplier = null;
				String invoiceStatus = "";
				try {
			
					foreignInvoice = application.getDocument( invoiceLink );
				}
				catch ( DataNotFoundException e ) {
				
					application.handleException( e );
				}
				catch (AccessException e) {
					
					application.handleException( e );
				}

				if ( foreignInvoice != null) {
					// The supplier column is filled only when the invoice has a Supplier link.
					if(!foreignInvoice.getValue("Supplier").isNull()){
						
						supplier = foreignInvoice
							.documentLinkValue( "Supplier" );
					}
					DateTime date = foreignInvoice.dateValue( "InvoiceDate" );
					String note = foreignInvoice.stringValue( "Note" );
					invoiceStatus = foreignInvoice.stringValue( "InvoiceStatus" );

					// Only lines whose parent invoice has status BILLED produce a row or change
					// the total.
					if(invoiceStatus.equals( InvoiceStatus.BILLED.toString() )){

						// AmountInternal is both the displayed net value and the amount added when
						// gross amounts are off. With gross amounts on, AmountExternal is added
						// instead.
						double netto = invoiceLine.doubleValue( "AmountInternal" );
						
						if (useGrosAmounts) {
							foreignInvoiceSummation += invoiceLine.doubleValue("AmountExternal");
						}
						else {
							foreignInvoiceSummation += netto;
						}
	
						line.setValue( "ForeignInvoice", invoiceLink );
						line.setValue( "ForeignInvoiceLine", invoiceLine.createDocumentLink() );
						if(supplier != null){
							
							line.setValue( "Supplier", new Value( application.getCaption( supplier, false ) ) );
						}
						
						line.setValue( "Date", new Value( date ) );
	
						// This column name must match the one createTemplates gives the
						// ForeignInvoices template.
						String columnName = application.getCaption("Chart", "NetAmount") +"_"+ defaultCurrencyLabel;
						columnName = StringUtils.replace(columnName, " ", "_");
						line.setValue( columnName, new Value( netto ));
	
						line.setValue( "Note", new Value( note ) );
						line.setValue( "Project", new Value( application.getCaption( invoiceLine.documentLinkValue( "Project" ), false ) ) );
						
						String invoiceKey = "";
						String invoiceDescription = "";
						if ( foreignInvoice.getValue("Invoice") != null && !foreignInvoice.getValue("Invoice").isNull()){
							
							invoiceKey = foreignInvoice.stringValue("Invoice");						
						}
						if ( foreignInvoice.getValue("Description") != null && !foreignInvoice.getValue("Description").isNull()){
							
							invoiceDescription  = foreignInvoice.stringValue("Description");						
						}
						
						line.setValue( "Description2", new Value(invoiceKey+" : "+invoiceDescription));
	
						double nettoEuro = 0;
						// The alternative amount is converted at the invoice date. A missing rate
						// is reported and leaves 0.
						if ( secondCurrency ) {
	
							try {
								
								nettoEuro = moneyExchange.convert( netto, 
									moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(),  date );
							}
							catch (NoExchangeRateException ex) {
								
								application.handleException( ex );
							}
							foreignInvoiceSummationEuro += nettoEuro;
							line.setValue( StringUtils.replace(application.getCaption("Chart", "NetAmount")+"_"+alternativeCurrencyLabel, " ", "_"), 
								new Value( nettoEuro ) );
						}
						result.addDocument( line );
						// A new row document is made only after a row has been added, so skipped
						// lines reuse the current empty row.
						line = application.create( "Report_ResultForeignInvoices" );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Walks each top project and, recursively, its subprojects. Every job with a positive cost
	 * adds a row to jobCostResult, and the summed cost is stored in intCostsDefaultCurrency.
	 */
	protected CollectionDocument createJobCost( CollectionDocument projects ) {

		double totalTime = 0;
		double totalValue = 0;
		
		CollectionDocument topProjects = projectile.getTopProjects( projects );
		
		for (int p = 0; p < topProjects.getDocumentCount(); p++) {
			
			Document project = null;
			
			try {
				
				project = application.getDocument( topProjects.getDocumentLink( p ) );
			}
			catch ( DataNotFoundException e ) {
				
				application.handleException(e);
			} catch (AccessException ex) {
				
				application.handleException(ex);
			}
			
			// Each entry holds time at index 0 and cost at index 1, covering the project and all
			// its subprojects.
			double[] data = createJobCost_addProjectData( project );
			
			totalTime += data[ 0 ];
			totalValue += data[ 1 ];
		}
		
		// Only the cost total is kept. The summed time is not stored anywhere.
		intCostsDefaultCurrency = totalValue;
		
		return jobCostResult;
	}
	
	/**
	 * Adds one job cost row per qualifying job of this project to jobCostResult, then recurses
	 * into its subprojects. It returns {hours, cost} summed over the whole subtree, using
	 * normalized values when the template has NormalizedCost.
	 */
	private double[] createJobCost_addProjectData( Document project ) {
		
		ComputationCache computationCache = ComputationCache.getInstance(project.getApplication());
		Document line = application.create("Report_ResultJobCost");
		double[] data = new double[ 2 ];

		Project projectUtil = new Project(project);

		CollectionDocument jobs = projectUtil.getJobs(false, true);

		for (int i = 0; i < jobs.getDocumentCount(); i++) {

			Document job = jobs.getDocument(i);

			Job jobUtil = new Job(job);

			try {

				// When compareProjectEmployeeSociety is true, the job is priced at salary;
				// otherwise it is priced at full cost. The same choice decides which pricing
				// periods supply the hourly prices.
				boolean takeSalary = jobUtil
						.compareProjectEmployeeSociety( computationCache );
				// Jobpricing herausfinden
				JobPricing pricing = jobUtil.getJobPricing(projectile
						.getComputationCache(), false);

				double jobCost = 0;
				if (takeSalary) {
					jobCost = pricing.getSalary(beginChart, endChart, null,
							computationCache);
				} else {
					jobCost = pricing.getFullCost(beginChart, endChart, null,
							computationCache);
				}

				// The secondary amount is always full cost, but it is computed only when the
				// secondary columns are turned on.
				double jobCostTotal = 0;
				if (showInternalTotalPrice) {
					jobCostTotal = pricing.getFullCost(beginChart, endChart,
							null, computationCache);
				}
				// A job with zero or negative cost in the window gets no row and adds nothing to
				// the totals.
				if (jobCost <= 0)
					continue;
				double jobTime = jobUtil.getWorkingTime(beginChart, true,
						endChart, true, null, takeAssessableTime);
				// Hourly prices of the pricing periods are joined with "; ", for example "85.00;
				// 90.00" for two periods. A period without a price adds an empty entry.
				StringList hourlyPrice = new StringList("; ");
				StringList hourlyPriceTotal = new StringList("; ");

				for (int e = 0; e < pricing.getSalaryPeriodsSize(); e++) {
					PricingPeriod element = null;
					if (takeSalary) {
						element = pricing.getSalaryPeriod(e);
					} else {
						element = pricing.getFullCostPeriod(e);
					}
					// When both chart bounds are set, only pricing periods that overlap the window
					// contribute a price. With an open bound, every period is listed.
					if (beginChart != null && endChart != null) {
						TimePeriod elementPeriod = new TimePeriod(element
								.getBeginDate(), element.getEndDate());
						TimePeriod chartPeriod = new TimePeriod(beginChart,
								endChart);
						if (elementPeriod.overlaps(chartPeriod)) {
							if (element.getHourlyPrice().isNull()) {
								hourlyPrice.add("");
							} else {
								hourlyPrice
										.add(StringUtils.printPrecision(element
												.getHourlyPrice()
												.doubleValue(), 2));
							}
						}
					} else {
						if (element.getHourlyPrice().isNull()) {
							hourlyPrice.add("");
						} else {
							hourlyPrice.add(StringUtils.printPrecision(element
									.getHourlyPrice().doubleValue(), 2));
						}
					}
				}
				if (showInternalTotalPrice) {
					// The secondary list always reads full-cost periods and applies the same
					// window rule as the primary list.
					for (int e = 0; e < pricing.getFullCostPeriodsSize(); e++) {
						PricingPeriod element = pricing.getFullCostPeriod(e);
						if (beginChart != null && endChart != null) {
							TimePeriod elementPeriod = new TimePeriod(element
									.getBeginDate(), element.getEndDate());
							TimePeriod chartPeriod = new TimePeriod(beginChart,
									endChart);
							if (elementPeriod.overlaps(chartPeriod)) {
								if (element.getHourlyPrice().isNull()) {
									hourlyPriceTotal.add("");
								} else {
									hourlyPriceTotal
											.add(StringUtils.printPrecision(
													element.getHourlyPrice()
															.doubleValue(), 2));
								}
							}
						} else {
							if (element.getHourlyPrice().isNull()) {
								hourlyPriceTotal.add("");
							} else {
								hourlyPriceTotal
										.add(StringUtils.printPrecision(element
												.getHourlyPrice()
												.doubleValue(), 2));
							}
						}
					}
				}

				line.setValue("Project", new Value(project.getDisplayName(false)));
				line.setValue("Job", new Value(job.getDisplayName(false)));
				// The employee column shows the caption of the job's Employee link.
				line
						.setValue("Employee", new Value(application
								.getCaption(job.documentLinkValue("Employee"),
										false)));

				line.setValue("Hours1", new Value(jobTime));

				line.setValue("internalPrice", new Value(hourlyPrice.toString()));
				line.setValue("Amount", new Value(jobCost));

				if (showInternalTotalPrice) {
					line.setValue("internalsecondaryPrice", new Value(
							hourlyPriceTotal.toString()));
					line.setValue("Amountsecondary", new Value(jobCostTotal));

				}
				
				if( line.hasValue("NormalizedCost") ){ //in this case the fields NormalizedTime and NormalizedCost have been added to the template
					
					// The normalized time and cost from JobUtils replace working time and job cost
					// in the returned totals. This only happens when the template has the
					// normalized fields, which createTemplates adds when ShowNormTime is present.
					double[] temp = JobUtils.getNormalizedCosts(job, beginChart, 
							endChart);
					
					double normalizedTime = temp[0];
					double normalizedCost = temp[1];
					
					line.setValue("NormalizedTime", normalizedTime);
					line.setValue("NormalizedCost", normalizedCost);
					
					data[ 0 ] += normalizedTime;
					data[ 1 ] += normalizedCost;
				}
				else{
					
					data[ 0 ] += jobTime;
					data[ 1 ] += jobCost;
				}
				
				// The row goes into the shared jobCostResult, and a fresh row document is created
				// for the next job.
				jobCostResult.addDocument( line );
				line = application.create("Report_ResultJobCost");
			} 
			catch (Exception ex) {

				application.log( ex );
				continue;
			}
		}
		
		// Subproject totals are added into this project's totals, so the top-level call covers the
		// whole tree.
		CollectionDocument subProjects = projectUtil.getSubprojects( false, true );
		
		for( int i = 0; i < subProjects.getDocumentCount(); i++ ){
			
			double[] subData = createJobCost_addProjectData( subProjects.getDocument(i) );
			data[ 0 ] += subData[ 0 ];
			data[ 1 ] += subData[ 1 ];
		}
		
		return data;
	}

	/**
	 * Gathers receipts, drives, travels, item sheets and direct costs of each top project within
	 * the chart window. It sums them per cost type into {net, gross} pairs and emits one row per
	 * cost type in costTypes order. It also adds each item to intReceiptCostsDefaultCurrency.
	 */
	protected CollectionDocument createOtherCosts( CollectionDocument projects ) {
		
		CollectionDocument result = new CollectionDocument( application, false );
		Document line = application.create( "Report_ResultOtherCosts" );
		double[] cost = null;
		
		// The project set is sorted by its Project field before the top projects are taken from
		// it.
		Sorting s = new Sorting();
		s.sort( "Project", true );
		projects.sort( s.getComparator( application ) );
		
		CollectionDocument topProjects = projectile.getTopProjects( projects );
		
		// Maps each cost type link to a {net, gross} pair. The first item of a type creates the
		// pair, and later items add to it.
		Hashtable<DocumentLink, double[] > costs = new Hashtable<DocumentLink, double[] >();
		
		for ( int p = 0; p < topProjects.getDocumentCount(); p++) {
			
			Document project = topProjects.getDocument(p);
			Project projectUtil = new Project( project );

			Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
			
			QueryExpression exp1 = Query.exp("Travel", "=", new Value(Value.TYPE_DOCUMENT_LINK)); //only travels that are cleared are counted

			queryExpressions.add( exp1 );
			
			if ( beginChart != null ) {

				QueryExpression exp2 = Query.exp( "Date", ">=", new Value( beginChart ) );
				queryExpressions.add( exp2 );
			}
			if ( endChart != null ) {

				QueryExpression exp3 = Query.exp( "Date", "<=", new Value( endChart ) );
				queryExpressions.add( exp3 );
			}

			CollectionDocument receiptes = projectUtil.getActualOfType(true, false, "Receipt",
					new Vector<DocumentLink>(), queryExpressions);

			for ( int i = 0; i < receiptes.getDocumentCount(); i++) {

				Document receipt = receiptes.getDocument(i);
				DocumentLink costType = receipt.documentLinkValue("Cost");

				if ( !costs.containsKey(costType) ) {
					
					cost = new double[ 2 ];
					cost[ 0 ] = receipt.doubleValue("Amount");
					cost[ 1 ] = receipt.doubleValue("AmountTotal");
					costs.put( costType, cost );
				}
				else {
					
					cost = costs.get( costType );
					cost[ 0 ] += receipt.doubleValue("Amount");
					cost[ 1 ] += receipt.doubleValue("AmountTotal");
					costs.put( costType, cost );
				}
				
				// Receipts add AmountTotal to the cost total when gross amounts are on and Amount
				// otherwise. The per-type pair always gets both.
				if (useGrosAmounts) {
					intReceiptCostsDefaultCurrency += receipt.doubleValue("AmountTotal");
				}
				else {
					intReceiptCostsDefaultCurrency += receipt.doubleValue("Amount");
				}
				 
			}
			
			// The expression list is reused. It keeps the Travel condition and swaps the Date
			// bounds for one interval expression on DriveBegin and DriveEnd; getIntervalQuery
			// returns null when no bound is set.
			queryExpressions.clear();
			queryExpressions.add( exp1 );
			
			QueryExpression dateExpression = QueryUtils.getIntervalQuery(
					beginChart, endChart, "DriveBegin", "DriveEnd");
			
			if ( dateExpression != null ) {

				queryExpressions.add( dateExpression );
			}
			
			CollectionDocument drives = projectUtil.getActualOfType( true, false, "Drive",
					new Vector<DocumentLink>(), queryExpressions );
			for ( int i = 0; i < drives.getDocumentCount(); i++) {

				Document drive = drives.getDocument(i);
				DocumentLink costType = drive.documentLinkValue("Cost");

				if ( !costs.containsKey(costType) ){
					
					cost = new double[2];
					// Drives have only one amount, so the same value goes into both the net and
					// gross slots and into the total, whatever the gross setting.
					cost[0] = drive.doubleValue("Amount");
					cost[1] = drive.doubleValue("Amount");
					costs.put(costType, cost);
				}
				else{
					
					cost = costs.get( costType );
					cost[0] += drive.doubleValue("Amount");
					cost[1] += drive.doubleValue("Amount");
					costs.put(costType, cost);
				}
				intReceiptCostsDefaultCurrency += drive.doubleValue("Amount");
			}

			// Travels are filtered by excluded clearance states instead of the Travel link
			// condition, plus an interval on TimeBegin and TimeEnd. Their Sum fills both slots.
			queryExpressions.clear();
			queryExpressions.add( TravelUtils.getExcludeClearanceStates() );

			dateExpression = QueryUtils.getIntervalQuery( beginChart, endChart, "TimeBegin", "TimeEnd");
			if (dateExpression != null) {

				queryExpressions.add( dateExpression );
			}

			CollectionDocument travels = projectUtil.getActualOfType( true, false, "Travel", 
					new Vector<DocumentLink>(), queryExpressions );
			
			for( int i = 0; i < travels.getDocumentCount(); i++ ){
				
				Document travel = travels.getDocument(i);
				DocumentLink costType = travel.documentLinkValue( "Cost" );
				
				if( !costs.containsKey( costType ) ){
					
					cost = new double[2];
					cost[ 0 ] = travel.doubleValue( "Sum" );
					cost[ 1 ] = travel.doubleValue( "Sum" );
					costs.put(costType, cost);
				}
				else{
					
					cost = costs.get( costType );
					cost[ 0 ] += travel.doubleValue( "Sum" );
					cost[ 1 ] += travel.doubleValue( "Sum" );
					costs.put( costType, cost );
				}
				intReceiptCostsDefaultCurrency += travel.doubleValue("Sum");
			}
			
			// Item sheets and the direct costs below share this list, which holds only the
			// inclusive Date bounds.
			queryExpressions.clear();
			
			if ( beginChart != null ) {

				QueryExpression exp2 = Query.exp( "Date", ">=", new Value( beginChart ) );
				queryExpressions.add( exp2 );
			}
			if ( endChart != null ) {

				QueryExpression exp3 = Query.exp( "Date", "<=", new Value( endChart ) );
				queryExpressions.add( exp3 );
			}

			CollectionDocument itemSheets = projectUtil.getActualOfType( true, false, "ItemSheet",
					new Vector<DocumentLink>(), queryExpressions);

			for (int i = 0; i < itemSheets.getDocumentCount(); i++) {

				Document itemSheet = itemSheets.getDocument(i);

				DocumentLink costType = itemSheet.documentLinkValue("Cost");

				double purchasePrice = 0;
				// Number2 and Number3 act as extra factors only when the field is visible and set;
				// otherwise they count as 1. For example, purchase price 10 × Number 3 × Number2 2
				// with Number3 hidden gives 60.
				double number = itemSheet.doubleValue("Number");
				double number2 = 1;
				double number3 = 1;
				if (itemSheet.isVisible(itemSheet.getIndex("Number2"), false,
						false)
						&& !itemSheet.getValue("Number2").isNull()) {
					number2 = itemSheet.doubleValue("Number2");
				}
				if (itemSheet.isVisible(itemSheet.getIndex("Number3"), false,
						false)
						&& !itemSheet.getValue("Number3").isNull()) {
					number3 = itemSheet.doubleValue("Number3");
				}

				// If the linked item is missing or cannot be read, the purchase price counts as 0
				// and the item sheet adds nothing. Datastore errors are logged, access errors are
				// not.
				try {

					Document item = itemSheet.followLink("Item", false);

					if (item != null)
						purchasePrice = item.doubleValue("PurchasePrice");
				} catch (DatastoreException ex) {

					application.log(ex);
					purchasePrice = 0;

				} catch (AccessException ex) {

					purchasePrice = 0;
				}

				purchasePrice = purchasePrice * number * number2 * number3;

				if (!costs.containsKey(costType)) {

					cost = new double[2];
					cost[0] = purchasePrice;
					cost[1] = purchasePrice;
					costs.put(costType, cost);
				} else {

					cost = costs.get(costType);
					cost[0] += purchasePrice;
					cost[1] += purchasePrice;
					costs.put(costType, cost);
				}
				intReceiptCostsDefaultCurrency += purchasePrice;
			}

			// Direct costs are filtered by the same Date bounds. They store Amount and AmountTotal
			// as net and gross but always add Amount to the total.
			CollectionDocument directCosts = projectUtil.getActualOfType( true, false, "DirectCost",
					new Vector<DocumentLink>(), queryExpressions);

			for (int i = 0; i < directCosts.getDocumentCount(); i++) {

				Document directCost = directCosts.getDocument(i);
				DocumentLink costType = directCost.documentLinkValue("Cost");

				if (!costs.containsKey(costType)) {

					cost = new double[2];
					cost[0] = directCost.doubleValue("Amount");
					cost[1] = directCost.doubleValue("AmountTotal");
					costs.put(costType, cost);
				} else {

					cost = costs.get(costType);
					cost[0] += directCost.doubleValue("Amount");
					cost[1] += directCost.doubleValue("AmountTotal");
					costs.put(costType, cost);
				}
				intReceiptCostsDefaultCurrency += directCost
						.doubleValue("Amount");
			}
		}
		
		// Rows follow the order of costTypes. Cost types that have data but are not in that list
		// produce no row.
		for (int costType = 0; costType < costTypes.size(); costType++) {
			
			DocumentLink costTypeLink = costTypes.get(costType);
			
			cost = costs.get(costTypeLink);
			if (cost != null) {
				line.setValue("CostType",
						new Value(
								application.getCaption(costTypeLink, false)));
				line.setValue("Netto1", new Value(cost[0]));
				line.setValue("Brutto1", new Value(cost[1]));
				
				// Both values are converted at the current date, not at the dates of the items. A
				// missing rate is reported and leaves Netto2 and Brutto2 empty for that row.
				if (secondCurrency) {
					
					try {
						
						double converted = moneyExchange.convert( cost[ 0 ], 
								moneyExchange.getDefaultCurrency(),
								moneyExchange.getAlternativeCurrency(),
								new DateTime() );
						
						line.setValue( "Netto2", new Value( converted ) );
						
						converted = moneyExchange.convert( cost[ 1 ], 
								moneyExchange.getDefaultCurrency(),
								moneyExchange.getAlternativeCurrency(),
								new DateTime() );
						
						line.setValue( "Brutto2", new Value( converted ) );
					}
					catch (NoExchangeRateException ex) {
						
						application.handleException( ex );
					}
				}
			
				result.addDocument( line );
				line = application.create( "Report_ResultOtherCosts" );
			}
		}
		return result;
	}

	/**
	 * Loads every PeriodCosts document without a project or date filter. For each cost type it
	 * sums the raw Amount and the net total scaled by comparePeriods, emits rows in
	 * periodCostTypes order and adds the scaled totals to intPeriodCostsDefaultCurrency.
	 */
	protected CollectionDocument createPeriodCosts() {

		CollectionDocument result = new CollectionDocument( application, false );
		Document line = application.create( "Report_ResultPeriodCosts" );
		Hashtable<DocumentLink, double[]> costs =
			new Hashtable<DocumentLink, double[]>();
		double cost[] = null;
		
		// get periodic costs
		Query q = new Query();
		q.setDocumentType("PeriodCosts");
		// SQL_LoadAll is set on the query so that all matching documents are fetched.
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		CollectionDocument periodCosts = application.performQuery(q);

		for (int counter = 0; counter < periodCosts.getDocumentCount(); counter++) {

			Document periodCost = periodCosts.getDocument(counter);

			DateTime beginDate = null;
			if (!periodCost.getValue("DateBegin").isNull()) {
				beginDate = periodCost.dateValue("DateBegin");
			}
			DateTime endDate = null;
			if (!periodCost.getValue("DateEnd").isNull()) {
				endDate = periodCost.dateValue("DateEnd");
			}

			DocumentLink costType = periodCost.documentLinkValue("Cost");

			PeriodicCost costUtil = new PeriodicCost(periodCost);

			double totalNetto = costUtil.calculateNettoTotals();

			// The quota is the chart window length divided by the cost's own period length, or 1
			// when either range is open. A 30-day window on a 120-day cost gives 0.25, so a net
			// total of 1200 counts as 300.
			double periodQuota = 1;
			periodQuota = comparePeriods(beginChart, endChart, beginDate,
					endDate);

			if (!costs.containsKey(costType)) {

				cost = new double[2];
				// Netto1 sums the unscaled Amount, while Total1 sums the scaled net totals, so the
				// two columns can differ even within one row.
				cost[0] = periodCost.doubleValue("Amount");
				cost[1] = totalNetto * periodQuota;
				costs.put(costType, cost);
			} else {

				cost = costs.get(costType);
				cost[0] += periodCost.doubleValue("Amount");
				cost[1] += totalNetto * periodQuota;
				costs.put(costType, cost);
			}
			intPeriodCostsDefaultCurrency += totalNetto * periodQuota;
		}
		for (int costType = 0; costType < periodCostTypes.size(); costType++) {
			
			DocumentLink costTypeLink = periodCostTypes
					.get( costType);
			cost = costs.get(costTypeLink);
				
			if (cost != null) {
				line.setValue("CostType",
						new Value(
								application.getCaption(costTypeLink, false)));
				line.setValue("Netto1", new Value(cost[0]));
				line.setValue("Total1", new Value(cost[1]));
				
				// Conversion uses the current date. A missing rate is reported and leaves Netto2
				// and Total2 empty.
				if (secondCurrency) {
					
					try {
						
						double converted = moneyExchange.convert( cost[ 0 ], 
								moneyExchange.getDefaultCurrency(),
								moneyExchange.getAlternativeCurrency(),
								new DateTime());
						
						line.setValue("Netto2", new Value( converted ));
						
						converted = moneyExchange.convert( cost[ 1 ], 
								moneyExchange.getDefaultCurrency(),
								moneyExchange.getAlternativeCurrency(),
								new DateTime());
						
						line.setValue( "Total2", new Value( converted ) );
					}
					catch (NoExchangeRateException ex) {
						
						application.handleException( ex );
					}
				}
				
				result.addDocument(line);
				line = application.create("Report_ResultPeriodCosts");
			}
		}
		return result;
	}

	/**
	 * Combines the totals left by the other create methods into five rows: external receipts,
	 * minus external costs, equals internal receipts, minus internal costs, equals result. For
	 * example, invoices 10000 and foreign 2000 give 8000; job 5000 + period 300 + other 700 gives
	 * 6000; the result is 2000.
	 */
	protected CollectionDocument createResult() {

		CollectionDocument result = new CollectionDocument( application, false );
		Document[] line = new Document[ 5 ];
		line[ 0 ] = application.create( "Report_ResultResult" );
		line[ 1 ] = application.create( "Report_ResultResult" );
		line[ 2 ] = application.create( "Report_ResultResult" );
		line[ 3 ] = application.create( "Report_ResultResult" );
		line[ 4 ] = application.create( "Report_ResultResult" );

		intReceiptsDefaultCurrency = this.invoiceSummation - this.foreignInvoiceSummation;

		// The period and receipt totals are added onto the job cost already stored in this field,
		// so the field ends up holding all internal costs.
		intCostsDefaultCurrency += this.intPeriodCostsDefaultCurrency + this.intReceiptCostsDefaultCurrency;

		resultDefaultCurrency = intReceiptsDefaultCurrency - intCostsDefaultCurrency;

		// The "_" field holds each row's caption. The "- " and "= " prefixes make the rows read as
		// a running calculation.
		line[0].setValue("_", new Value(application.getCaption("Chart",
				"external Receipts")));
		line[1].setValue("_", new Value("- "+application.getCaption("Chart",
				"ExternalCosts")));
		line[2].setValue("_", new Value("= "+application.getCaption("Chart",
				"internal Receipts")));
		line[3].setValue("_", new Value("- "+application.getCaption("Chart",
				"InternalCosts")));
		line[4].setValue("_", new Value("= "+application.getCaption("Chart", "Result")));

		double invoiceSummationAlternativeCurrency = 0;
		double foreignInvoiceSummationEuro = 0;
		double intCostsAlternateCurrency = 0;
		
		// Each total is converted separately at the current date, and the alternative-currency
		// receipts and result are then worked out from those converted parts. Any missing rate is
		// reported and that part stays 0.
		if (secondCurrency) {
			
			try {
				
				invoiceSummationAlternativeCurrency = moneyExchange.convert( invoiceSummation, 
						moneyExchange.getDefaultCurrency(),
						moneyExchange.getAlternativeCurrency(), new DateTime() );
			} 
			catch (NoExchangeRateException ex) {
				
				application.handleException( ex );
			}
			
			try {
				
				foreignInvoiceSummationEuro = moneyExchange.convert( foreignInvoiceSummation, 
						moneyExchange.getDefaultCurrency(),
						moneyExchange.getAlternativeCurrency(), new DateTime() );
			} 
			catch (NoExchangeRateException ex) {
				
				application.handleException( ex );
			}
			
			try {
				
				intCostsAlternateCurrency = moneyExchange.convert( intCostsDefaultCurrency, 
						moneyExchange.getDefaultCurrency(),
						moneyExchange.getAlternativeCurrency(), new DateTime() );
			} 
			catch (NoExchangeRateException ex) {
				
				application.handleException( ex );
			}
			double intReceiptsAlternativeCurrency = invoiceSummationAlternativeCurrency
					- foreignInvoiceSummationEuro;
			double resultAlternativeCurrency = intReceiptsAlternativeCurrency
					- intCostsAlternateCurrency;

			line[0].setValue("in_"+alternativeCurrencyLabel, new Value(
					invoiceSummationAlternativeCurrency));
			line[1].setValue("in_"+alternativeCurrencyLabel, new Value(
					foreignInvoiceSummationEuro));
			line[2]
					.setValue("in_"+alternativeCurrencyLabel, new Value(
							intReceiptsAlternativeCurrency));
			line[3].setValue("in_"+alternativeCurrencyLabel, new Value(
					intCostsAlternateCurrency));
			line[4].setValue("in_"+alternativeCurrencyLabel, new Value(
					resultAlternativeCurrency));
		}

		// The default-currency column shows the raw totals and their differences as computed
		// above.
		line[0].setValue("in_"+defaultCurrencyLabel, new Value(this.invoiceSummation));
		line[1]
				.setValue("in_"+defaultCurrencyLabel, new Value(
						this.foreignInvoiceSummation));
		line[2].setValue("in_"+defaultCurrencyLabel,
				new Value(this.intReceiptsDefaultCurrency));
		line[3].setValue("in_"+defaultCurrencyLabel, new Value(this.intCostsDefaultCurrency));
		line[4].setValue("in_"+defaultCurrencyLabel, new Value(this.resultDefaultCurrency));

		result.addDocument( line[0] );
		result.addDocument( line[1] );
		result.addDocument( line[2] );
		result.addDocument( line[3] );
		result.addDocument( line[4] );

		return result;
	}

	/**
	 * Fills costTypes once and returns at once if it already has entries. It collects the project
	 * cost root and all its descendants, then sorts them by their Cost field to set the row order
	 * of the other costs section.
	 */
	protected void getCostTypes(List<DocumentLink> costTypes,
			List<DocumentLink> periodCostTypes, Application application) {

		if (!costTypes.isEmpty())
			return;

		CostManager costManager = CostManager.getInstance();
		DocumentLink projectCost = costManager.getProjectCost(application);

		CollectionDocument types = new CollectionDocument(application, "",
				false);
		// If the root link cannot be added, the exception is ignored and the types collection
		// stays empty, so no descendants are found.
		try {
			types.addDocumentLink(projectCost);
		} catch (Exception ex) {
		}

		addSubCostTypes(types, true, costTypes, periodCostTypes, application);
		CollectionDocument temp = new CollectionDocument(application, "", false);

		Sorting s = new Sorting();
		s.sort("Cost", true);

		// The root itself is included with its descendants, so costs booked on the root type also
		// get a row.
		temp.addDocumentLink(projectCost);
		for (int i = 0; i < costTypes.size(); i++) {
			try {
				temp.addDocumentLink(costTypes.get(i));
			} catch (Exception ex) {
			}
		}
		temp.sort(s.getComparator(application));

		costTypes.clear();
		for (int i = 0; i < temp.getDocumentCount(); i++) {

			costTypes.add(temp.getDocumentLink(i));
		}
	}

	/**
	 * Builds periodCostTypes the same way from the various-cost root, but only when the list is
	 * empty and that root exists. A null root leaves the list empty, so the periodic cost section
	 * has no rows.
	 */
	protected void getPeriodCostTypes(List<DocumentLink> costTypes,
			List<DocumentLink> periodCostTypes, Application application) {

		if (!periodCostTypes.isEmpty())
			return;

		CostManager costManager = CostManager.getInstance();
		DocumentLink periodCost = costManager.getVariousCost(application);

		CollectionDocument types = new CollectionDocument(application, "",
				false);
		
		if (periodCost != null) {
			try {
				types.addDocumentLink(periodCost);
			} catch (Exception ex) {
			}

			addSubCostTypes(types, false, costTypes, periodCostTypes,
					application);
			CollectionDocument temp = new CollectionDocument(application, "",
					false);
			Sorting s = new Sorting();
			s.sort("Cost", true);

			temp.addDocumentLink(periodCost);
			for (int i = 0; i < periodCostTypes.size(); i++) {
				try {
					temp.addDocumentLink(periodCostTypes.get(i));
				} catch (Exception ex) {
				}
			}
			temp.sort(s.getComparator(application));

			periodCostTypes.clear();
			for (int i = 0; i < temp.getDocumentCount(); i++) {

				periodCostTypes.add(temp.getDocumentLink(i));
			}
		}
	}

	/**
	 * Depth-first walk of the cost tree. For each type it queries all Cost documents whose
	 * ParentCost is that type, appends them to the list chosen by projectCost, and recurses into
	 * them. The result holds every descendant, unsorted.
	 */
	protected void addSubCostTypes( CollectionDocument types, boolean projectCost,
			List<DocumentLink> costTypes, List<DocumentLink> periodCostTypes,
			Application application) {

		for (int i = 0; i < types.getDocumentCount(); i++) {

			Query subQuery = new Query();
			subQuery.setDocumentType("Cost");
			subQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
			subQuery.addQueryExpression(new QueryExpression("ParentCost",
					(byte) 0, new Value(types.getDocumentLink(i))));
			CollectionDocument subCosts = application.performQuery(subQuery);

			for (int cost = 0; cost < subCosts.getDocumentCount(); cost++) {
				
				if (projectCost)
					costTypes.add(subCosts.getDocumentLink(cost));
				else
					periodCostTypes.add(subCosts.getDocumentLink(cost));
			}
			addSubCostTypes(subCosts, projectCost, costTypes, periodCostTypes,
					application);
		}
	}

	/**
	 * Returns the length of the first range divided by the length of the second, in milliseconds,
	 * or 1 when any bound is null. For example, 10 days against 40 days gives 0.25. It compares
	 * durations only and does not measure overlap.
	 */
	protected double comparePeriods(DateTime start1, DateTime end1,
			DateTime start2, DateTime end2) {

		double result = 1;
		if (start1 != null && end1 != null) {
			if (start2 != null && end2 != null) {

				long msecs1 = end1.getTime().getTime()
						- start1.getTime().getTime();
				long msecs2 = end2.getTime().getTime()
						- start2.getTime().getTime();
				result = (double)msecs1 / (double)msecs2;
				return result;
			}
			else
				return 1;
		} 
		else
			return 1;
	}

	@Override
	public void registerChart() {
		
		// Registers this class under the AssessmentChart chart with the name PerformResult.
		ChartRegistry.registerChart( "AssessmentChart", "PerformResult", getClass() );
	}

	public byte getType() {
		
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {

		// The template order matches the section order used in evaluate.
		DocumentTemplate[] samples = new DocumentTemplate[ 6 ];
		samples[0] = application.getTemplate( "Report_ResultInvoices" );
		samples[1] = application.getTemplate( "Report_ResultForeignInvoices" );
		samples[2] = application.getTemplate( "Report_ResultJobCost" );
		samples[3] = application.getTemplate( "Report_ResultOtherCosts" );
		samples[4] = application.getTemplate( "Report_ResultPeriodCosts" );
		samples[5] = application.getTemplate( "Report_ResultResult" );

		return samples;
	}
	
	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Builds and registers one session template per report section, named "Report_Result" plus a
	 * suffix. The field names and optional columns depend on the currency labels, the
	 * second-currency and internal-price settings, and ShowNormTime. The create methods write into
	 * these fields, so names must match on both sides.
	 */
	private void createTemplates(List<DocumentLink> costTypes, List<DocumentLink> periodCostTypes, Application application ) {

		getCostTypes(costTypes, periodCostTypes, application);
		getPeriodCostTypes(costTypes, periodCostTypes, application);

		Projectile projectile = application.getComponentOfType( Projectile.class );

		String chartDocSubType="";
		String columnName="";

		// These locals shadow the fields, so the settings are read again here. This lets the
		// method work when called through createSessionTemplates as well as from the constructor.
		boolean showInternalTotalPrice=false;
		boolean secondCurrency=false;
		if( application.hasSystemProperty("ShowSecondCurrency") && !application.getSystemProperty("ShowSecondCurrency").isNull()){
			
			secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue(); 
		}

		Document config = projectile.getCustomization("Projectile");
		if( config != null && config.hasValue("ShowInternalPrice2") && config.booleanValue("ShowInternalPrice2")){
			
			showInternalTotalPrice = true;
			
		}

		chartDocSubType = "Invoices";

		try{

			DocumentHelper dh = new DocumentHelper();
			// The type becomes, for example, "Report_ResultInvoices", which is the name
			// createInvoices passes to application.create.
			dh.put("DocumentType="+chartDocumentType+chartDocSubType);
			dh.put("FieldName=InvoiceHeader IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=InvoiceHeader Descriptive=0");
			dh.put("FieldName=Customer IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Description2 IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			// Built the same way as the net column in createInvoices, so invoice rows fill this
			// field.
			columnName = application.getCaption("Chart", "NetAmount")+"_"+defaultCurrencyLabel;
			columnName = StringUtils.replace(columnName, " ", "_");
			dh.put("FieldName="+columnName+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if(secondCurrency){
				
				columnName = application.getCaption("Chart", "NetAmount")+"_"+alternativeCurrencyLabel;
				columnName = StringUtils.replace(columnName, " ", "_");
				dh.put("FieldName="+columnName+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");

			// The field list is turned into a document, wrapped by createChartTemplate and added
			// as a session template under "Default".
			Document template = dh.getDocument( application );
			// Add to the list of forms
			Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );

		}
		catch(DuplicateValueException ex){

			application.log(ex);
		}

		chartDocSubType = "ForeignInvoices";

		try{

			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType+chartDocSubType);
			dh.put("FieldName=ForeignInvoice IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=ForeignInvoice Descriptive=0");
			dh.put("FieldName=ForeignInvoiceLine IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=ForeignInvoiceLine Descriptive=0");
			dh.put("FieldName=Supplier IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Description2 IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			columnName = application.getCaption("Chart", "NetAmount")+"_"+defaultCurrencyLabel;
			columnName = StringUtils.replace(columnName, " ", "_");
			dh.put("FieldName="+columnName+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if(secondCurrency){
				
				columnName = application.getCaption("Chart", "NetAmount")+"_"+alternativeCurrencyLabel;
				columnName = StringUtils.replace(columnName, " ", "_");
				dh.put("FieldName="+columnName+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");

			Document template = dh.getDocument( application );
			// Add to the list of forms
			Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );

		}
		catch(DuplicateValueException ex){

			application.log(ex);
		}

		boolean showNormTime = false;

		// When the AssessmentChart template has ShowNormTime, the job cost template gets
		// NormalizedTime and NormalizedCost, which makes createJob Cost_addProjectData switch to
		// normalized totals.
		DocumentTemplate assTemplate = application.getTemplate( "AssessmentChart" );
		if( assTemplate.hasValue("ShowNormTime")){
		
			showNormTime = true;
		}
		
		chartDocSubType = "JobCost";

		try{

			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType+chartDocSubType);
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Job IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Hours1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=internalPrice IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (showInternalTotalPrice) {
				dh.put("FieldName=internalsecondaryPrice IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			dh.put("FieldName=Amount IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (showInternalTotalPrice) {
				dh.put("FieldName=Amountsecondary IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			if( showNormTime ){
				dh.put("FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=NormalizedCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			}
			Document template = dh.getDocument( application );
			// Add to the list of forms
			Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );

		}
		catch(DuplicateValueException ex){

			application.log(ex);
		}

		chartDocSubType = "OtherCosts";

		try{

			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType+chartDocSubType);
			dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");

			// A string field named after the currency label itself. This is why equal labels get
			// an underscore suffix in the constructor, so the alternative column has a different
			// name.
			dh.put("FieldName="+defaultCurrencyLabel+" IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Netto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if(secondCurrency){

				dh.put("FieldName="+alternativeCurrencyLabel+" IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Netto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			Document template = dh.getDocument( application );
			// Add to the list of forms
			Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );

		}
		catch(DuplicateValueException ex){

			application.log(ex);
		}

		chartDocSubType = "PeriodCosts";

		try{

			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType+chartDocSubType);
			dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName="+defaultCurrencyLabel+" IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Netto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=Total1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if(secondCurrency){

				dh.put("FieldName="+alternativeCurrencyLabel+" IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Netto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Total2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}

			Document template = dh.getDocument( application );
			// Add to the list of forms
			Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );

		}
		catch(DuplicateValueException ex){

			application.log(ex);
		}

		chartDocSubType = "Result";

		try{

			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType+chartDocSubType);
			// The "_" field holds the caption of each summary row written by createResult.
			dh.put("FieldName=_ IsKey=0 Type=STRING Descriptive=0");

			// Amount columns are named "in_" plus the currency label, for example "in_EUR",
			// matching the field names createResult uses.
			dh.put("FieldName=in_"+defaultCurrencyLabel+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

			if(secondCurrency){

				dh.put("FieldName=in_"+alternativeCurrencyLabel+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}

			Document template = dh.getDocument( application );
			// Add to the list of forms
			Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );

		}
		catch(DuplicateValueException ex){

			application.log(ex);
		}
	}

	/**
	 * Uses fresh lists, so building session templates here leaves this instance's cost-type lists
	 * unchanged.
	 */
	@Override
	public void createSessionTemplates( Application application ) {

		List<DocumentLink> costTypes = new ArrayList<DocumentLink>();
		List<DocumentLink> periodCostTypes = new ArrayList<DocumentLink>();
		
		createTemplates( costTypes, periodCostTypes, application );
	}

	@Override
	public void createGlobalTemplates() {
		
	}
}
