/*
 * Builds a payment report with two worksheets, "payment" for Payment documents and
 * "foreignPayment" for ForeignPayment documents, each ending in a Total row. evaluate gets source
 * data through a ChartInputDataFilter built from AccountPaymentChartFilter and an XML config, and
 * runs its own queries when a document type is missing from that data. It passes each payment to
 * evaluatePayment or evaluateForeignPayment; these write one or more rows and return four amounts,
 * which evaluate sums. format and createHTML then output both worksheets, and registerChart adds
 * the class to the ChartRegistry.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.util.DoubleFormat;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Map;

/**
 * Zahlungsanzeiger
 * 
 * Liste aller vorhandenen Zahlungen
 */

public class AccountPaymentChart extends AbstractProjectileChart{
	
	/**
	 * Set from projectile at each evaluate.
	 */
	protected MoneyExchange moneyExchange;
	/**
	 * Hold the Start and End parameters of the last evaluate; evaluate moves end to the end of its
	 * day.
	 */
	protected DateTime start;
	protected DateTime end;
	
	
	/**
	 * Builds no columns; evaluate registers the columns again before it writes any rows.
	 */
	public AccountPaymentChart(){}
	
	/**
	 * Names the chart "AccountPaymentChart" for the superclass and registers the columns of both
	 * worksheets.
	 */
	public AccountPaymentChart(Application application){
		super(application, "AccountPaymentChart");
		addColumns();
	}
	
	/**
	 * Defines ten columns per worksheet at positions 0 to 9, and x restarts at 0 so that each
	 * table starts at its own first column. The two layouts differ only in the ninth column,
	 * Payment versus ForeignPayment, and the last four columns use DoubleFormat for amounts.
	 */
	private void addColumns(){
		int x= 0;
		addColumn("payment", x++, "Invoice", new TemplateBasedValueFormat());
		addColumn("payment", x++, "Description", new TemplateBasedValueFormat());
		addColumn("payment", x++, "Date", new TemplateBasedValueFormat());
		addColumn("payment", x++, "CustomerName", new TemplateBasedValueFormat());
		addColumn("payment", x++, "Project", new TemplateBasedValueFormat());
		addColumn("payment", x++, "PaymentDate", new TemplateBasedValueFormat());
		addColumn("payment", x++, "Netto", new DoubleFormat());
		addColumn("payment", x++, "Brutto1", new DoubleFormat());
		addColumn("payment", x++, "Payment", new DoubleFormat());
		addColumn("payment", x++, "Delta", new DoubleFormat());
		
		x= 0;
		addColumn("foreignPayment", x++, "Invoice", new TemplateBasedValueFormat());
		addColumn("foreignPayment", x++, "Description", new TemplateBasedValueFormat());
		addColumn("foreignPayment", x++, "Date", new TemplateBasedValueFormat());
		addColumn("foreignPayment", x++, "CustomerName", new TemplateBasedValueFormat());
		addColumn("foreignPayment", x++, "Project", new TemplateBasedValueFormat());
		addColumn("foreignPayment", x++, "PaymentDate", new TemplateBasedValueFormat());
		addColumn("foreignPayment", x++, "Netto", new DoubleFormat());
		addColumn("foreignPayment", x++, "Brutto1", new DoubleFormat());
		addColumn("foreignPayment", x++, "ForeignPayment", new DoubleFormat());
		addColumn("foreignPayment", x++, "Delta", new DoubleFormat());		
		
	}
	
	/**
	 * Fügt der Chart die Spalteninformation hinzu.
	 */
	public void format( DocumentWriter output ){	
		
		// Output is a bold title, a spacer, one worksheet per payment kind under its localized
		// caption, and then the default parameter info.
		Text title= new Text( getTitle() );
		title.setBold( true );
		output.add( title );
		output.add( new DocumentWriter.Space() );	
		
		ChartUtils.addWorksheet( this, output, application.getCaption("Document","Payments"),"payment");
		ChartUtils.addWorksheet( this, output, application.getCaption("Document","ForeignPayments"),"foreignPayment");
		ChartUtils.addDefaultParameterInfo( this, output );
	}

	/**
     * Erstellt die eigenliche Liste mit aktuellen Daten.
     * 
     * @param parameters 
     * 
     * @return true, wenn alle Parameter soweit eingegeben wurden, dass der Chart
     * 			angezeigt werden kann.
     * 
     */
    public boolean evaluate( Document parameters, ChartResult result ){
    		
		
		// Filter erzeugen
    		ChartInputDataFilter filter= new ChartInputDataFilter( application,
    			new AccountPaymentChartFilter( application ), 
				Fullname.fullname("./config/charts/AccountPaymentChart.xml") );	

		// von
		start= parameters.dateTimeValue("Start");
		// bis
		end= parameters.dateTimeValue("End");
		// An End date is pushed to 23:59:59 of its day; without End the field stays null.
		if( end != null ){
			end.set(Calendar.HOUR_OF_DAY,23);
			end.set(Calendar.MINUTE,59);
			end.set(Calendar.SECOND,59);
			end.set(Calendar.MILLISECOND,99);
		}
		// Währuhcsumrechner erzeugen
		moneyExchange= projectile.getMoneyExchange();		
		
		// Filtered documents keyed by document type; the "Payment" and "ForeignPayment" entries
		// are read below, and a missing key leads to a query.
		Map<String,CollectionDocument> data= filter.getSourceData( parameters );

		// Running totals for the payment worksheet in the order netto, gross, receipt, delta, the
		// same order as the arrays the evaluate methods return; sum2 holds the same totals for
		// foreign payments.
		double []sum= new double[4];
		for( int i= 0; i < 4; ++i )
			sum[i]= 0;
		
		double []sum2= new double[4];
		for( int i= 0; i < 4; ++i )
			sum2[i]= 0;
		
		// Each worksheet is selected before generateColumnHeaders, so both get their headers
		// before any row; rows are then appended at getMaxY()+1.
		spreadSheet.setWorksheetProperty("BORDER", "1");
		addColumns();
		spreadSheet.selectWorksheet( "payment" );
		generateColumnHeaders();
		spreadSheet.selectWorksheet( "foreignPayment" );
		generateColumnHeaders();

		// Einträge erzeugen
		// als Alternative evtl. vorhandenen Datensatz wählen
		CollectionDocument payments= data.get( "Payment" );
		// Datensatz ist noch leer, muß also selbst selektiert werden
		if( payments == null ){
			// Without filtered data, every Payment document matching Sum > Receipt is queried, so
			// the filter settings do not narrow this list.
			Query query= new Query();
			query.setDocumentType("Payment");
			query.add( Query.exp("Sum", ">", "Receipt") );	
			payments= application.performQuery(query);
		}
		
		CollectionDocument payments2= data.get( "ForeignPayment" );
		// Datensatz ist noch leer, muß also selbst selektiert werden
		if( payments2 == null ){
			// The same fallback for ForeignPayment uses the condition InvoiceTotals > Receipt.
			Query query= new Query();
			query.setDocumentType("ForeignPayment");
			query.add( Query.exp("InvoiceTotals", ">", "Receipt") );	
			payments2= application.performQuery(query);
		}
		
		spreadSheet.selectWorksheet( "payment" );
		// Summen: Netto, Brutto, Zahlung, Delta
			
		boolean showAdvances= false;
		// Down-payment invoices are hidden unless ShowAdvances is present and true; an absent
		// parameter counts as false.
		if( parameters.hasValue("ShowAdvances") )
			showAdvances= parameters.booleanValue("ShowAdvances");
		
		// Each payment returns [netto, gross, receipt, delta], which is added into sum; a skipped
		// down payment returns zeros and adds nothing. Example: rows with netto 100 and 250 give
		// sum[0]= 350.
		for( int i= 0; i < payments.getDocumentCount(); ++i ){			
			
			Document payment= payments.getDocument( i );
						
			double []vals= evaluatePayment( payment, spreadSheet, showAdvances );
			
			for( int s= 0; s < 4; ++s )
				sum[s]+= vals[s];			
			
		}
		

		// Summen füllen
		int nY= spreadSheet.getMaxY()+1;
		// The Total row goes one below the last written row; only the caption and the four amount
		// columns are filled.
		setFieldValue( "Invoice", nY, application.getCaption("Chart","Total") );
		setFieldValue( "Netto", nY, sum[0] );
		setFieldValue( "Brutto1", nY, sum[1] );
		setFieldValue( "Payment", nY, sum[2] );
		setFieldValue( "Delta", nY, sum[3] );
		
		spreadSheet.selectWorksheet( "foreignPayment" );
		
		
		// A foreign payment may write several rows, one per invoice line, but it still returns a
		// single set of four sums.
		for( int i= 0; i < payments2.getDocumentCount(); ++i ){			
			
			Document payment= payments2.getDocument( i );
						
			double []vals= evaluateForeignPayment( payment, spreadSheet );
			
			for( int s= 0; s < 4; ++s )
				sum2[s]+= vals[s];		
			
		}

		// Summen füllen
		nY= spreadSheet.getMaxY()+1;
		setFieldValue( "Invoice", nY, application.getCaption("Chart","Total") );
		setFieldValue( "Netto", nY, sum2[0] );
		setFieldValue( "Brutto1", nY, sum2[1] );
		setFieldValue( "ForeignPayment", nY, sum2[2] );
		setFieldValue( "Delta", nY, sum2[3] );
		
		return true;
	}
	
	/**
	 * Wertet eine einzelne Buchung aus und setzt sie in das attachete
	 * SpreadSheet ein.
	 * 
	 * @param document
	 * @param SpreadSheet
	 * @param showAdvances true, if advances should be shown
	 * @return
	 */
	protected double []evaluatePayment( Document document, SpreadSheet sheet, boolean showAdvances ){		
		
		
		// The row for this payment is the next free row of the selected worksheet, so the caller
		// must have selected the payment worksheet.
		int nY= sheet.getMaxY()+1;
		// Returned as [netto, gross, receipt, delta]; it stays all zeros when the payment is
		// skipped.
		double []helper= new double[4];
		
		String customerName= "";
		String projectName= "";
		DateTime invoiceDate= new DateTime();
		double netto= 0;
		double brutto= 0;
		Document invoice= null;
		
		// The invoice is fetched with access control turned off. A datastore or access error is
		// passed to the application and leaves invoice null; the row is then still written, with
		// empty invoice fields and zero amounts.
		try{
			DocumentLink invoiceLink=document.getValue("Invoice").documentLinkValue();
			invoiceLink.setAccessControl(false);
			invoice= application.getDocument(invoiceLink);
		}catch(DatastoreException ex){
			application.handleException(ex);
		}catch(AccessException ex){
			application.handleException(ex);
		}
		if( invoice != null ){		
			// A payment is skipped only when its invoice is loaded, its BillingPeriod is
			// DownPayment and showAdvances is false; in that case no row is written.
			if( showAdvances || !invoice.stringValue("BillingPeriod").equals("DownPayment") ) {
				// Project and customer names are looked up only for invoices of type
				// InvoiceHeader; other types keep empty names.
				if( invoice.getType().equals("InvoiceHeader") ){
					
					Document project=null;		
					try{
						DocumentLink projectLink= invoice.getValue("Project").documentLinkValue();
						projectLink.setAccessControl(false);				
						project= application.getDocument( projectLink );
					}catch(DatastoreException ex){
						application.handleException(ex);
					}catch(AccessException ex){
						application.handleException(ex);
					}
			
					if( project != null ){			
						// Projektnamen
						try{		
							// A failure while resolving the customer caption is ignored, which
							// leaves the customer name empty.
							customerName= application.getCaption(project.documentLinkValue("Customer"), false);
						}catch( Exception ex){
							
						}
						// The Project column shows the project's Project field and its
						// Description, separated by a space.
						projectName= project.stringValue("Project")
							+" "+ project.stringValue("Description");
					}
				}
			}else{
				//don't show advances for documents with type DownPayment
				return helper;
			}
		}
		if( invoice != null ){
			// Without an invoice, the Date column shows a newly constructed DateTime.
			invoiceDate= new DateTime(invoice.dateValue("InvoiceDate"));
			netto= invoice.doubleValue("InvoiceAmount");
			brutto= invoice.doubleValue("InvoiceTotal");
		}
		
		// AusgangsRechnungsNummer, Rechnungsdatum, und soweit möglich auch Projektname und Kunde vorbesetzen 	
		
		if( invoice != null ){
			// Invoice number and description are written only when they are present and not null;
			// otherwise the cells stay empty.
			if( invoice.getValue( "Invoice" ) != null && !invoice.getValue( "Invoice" ).isNull() )
				setFieldValue( "Invoice", nY, invoice.stringValue( "Invoice" ) );
			if( invoice.getValue( "Description" ) != null && !invoice.getValue( "Description" ).isNull() )
				setFieldValue( "Description", nY, invoice.stringValue( "Description" ) );		
		}
		setFieldValue( "Date", nY, invoiceDate.getDateString() );
		setFieldValue( "CustomerName", nY, customerName );
		setFieldValue( "Project", nY, projectName );
		
		setFieldValue( "Netto", nY, netto );
		helper[0]= netto;
		setFieldValue( "Brutto1", nY, brutto );
		helper[1]= brutto;
		setFieldValue( "Payment", nY, document.doubleValue("Receipt") );
		helper[2]= document.doubleValue("Receipt");
	
		// Delta is invoice gross minus receipt, and is forced to 0 when the payment is flagged
		// PaymentClosed. Example: gross 1190 and receipt 1000 give 190; with PaymentClosed true
		// the delta is 0.
		double delta= brutto - document.doubleValue("Receipt");
		if( document.hasValue("PaymentClosed")
			&& document.booleanValue("PaymentClosed") )
			delta= 0.0;
		setFieldValue( "Delta", nY, delta );
		helper[3]= delta;
		
		// Zahlungsdatum wird in PaymentDate hinterlegt
		if( document.getValue("Date") != null && !document.getValue("Date").isNull() ){
			// PaymentDate comes from the payment's own Date, not from the invoice.
			DateTime dt= document.dateValue("Date");
			if( dt != null )
				setFieldValue("PaymentDate", nY, dt.getDateString() );
		}	
		
		return helper;
	}
	

	/**
	 * Writes one row per line of the linked ForeignInvoice, using the line's internal and external
	 * amounts as netto and gross. It returns their sums plus the receipt and delta for the whole
	 * payment, and writes receipt, delta and payment date only into the row of the last line. A
	 * payment whose invoice is missing or is not a ForeignInvoice writes no row and returns zeros.
	 */
	protected double []evaluateForeignPayment( Document document, SpreadSheet sheet ){		
		
		
		double []helper= new double[4];
		for( int i= 0; i < 4; ++i )
			helper[i]= 0;
		
		String customerName= "";
		String projectName= "";
		DateTime invoiceDate= new DateTime();
		double netto= 0;
		double brutto= 0;
		Document invoice= null;
		try{
			DocumentLink invoiceLink= document.getValue("Invoice").documentLinkValue();
			invoiceLink.setAccessControl(false);
			invoice= application.getDocument( invoiceLink );
		}catch(DatastoreException ex){
			application.handleException(ex);
		}catch(AccessException ex){
			application.handleException(ex);
		}
				
		if( invoice != null && invoice.getType().equals("ForeignInvoice") ){	
			
			invoiceDate= new DateTime(invoice.dateValue("InvoiceDate"));
			
			ValueList lines= invoice.collectionValue("ForeignInvoiceLines");
			for( int i= 0; i < lines.size(); ++i ){
				
				
				// Each line takes the next free row, so the lines of one invoice appear one after
				// another.
				int nY= sheet.getMaxY()+1;
				Document iline= null;
				Document project= null;
				try{
					// The line link is resolved as stored; only the project link has access
					// control turned off.
					Value lineKey= new Value( lines.get(i).documentLinkValue() );
					DocumentLink link= lineKey.documentLinkValue();
					iline= application.getDocument(link);
					if( iline != null ){
						DocumentLink projectLink= iline.getValue("Project").documentLinkValue();
						projectLink.setAccessControl(false);				
						project=application.getDocument(projectLink);
					}
				}catch(DatastoreException ex){
					application.handleException(ex);
				}catch(AccessException ex){
					application.handleException(ex);
				}
				
				// A line that fails to load gets no row and adds nothing; if it is the last line,
				// receipt and delta are not written and stay 0 in the returned sums.
				if( iline != null ){
					// Customer and project names are not reset per line, so a line without a
					// project shows the names from an earlier line of the same invoice.
					if( project != null ){
						
						// Projektnamen
						if( project.getValue("Customer")!=null && !project.getValue("Customer").isNull() )
							customerName= application.getCaption(project.documentLinkValue("Customer"),false);
						projectName= project.stringValue("Project");
					}
					
					// AusgangsRechnungsNummer, Rechnungsdatum, und soweit möglich auch Projektname und Kunde vorbesetzen 	
					
					setFieldValue( "Invoice", nY, invoice.stringValue( "Invoice" ) );
					setFieldValue( "Description", nY, invoice.stringValue( "Description" ) );
					setFieldValue( "Date", nY, invoiceDate.getDateString() );
					setFieldValue( "CustomerName", nY, customerName );
					setFieldValue( "Project", nY, projectName );
					
					// AmountInternal and AmountExternal become the netto and gross columns;
					// helper[0] and helper[1] add them up over all lines.
					netto= iline.doubleValue("AmountInternal");
					brutto= iline.doubleValue("AmountExternal");
					
					setFieldValue( "Netto", nY, netto );
					helper[0]+= netto;
					setFieldValue( "Brutto1", nY, brutto );
					helper[1]+= brutto;
					// True only for the last line, so the values that belong to the whole payment
					// are written once.
					if( i >= lines.size()-1 ){
						setFieldValue( "ForeignPayment", nY, document.doubleValue("Receipt") );
						helper[2]= document.doubleValue("Receipt");
					
						// The delta uses the summed gross of all lines.
						// Example: lines 300 and 500 with receipt 700 give a delta of 100.
						double delta= helper[1] - document.doubleValue("Receipt");
						setFieldValue( "Delta", nY, delta );
						helper[3]= delta;
					
						// Zahlungsdatum wird in PaymentDate hinterlegt
						if( document.getValue("Date") != null && !document.getValue("Date").isNull() ){
							DateTime dt= document.dateValue("Date");
							if( dt != null )
								setFieldValue("PaymentDate", nY, dt.getDateString() );
						}
					}
				}
			}
		}
		return helper;
	}

	/**
	 * Renders both worksheets as HTML, each under a bold localized heading; each worksheet is
	 * selected before its border is set and it is rendered.
	 */
	public void createHTML(SpreadSheet sheet, PrintWriter writer) {
		sheet.selectWorksheet( "payment" );
		sheet.setWorksheetProperty("BORDER", "1");
		writer.println("<br><b><font size=+1>"
			+application.getCaption("Document", "Payments")+"</font></b><br>");
		sheet.createHTML(writer);
		
		sheet.selectWorksheet( "foreignPayment" );
		sheet.setWorksheetProperty("BORDER", "1");
		writer.println("<br><b><font size=+1>"
				+application.getCaption("Document", "ForeignPayments")
				+"</font></b><br>");
		sheet.createHTML(writer);
	}


	/**
	 * Registers this chart with ChartRegistry.
	 */
	@Override
	public void registerChart() {
		// Registers this class with the keys "AssessmentChart" and "AccountPaymentChart".
		ChartRegistry.registerChart("AssessmentChart", "AccountPaymentChart", getClass() );
	}

}
