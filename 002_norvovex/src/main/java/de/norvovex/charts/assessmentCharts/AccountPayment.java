/*
 * Builds an account payment assessment report from payment and foreign payment documents. evaluate
 * takes the source data from a chart filter, or queries every document of each type when the
 * filter yields none. It stores the Start/End range in fields that checkPayment reads, so the
 * range must be set before the payment loops run. Each payment that passes checkPayment becomes
 * one report line (evaluatePayment) or one line per invoice line (evaluateForeignPayment). The
 * lines go into two collections that feed two report definitions, which are joined into a compound
 * report and written to the chart download directory. createSessionTemplates, run by the
 * application constructor, registers the two line document types so application.create can build
 * lines.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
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
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.AccountPaymentChartFilter;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

/**
 * Holds the date range and exchange object of the current evaluate call as fields, so evaluate and
 * checkPayment share them and each call overwrites them.
 */
public
class AccountPayment
	extends AbstractReportBasedChart
{

	protected MoneyExchange moneyExchange;

	/**
	 * Lower date bound from the Start parameter; when null, checkPayment applies no lower bound.
	 */
	protected DateTime start;

	/**
	 * Upper date bound from the End parameter, moved to the last millisecond of its day; when
	 * null, checkPayment applies no upper bound.
	 */
	protected DateTime end;

	private static final String chartDocumentType = "Report_AccountPayment";

	/**
	 * Leaves the application unset and creates no session templates.
	 */
	public
	AccountPayment()
	{
	}

	public
	AccountPayment( Application application )
	{
		super( application, "AccountPayment" );
		// Templates must exist before evaluate, because the line builders create documents of
		// these types by name.
		createSessionTemplates( application );
	}

	public boolean
	evaluate( Document parameters, ChartResult result )
	{
		// The filter reads its settings from the chart configuration file and returns source
		// collections keyed by document type, here "Payment" and "ForeignPayment".
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new AccountPaymentChartFilter( application ), Fullname
						.fullname( "./config/charts/AccountPaymentChart.xml" ) );
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );
		
		start = parameters.dateTimeValue( "Start" );
		end = parameters.dateTimeValue( "End" );
		// An End on some day becomes 23:59:59.999 of that day, so a payment dated at any time on
		// that day still passes end.compare(date) >= 0 in checkPayment.
		if ( end != null ) {
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}
		
		this.moneyExchange = projectile.getMoneyExchange();

		// Without filtered data, every Payment document is queried, so only checkPayment narrows
		// the set.
		CollectionDocument payments = data.get( "Payment" );
		if(payments == null) {
			Query query = new Query();
			query.setDocumentType( "Payment" );
			payments = application.performQuery( query );
		}
		CollectionDocument foreignPayments = data.get( "ForeignPayment" );
		if(foreignPayments == null) {
			Query query = new Query();
			query.setDocumentType( "ForeignPayment" );
			foreignPayments = application.performQuery( query );
		}
		// Index 0 collects domestic payment lines and index 1 foreign payment lines; the same
		// indices are used for the report definitions below.
		CollectionDocument reportData[] = new CollectionDocument[2];
		reportData[0] = new CollectionDocumentImpl( application, false );
		reportData[1] = new CollectionDocumentImpl( application, false );

		// ShowAdvances defaults to false, which makes evaluatePayment drop down payment invoices.
		boolean showAdvances = false;
		if ( parameters.hasValue( "ShowAdvances" ) )
			showAdvances = parameters.booleanValue( "ShowAdvances" );

		for ( int i=0; i<payments.getDocumentCount(); i++ ) {
			Document payment = payments.getDocument( i ); 
			if ( checkPayment( payment ) ) {
				// A null line means the invoice was an advance that is not shown.
				Document lineDoc = evaluatePayment( payment, showAdvances );
				if ( lineDoc != null )
					reportData[0].addDocument( lineDoc );
			}
		}
		for ( int j=0; j<foreignPayments.getDocumentCount(); j++ ) {
			Document payment = foreignPayments.getDocument( j );
			if ( checkPayment( payment ) ) {
				// Adds all lines built for one foreign payment; the collection is empty when the
				// invoice cannot be loaded or is not a ForeignInvoice.
				reportData[1].add( evaluateForeignPayment( payment ), true );
			}
		}
		
		ReportDefinition[] reportDefinition = new ReportDefinition[2];
		reportDefinition[0] = getReportDefinition( "Report_AccountPaymentPayment", parameters );
		reportDefinition[1] = getReportDefinition( "Report_AccountPaymentForeignPayment", parameters );
		// The template of the first line is applied to the whole report; if that line has none,
		// one is built from it. An empty collection leaves the definition's template unchanged.
		if ( reportData[0].getDocumentCount() > 0 ) {
			Document line = reportData[0].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null)
				template = createChartTemplate( line );
			reportDefinition[0].setTemplate( template );
		}
		if ( reportData[1].getDocumentCount() > 0 ) {
			Document line = reportData[1].getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null)
				template = createChartTemplate( line );
			reportDefinition[1].setTemplate( template );
		}

		// Display selects the output format; CHART is mapped back to DEFAULT, and an unknown name
		// raises ClassNotFoundException, which is logged and also falls back to DEFAULT.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if ( !parameters.getValue( "Display" )
				.isNull() ) {
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				if ( format == OutputFormat.CHART )
					format = OutputFormat.DEFAULT;
			}
		}
		catch ( ClassNotFoundException ex ) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}
		// The first downloadable chart directory receives the generated files.
		String fileNames[] = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[0];
		// Links in the report are based on the servlet URL when running as a servlet, otherwise on
		// the ApplicationURL system property converted to a string.
		String urlBase = null;
		if ( application instanceof ServletApplication )
			urlBase = ((ServletApplication) application).getServletURL();
		else
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );

		try {
			String title = null;
			// The title is set only when ShowTitle is present and true; otherwise the compound
			// report gets a null title.
			if ( parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ) )
				title = application.getCaption( "Document", getName() );
			CompoundReport compoundReport = new CompoundReport( title );
			compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );
			
			// Both reports are always added, even when their line collections are empty.
			FormatingReport report = (FormatingReport) Report.createReport( reportDefinition[0], reportData[0], format, urlBase, parameters );
			compoundReport.add( report, false );
			report = (FormatingReport) Report.createReport( reportDefinition[1], reportData[1], format, urlBase, parameters );
			compoundReport.add( report, false );
			try {
				// The footer is rebuilt: the default parameter info comes first, then any existing
				// footer is flushed after it. A failure here is only logged, and the report is
				// still generated without the change.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application,
						parameterInfo );

				Block reportFooter = compoundReport.getReportFooter();
				if( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				compoundReport.setReportFooter( parameterInfo );
			}
			catch ( BaseException ex ) {
				application.log( ex );
			}

			result.addFiles( compoundReport.generate( outputDirectory ) );
		}
		catch ( ParseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		return true;
	}

	protected Document
	evaluatePayment( Document document, boolean showAdvances )
	{
		/*
		 * Wenn es sich um eine Teilrechnung handelt und Vorauszahlungen nicht
		 * berücksichtigt werden, dann wird kein Report-Dokument erzeugt.
		 */
		Document line = application.create( "Report_AccountPaymentPayment" );
		// These defaults remain in the line when the invoice cannot be loaded: empty names, a new
		// DateTime and zero amounts.
		String customerName = "";
		String projectName = "";
		
		DateTime invoiceDate = new DateTime();
		double net = 0;
		double total = 0;

		Document invoice = null;
		try {
			DocumentLink invoiceLink = document.getValue( "Invoice" ).documentLinkValue();
			// Access control is switched off on the link, so the invoice is loaded regardless of
			// the caller's rights. Lookup errors go to handleException and leave invoice null.
			invoiceLink.setAccessControl( false );
			invoice = application.getDocument( invoiceLink );
		}
		catch ( DatastoreException ex ) {
			application.handleException( ex );
		}
		catch ( AccessException ex ) {
			application.handleException( ex );
		}

		// Only outgoing invoices get the advance check and the customer and project names;
		// invoices of other types still supply dates and amounts below.
		if ( invoice != null && invoice.getType().equals( "InvoiceHeader" ) ) {

			// Ausgangsrechnung
			String bp = invoice.stringValue( "BillingPeriod" );
			// A missing BillingPeriod is treated like a down payment and skipped when advances are
			// hidden.
			if ( !showAdvances && (bp==null || bp.equals( "DownPayment" )) )
				return null;
			
			Document project = null;
			try {
				DocumentLink projectLink = invoice.getValue( "Project" ).documentLinkValue();
				projectLink.setAccessControl( false );
				project = application.getDocument( projectLink ); 
			}
			catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			catch ( AccessException ex ) {
				application.handleException( ex );
			}
			if( project != null ) {
				try {
					customerName = application.getCaption( project.documentLinkValue( "Customer" ), false );
				}
				catch( Exception e ) {
					// Projekt hat keinen (gueltigen) Kunden, also bleibt customerName leer
				}
				projectName = project.getDisplayName( false );
			}
		}

		if ( invoice != null ) {
			invoiceDate = new DateTime( invoice.dateValue( "InvoiceDate" ) );
			net = invoice.doubleValue( "InvoiceAmount" );
			total = invoice.doubleValue( "InvoiceTotal" );
			// For a partial payment, InvoiceAmount 1000 and InvoiceTotal 1190 with PercentPayment
			// 30 give net 300 and total 357.
			if ( document.hasValue( "PercentPayment" ) ) {
				double percent = document.doubleValue( "PercentPayment" );
				net = net * (percent / 100.0);
				total = total * (percent / 100.0);
			}
		}

		if ( invoice != null ) {
			if ( invoice.getValue( "Invoice" ) != null && !invoice.getValue( "Invoice" ).isNull() ) {
				line.setValue( "Invoice", invoice.getValue( "Invoice" ) );
			}
			if ( invoice.getValue( "Description" ) != null && !invoice.getValue( "Description" ).isNull() ) {
				line.setValue( "Description", invoice.getValue( "Description" ) );
			}
		}
		double receipt = document.doubleValue( "Receipt" );
		// Both sides are rounded to cents before subtracting, and the difference is rounded again.
		// For example, 100.10 − 100.00 can come out as 0.0999… in binary floating point and
		// becomes 0.10.
		double delta = Value.round( total, 2 ) - Value.round( receipt, 2 );
		delta = Value.round( delta, 2 ); // Rundungsunschärfe eliminieren
		// A payment marked closed shows no outstanding difference, whatever the amounts.
		if ( document.hasValue( "PaymentClosed" ) ) {
			if ( document.booleanValue( "PaymentClosed" ) )
				delta = 0.0;
		}

		line.setValue( "Date", new Value( invoiceDate ) );
		line.setValue( "CustomerName", new Value( customerName ) );
		line.setValue( "Project", new Value( projectName ) );
		line.setValue( "Netto", new Value( net ) );
		line.setValue( "Brutto1", new Value( total ) );
		// Payment takes the Receipt value as stored, without rounding.
		line.setValue( "Payment", document.getValue( "Receipt" ) );
		line.setValue( "Delta", new Value( delta ) );
		if ( document.getValue( "Date" ) != null && !document.getValue( "Date" ).isNull() ) {
			line.setValue( "PaymentDate", document.getValue( "Date" ) );
		}

		return line;
	}

	/**
	 * Returns one line per invoice line that can be loaded; only the last index carries the
	 * receipt, payment date and delta for the whole foreign invoice.
	 */
	protected CollectionDocument
	evaluateForeignPayment( Document document )
	{
		CollectionDocument result = new CollectionDocumentImpl( application, false );
		Document line = application.create( "Report_AccountPaymentForeignPayment" );

		String customerName = "";
		String projectName = "";
		DateTime invoiceDate = new DateTime();
		double net = 0;
		double total = 0;

		Document invoice = null;
		try {
			DocumentLink invoiceLink = document.getValue( "Invoice" ).documentLinkValue();
			invoiceLink.setAccessControl( false );
			invoice = application.getDocument( invoiceLink );
		}
		catch ( DatastoreException ex ) {
			application.handleException( ex );
		}
		catch ( AccessException ex ) {
			application.handleException( ex );
		}

		if ( invoice != null && invoice.getType().equals( "ForeignInvoice" ) ) {
			// Fremdrechnung

			invoiceDate = new DateTime( invoice.dateValue( "InvoiceDate" ) );
			// Each entry of ForeignInvoiceLines is read as a link to a line document.
			ValueList lines = invoice.collectionValue( "ForeignInvoiceLines" );
			double totalSum = 0;
			for ( int i=0; i<lines.size(); i++ ) {
				Document lineDoc = null;
				Document project = null;
				try {
					Value lineKey = new Value( lines.get( i ).documentLinkValue() );
					DocumentLink link = lineKey.documentLinkValue();
					// As for the invoice, access control is off, so line and project load
					// regardless of user rights; errors leave lineDoc or project null.
					link.setAccessControl( false );
					lineDoc = application.getDocument( link );
					if(lineDoc != null) {
						DocumentLink projectLink = lineDoc.getValue( "Project" ).documentLinkValue();
						projectLink.setAccessControl( false );
						project = application.getDocument( projectLink ); 
					}
				}
				catch ( DatastoreException ex ) {
					application.handleException( ex );
				}
				catch ( AccessException ex ) {
					application.handleException( ex );
				}
				// customerName and projectName are declared outside the loop, so a line whose
				// project cannot be loaded keeps the names from an earlier line.
				if(lineDoc != null) {
					if(project != null) {
						if ( project.getValue( "Customer" ) != null && !project.getValue( "Customer" ).isNull() ) {
							customerName = application.getCaption( project.documentLinkValue( "Customer" ), false );
						}
						projectName = project.getDisplayName( false );
					}
					net = lineDoc.doubleValue( "AmountInternal" );
					total = lineDoc.doubleValue( "AmountExternal" );
					// totalSum adds up AmountExternal of all loaded lines; it is the basis of the
					// delta on the last line.
					totalSum += total;
		
					line.setValue( "Invoice", invoice.getValue( "Invoice" ) );
					line.setValue( "Description", invoice.getValue( "Description" ) );
					line.setValue( "Date", new Value( invoiceDate ) );
					line.setValue( "CustomerName", new Value( customerName ) );
					line.setValue( "Project", new Value( projectName ) );
					line.setValue( "Netto", new Value( net ) );
					line.setValue( "Brutto1", new Value( total ) );
					// For lines of 100, 200 and 50 and a receipt of 300, only the third line gets
					// ForeignPayment 300 and Delta 50; unlike evaluatePayment, this delta is not
					// rounded. If the last index fails to load, no line gets these values.
					if ( i >= lines.size()-1 ) {
						double delta = totalSum - document.doubleValue( "Receipt" );
						line.setValue( "ForeignPayment", document.getValue( "Receipt" ) );
						line.setValue( "Delta", new Value( delta ) );
						if (document.getValue( "Date" ) != null && !document.getValue( "Date" ).isNull())
							line.setValue( "PaymentDate", document.getValue( "Date" ));
					}
					result.addDocument( line );
					// A fresh document is needed for each line, so the next iteration does not
					// overwrite the line already added.
					line = application.create( "Report_AccountPaymentForeignPayment" );
				}
			}
		}
		return result;
	}

	/**
	 * A payment counts as open only when InvoiceTotals exceeds Receipt, the gap is above the
	 * smallest rounding amount, and its date lies within start and end. Every check can only clear
	 * the flag.
	 */
	private boolean checkPayment( Document payment )
	{
		boolean open = true;
		if ( payment.doubleValue( "InvoiceTotals" ) > payment.doubleValue( "Receipt" ) ) {
			Projectile projectile = application.getComponentOfType( Projectile.class );
			PrintingSettings settings = projectile.getPrintingSettings();
			// With a rounding amount of 0.05, totals of 100.00 and a receipt of 99.97 give a gap
			// of about 0.03, so the payment is treated as settled. A null or zero amount skips
			// this check.
			Double roundDiff = settings.getSmallestPossibleRoundingAmount();
			if ( roundDiff != null && roundDiff > 0.0 ) {
				double delta = payment.doubleValue( "InvoiceTotals" ) - payment.doubleValue( "Receipt" );
				if ( delta <= roundDiff )
					open = false;
			}
			// The payment's own date is preferred; without one, the linked invoice's InvoiceDate
			// is compared instead.
			if( ! payment.getValue( "Date" ).isNull() ) {
				DateTime date = payment.dateValue("Date");
				// Both bounds are inclusive: a date equal to start or to end keeps the payment
				// open.
				if (start!=null && date.compare(start) < 0)
					open = false; 
				if (end!=null && end.compare(date) < 0)
					open = false;
			} else {
				try {
					Document forInvoice = payment.followLink( "Invoice", false );
					if( forInvoice != null ) {
						DateTime date = forInvoice.dateValue("InvoiceDate");
						if (start!=null && date.compare(start) < 0)
							open = false; 
						if (end!=null && end.compare(date) < 0)
							open = false;
					}
				}
				catch ( DatastoreException ex ) {
					application.log( ex );
				}
				catch ( AccessException ex ) {
					// Ohne Zugriff auf die Rechnung bleibt die Zahlung offen
				}
			}
		}
		else
			open = false;
		return open;
	}

	@Override
	public void registerChart()
	{
		// Registers this class under the AssessmentChart group with the name
		// PerformAccountPayment.
		ChartRegistry.registerChart( "AssessmentChart", "PerformAccountPayment", getClass() );
	}

	public byte
	getType()
	{
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples()
	{
		// The samples follow the same order as the report data: domestic payments first, foreign
		// payments second.
		DocumentTemplate samples[] = new DocumentTemplate[2];
		samples[0] = application.getTemplate( "Report_AccountPaymentPayment" );
		samples[1] = application.getTemplate( "Report_AccountPaymentForeignPayment" );
		return samples;
	}

	@Override
	public boolean isDesigneableReport()
	{
		return true;
	}

	/**
	 * Each template is built only if the application lacks it, so repeated construction does not
	 * register it twice. The field names must match the setValue calls in the two line builders;
	 * the two types differ only in Payment versus ForeignPayment.
	 */
	@Override
	public void createSessionTemplates(Application application)
	{
		if(application.getTemplate( "Report_AccountPaymentPayment" )==null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put( "DocumentType=Report_AccountPaymentPayment" );
				dh.put( "FieldName=Invoice IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=PaymentDate IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=Netto IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Payment IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Delta IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				Document template = dh.getDocument( application );
				// The template is passed through createChartTemplate and added as a session
				// template under "Default". A DuplicateValueException is logged, and that type
				// then stays unregistered.
				Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
			}
			catch( DuplicateValueException ex ) {
				application.log( ex );
			}
		}
		if(application.getTemplate( "Report_AccountPaymentForeignPayment" )==null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put( "DocumentType=Report_AccountPaymentForeignPayment" );
				dh.put( "FieldName=Invoice IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=PaymentDate IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=Netto IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=ForeignPayment IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Delta IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				Document template = dh.getDocument( application );
				Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
			}
			catch( DuplicateValueException ex ) {
				application.log( ex );
			}
		}
	}

	/**
	 * No global templates are created; the report line types exist only as session templates.
	 */
	@Override
	public void createGlobalTemplates()
	{
		
	}
}
