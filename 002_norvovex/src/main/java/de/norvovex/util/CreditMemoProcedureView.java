/*
 * Shows a grid of invoices in which the user enters credit note numbers and dates. On OK it stores
 * these on each invoice and runs a Billex export twice, first with cancel set and then without.
 * The constructor sorts the invoices by project type, billing type, advance status and invoice
 * number. It turns each invoice into an in-memory display document holding project data and summed
 * times and costs, and install builds one grid row per display document. Row i of the view
 * document uses fields suffixed "_i" and matches index i of displayDocuments; reading entries
 * back, resorting by a header column and opening an invoice all rely on that match.
 */
package de.norvovex.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexGuiSelectionImpl;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.billex.DocumentBasedBillexConfig;
import de.norvovex.modules.export.ExportContext;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.InvoiceHeader;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CreditMemoProcedureView extends View implements ExtendedActionListener
{
		/**
		 * Letters form the first three parts of the compound key in sortInvoices; by String order
		 * "A" comes before "B" and "B" before "C", giving the order the comment in sortInvoices
		 * lists.
		 */
		public static String SORT_KEY_TYPE_EFFORT="A";
		public static String SORT_KEY_TYPE_FIXED="B";
		public static String SORT_KEY_TYPE_HOSTING="C";

		public static String SORT_KEY_BILLING_NONE="A";
		public static String SORT_KEY_BILLING_FLAT="B";
		public static String SORT_KEY_BILLING_EFFORT="C";

		public static String SORT_TYPE_STATE_ACTIVE="A";
		public static String SORT_TYPE_STATE_ADVANCE="B";

		
		/**
		 * Field names of every display document. The sortable ones also end the "Sort_" action
		 * commands, and CREDITMEMOPROCEDURE_NUMBER and INVOICE_DATE plus "_" and the row index
		 * name the per-row entry fields that OK reads back.
		 */
		public static final String INVOICE_DESC = "InvoiceDescription";
		public static final String STATUS = "Status";
		public static final String EMPLOYEE = "Employee";
		
		public static final String PROJECT_TYPE = "Projecttype";
		public static final String BILLING_TYPE = "Billing travel type";
		public static final String PROJECT_STATE = "Project state";
		public static final String PROJECT_NUMBER = "Project number";
		public static final String DESCRIPTION = "Description";
		public static final String CUSTOMER = "Customer";
		
		public static final String NET_AMOUNT = "NetAmount";
		public static final String ACTUAL_TIME = "Actual time";
		public static final String ASSESSABLE_TIME = "Assessable time";
		public static final String TRAVEL_COSTS = "Travel costs";
		public static final String THIRDPARTY_COSTS = "Thirdparty costs";
		
		public static final String CREDITMEMOPROCEDURE_NUMBER = "CreditNoteNumber";
		public static final String INVOICE_DATE = "InvoiceDate";
		
	/**
	 * Collection exactly as passed to the constructor: install uses only its count, and Refresh
	 * hands it to the new view, which sorts it again.
	 */
	private CollectionDocument invoices;
	private Document data;
	/**
	 * Time frame taken from data's "Start" and "End"; either stays null when that value is missing
	 * or null, and is passed on unchanged to the time-tracking query in createDisplayDocuments.
	 */
	private DateTime start, end;
	/**
	 * Display-document field the rows are currently sorted by; the empty start value matches no
	 * header name, so every sortable header first shows the unsorted icon.
	 */
	private String sorting="";
	private boolean sortAscending = false;
	private boolean sortingCaseSensitive = false;
	/**
	 * One link per invoice to an in-memory display document, in the order the grid shows them;
	 * index i here and suffix "_i" in the view document must stay in step.
	 */
	private ValueList displayDocuments;

	public CreditMemoProcedureView(Application application, Document data, CollectionDocument invoices)
	{
		super(application);
		this.invoices = invoices;
		this.data = data;
		
		if (data.hasValue("Start") && !data.getValue("Start").isNull()){
			start = data.dateValue("Start");
		}
		if (data.hasValue("End") && !data.getValue("End").isNull()){
			end = data.dateValue("End");
		}
		getDocument(true);
		
		// Assigns the sorted collection to the parameter, not the field, so only the display
		// documents built next follow the sorted order.
		invoices= sortInvoices(invoices);
		
		createDisplayDocuments(invoices);
		
		// Runs after createDisplayDocuments because install reads displayDocuments to build the
		// rows.
		install();
		setActionListener(this);
	}
	
	
	private void install()
	{
		// install also runs again after every resort, so the view document and components are
		// cleared first and the grid is rebuilt from displayDocuments alone.
		document.clear();
		clear();
		
		
		// With no invoices only a message dialog is shown and no grid is built.
		if( invoices.getDocumentCount()<1 )
		{
			String message = application.getCaption("InvoiceCreation",
				"No invoices found matching time frame");
			
			showDialog( new ViewDialog( (byte) 1,
				message.toString(), null ) );
		}
		else
		{
			RapidView rapidView = null;
			try {
				// A layout file that cannot be read is logged and turned into an unchecked
				// exception, so the view is never shown half built.
				rapidView = new RapidView(application, this, "CreditMemoProcedure.rav");
			} catch (IOException ex) {
				application.log(ex);
				throw new RuntimeException("Cannot load rav file: " + "CreditMemoProcedure.rav" + ". Reason: " + ex.getMessage());
			}
			rapidView.install(this);
			setCaption( application.getCaption("Menu", "Show credit notes") );
			
			boolean colored = true;
			
			// Header cells sit at the same columns as the row cells below: column 0 is above the
			// open button, column 1 is above the index, and blank headers sit above the spacers.
			// The invoice number header is at column 2, project number at 4, description at 6,
			// customer at 8, net amount at 10, credit note number at 12 and date at 14.
			int col = 0;
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, application.getCaption("Document", "Invoice no."), INVOICE_DESC, true );
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, application.getCaption("InvoiceCreation", "Project number"), PROJECT_NUMBER, true);
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, application.getCaption("InvoiceCreation", "Description"), DESCRIPTION, true);
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, application.getCaption("InvoiceCreation", "Customer"), CUSTOMER, true);
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, application.getCaption("Document", "NetAmount"), NET_AMOUNT, true);
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, application.getCaption("Document", "CreditNoteNumber"), CREDITMEMOPROCEDURE_NUMBER, false );
			makeTitleButton( col++, 1, " ", " ", false );
			makeTitleButton( col++, 1, application.getCaption("Document", "CreditDate"), INVOICE_DATE, false );

			
			ValueFormatContainer valueFormatContainer = application.getComponentOfType( ValueFormatContainer.class );
			DocumentTemplate projectTemplate = application.getTemplate("Default", "Project");
			valueFormatContainer.getVisualFormat(application, projectTemplate, "Active");
			DocumentTemplate invoiceTemplate = application.getTemplate("Default", "InvoiceHeader");
			valueFormatContainer.getVisualFormat(application, invoiceTemplate, "InvoiceStatus");
			
			int row=2;
			// Width of the index column: for 120 invoices "120" has 3 digits, giving 4 text
			// columns.
			int digitCount = Integer.toString(invoices.getDocumentCount()).length() + 1; // eine Stelle Reserve fuer die Indexspalte
			
			for( int i=0; i<displayDocuments.size(); i++ )
			{
				int column = 0;
				
				Document displayDocument = displayDocuments.get( i ).documentLinkValue()
					.checkDocument();
				String invoiceKey = null;
				try {
					// If the invoice link cannot be resolved, the error is logged, the key stays
					// null and the open button is still added.
					invoiceKey = Links.getFirstKey(application, displayDocument.documentLinkValue("Invoice"));
				}catch(DataNotFoundException ex){
					application.log(ex);
				}
				addButton( new Geometry( 1, 1, column++, row ), null, 
					"table_edit_i1_16.gif", application.getCaption("Tootip", "Open invoice"),
					"actionEvent:" + "OpenInvoice_" +invoiceKey, "InvoiceList");
				
				// colored starts true and flips before use, so the first row gets "Shaded1", the
				// second "Shaded2", and so on alternately.
				colored = !colored;
				int bgColor = application.getSystemProperty( 
					"Shaded1" ).intValue();
				
				if( colored )
					bgColor = application.getSystemProperty( 
						"Shaded2" ).intValue();
				
				
				Value status = displayDocument.getValue( STATUS );
				Value invoiceDescription = displayDocument.getValue( INVOICE_DESC );
				Value editEmployee = displayDocument.getValue( EMPLOYEE );
				Value projectType = displayDocument.getValue( PROJECT_TYPE );				
				Value  billingType = displayDocument.getValue( BILLING_TYPE );
				Value projectActivity = displayDocument.getValue( PROJECT_STATE );
				Value projectNumber = displayDocument.getValue( PROJECT_NUMBER );
				Value projectDescription = displayDocument.getValue( DESCRIPTION );
				Value customer = displayDocument.getValue( CUSTOMER );
				Value netAmount = displayDocument.getValue( NET_AMOUNT );
				Value creditNoteNumber = displayDocument.getValue( CREDITMEMOPROCEDURE_NUMBER );
				Value invoiceDate = displayDocument.getValue( INVOICE_DATE );
				
				DocumentLink projectLink = displayDocument.documentLinkValue("Project");
				
				if( projectLink != null)
				{
					// The project link is shown with the project number as its caption in the
					// Number_ field.
					projectLink.setTempCaption(projectNumber.stringValue());
				}
				
				
				double actualTime = displayDocument.doubleValue( ACTUAL_TIME );
				double assTime = displayDocument.doubleValue( ASSESSABLE_TIME );
				double travelCosts = displayDocument.doubleValue( TRAVEL_COSTS );
				double thirdPartyCosts = displayDocument.doubleValue( THIRDPARTY_COSTS );
				
				// Shows the 1-based position, so the first row reads 1.
				document.addValue( "Index_"+i, (byte) 0, false);
				document.setValue("Index_"+i, i+1);
				document.setProperty("Index_" + i, "Enabled", "0");
				document.setProperty("Index_" + i, "TextColumns", Integer.toString(digitCount));
				addField( new Geometry( 1, 1, column, row), "Index_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
								
				document.addValue( "InvoiceDescription_"+i, (byte) 0, false);
				document.setValue("InvoiceDescription_"+i, invoiceDescription);
				document.setProperty("InvoiceDescription_" + i, "Enabled", "0");
				addField( new Geometry( 1, 1, column, row), "InvoiceDescription_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				addSpace( new Geometry( 1, 1, column, row), "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				
				// Status, employee, type, billing type and activity values are stored in the view
				// document per row, but this loop places no grid field for them.
				document.addValue( "Status_"+i, (byte) 0, false);
				document.setValue("Status_"+i, status);
				document.setProperty("Status_" + i, "ValueBasedFormats", "InvoiceStatus");
				document.setProperty("Status_" + i, "CaptionsCategory", "Value.InvoiceStatus");
				document.setProperty("Status_" + i, "Enabled", "0");
				document.setProperty("Status_" + i, "Collection", "InvoiceStatus");
				
				document.addValue( "EditEmployee_"+i, (byte) 8, false);
				document.setValue("EditEmployee_"+i, editEmployee);
				document.setProperty("EditEmployee_" + i, "ShowPaste", "0");
				document.setProperty("EditEmployee_" + i, "ShowRemove", "0");
				document.setProperty("EditEmployee_" + i, "Enabled", "0");
				
				document.addValue( "Type_"+i, (byte) 0, false);
				document.setValue("Type_"+i, projectType);
				document.setProperty("Type_" + i, "CaptionsCategory", "Value.TypeCommision");
				document.setProperty("Type_" + i, "Collection", "TypeCommision");
				document.setProperty("Type_" + i, "Enabled", "0");
				
				document.addValue( "BillingType_"+i, (byte) 0, false);
				document.setValue("BillingType_"+i, billingType);
				document.setProperty("BillingType_" + i, "CaptionsCategory", "Value.BillingType");
				document.setProperty("BillingType_" + i, "Collection", "BillingType");
				document.setProperty("BillingType_" + i, "Enabled", "0");
				
				
				document.addValue( "Active_"+i, (byte) 0, false);
				document.setValue("Active_"+i, projectActivity);
				document.setProperty("Active_" + i, "CaptionsCategory", "Value.Active");
				document.setProperty("Active_" + i, "Collection", "Active");
				document.setProperty("Active_" + i, "Enabled", "0");
				
				// Holds the project link rather than the number string; setTempCaption above makes
				// it display the number.
				document.addValue( "Number_"+i, (byte) 8, false);
				document.setValue("Number_"+i, projectLink);
				document.setProperty("Number_" + i, "TextColumns", "5");
				document.setProperty("Number_" + i, "Enabled", "0");
				addField( new Geometry( 1, 1, column, row), "Number_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				addSpace( new Geometry( 1, 1, column, row), "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				document.addValue( "Description_"+i, (byte) 0, false);
				document.setValue("Description_"+i, projectDescription);
				document.setProperty("Description_" + i, "Enabled", "0");
				addField( new Geometry( 1, 1, column, row), "Description_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				addSpace( new Geometry( 1, 1, column, row), "InvoiceList")
				.setBackgroundColor( bgColor );				
				column++;
				
				
				document.addValue( "Customer_"+i, (byte) 8, false);
				document.setValue("Customer_"+i, customer);
				document.setProperty("Customer_" + i, "ShowPaste", "0");
				document.setProperty("Customer_" + i, "ShowRemove", "0");
				document.setProperty("Customer_" + i, "Enabled", "0");
				addField( new Geometry( 1, 1, column, row), "Customer_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				addSpace( new Geometry( 1, 1, column, row), "InvoiceList")
				.setBackgroundColor( bgColor );				
				column++;
				
				document.addValue( "NetAmount_"+i, (byte) 2, false);
				document.setValue("NetAmount_"+i, netAmount);
				document.setProperty("NetAmount_"+i, "SubType", "MONEY");
				document.setProperty("NetAmount_" + i, "Enabled", "0");
				addField( new Geometry( 1, 1, column, row), "NetAmount_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				addSpace( new Geometry( 1, 1, column, row), "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				// Actual and assessable time, travel and third-party costs are kept in the view
				// document as disabled values; no grid field is added for them here.
				document.addValue( "ActTime_"+i, (byte) 2, false);
				document.setValue("ActTime_"+i, actualTime);
				document.setProperty("ActTime_"+i, "SubType", "DURATION");
				document.setProperty("ActTime_" + i, "Enabled", "0");
				document.setProperty("ActTime_" + i, "ShowDays", "0");
				
				document.addValue( "AssTime_"+i, (byte) 2, false);
				document.setValue("AssTime_"+i, assTime);
				document.setProperty("AssTime_"+i, "SubType", "DURATION");
				document.setProperty("AssTime_" + i, "Enabled", "0");
				document.setProperty("AssTime_" + i, "ShowDays", "0");
				
				document.addValue( "Travel_"+i, (byte) 2, false);
				document.setValue("Travel_"+i, travelCosts);
				document.setProperty("Travel_"+i, "SubType", "MONEY");
				document.setProperty("Travel_" + i, "Enabled", "0");
				
				document.addValue( "Third_"+i, (byte) 2, false);
				document.setValue("Third_"+i, thirdPartyCosts);
				document.setProperty("Third_"+i, "SubType", "MONEY");
				document.setProperty("Third_" + i, "Enabled", "0");
				
				
				// Unlike the other row values, the credit note number and date are not set to
				// Enabled "0", so these are the cells the user fills in and OK reads back.
				document.addValue( "CreditNoteNumber_"+i, (byte) 0, false);
				document.setValue("CreditNoteNumber_"+i, creditNoteNumber);
				addField( new Geometry( 1, 1, column, row), "CreditNoteNumber_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				addSpace( new Geometry( 1, 1, column, row), "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				document.addValue( "InvoiceDate_"+i, (byte) 4, false);
				document.setValue("InvoiceDate_"+i, invoiceDate);
				addField( new Geometry( 1, 1, column, row), "InvoiceDate_" + i, "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
				
				addSpace( new Geometry( 1, 1, column, row), "InvoiceList")
				.setBackgroundColor( bgColor );
				column++;
						
				// Rows start at 2; row 0 holds the header buttons.
				row++;
				
			}
		}
		
		
		redisplay();
	}
	
	private CollectionDocument sortInvoices(CollectionDocument invoices)
	{
		// Reihenfolge: 1. Aufwand/Festpreis/Hosting (=TypeCommision) 2. Abrechnungsart (=BillingType) 3. Vorauskasse (=Active) 4. Rechnung
		CollectionDocument sort = new CollectionDocument(application);
		// Keys compare in the order type, billing, status, invoice number. A key that compares
		// equal to an earlier one replaces that entry in the TreeMap, so that invoice is kept
		// once.
		SortedMap<SimpleCompoundComparable, Document> sortMap=
				new TreeMap<SimpleCompoundComparable, Document>();
		
		for(int i=0; i< invoices.getDocumentCount(); i++)
		{
			Document invoice = invoices.getDocument(i);
			
			// Defaults apply when the project link cannot be followed or a value matches none of
			// the checks: effort type, effort billing, active status.
			String sortType = SORT_KEY_TYPE_EFFORT;
			String sortBilling = SORT_KEY_BILLING_EFFORT;
			String sortStatus = SORT_TYPE_STATE_ACTIVE;
			String number = invoice.stringValue("Invoice");
			
			Document project = null;
			try{
				// A failed link is logged and the invoice is still sorted with the default key
				// parts.
				project = invoice.followLink("Project", false);
			}catch(Exception ex){
				application.log(ex);
			}
			if( project != null)
			{
					Value projectType = project.getValue("TypeCommision");
					Value billingType = new Value("");
					if(project.hasValue("BillingType"))
					{
						billingType = project.getValue("BillingType");
					}
					Value projectActivity = project.getValue("Active");
					// Example: a "Festpreis" project whose billing type is neither flat nor none
					// and which is not in advance state gets the key ("B", "C", "A", number),
					// placing it after all effort invoices and before hosting ones.
					if( !projectType.isNull())
					{
						if(projectType.stringValue().equals("Festpreis"))
						{
							sortType = SORT_KEY_TYPE_FIXED;
						}
						else if(projectType.stringValue().equals("Hosting"))
						{
							sortType = SORT_KEY_TYPE_HOSTING;
						}
					}
					
					if( !billingType.isNull())
					{
						if(billingType.stringValue().equals(TravelUtils.BILLING_FLAT) == true)
						{
							sortBilling = SORT_KEY_BILLING_FLAT;
						}
						else if(billingType.stringValue().equals(TravelUtils.BILLING_NONE) == true)
						{
							sortBilling = SORT_KEY_BILLING_NONE;
						}
					}
					
					if( !projectActivity.isNull())
					{
						if(projectActivity.stringValue().equals(ProjectActivity.ADVANCE.toString()) == true)
						{
							sortStatus = SORT_TYPE_STATE_ADVANCE;
						}
					}
			}
			
			SimpleCompoundComparable scc = new SimpleCompoundComparable(sortType, sortBilling, sortStatus, number);
			sortMap.put(scc, invoice);
					
		}
		
		// Iterating the TreeMap keys yields the invoices in ascending key order, which becomes the
		// order of the returned collection.
		Iterator<SimpleCompoundComparable> iterator = sortMap.keySet().iterator();
		while(iterator.hasNext())
		{
			Document invoice = sortMap.get(iterator.next());
			sort.addDocument(invoice);
		}
		
		return sort;
	}

	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		// The event source is where the error messages of a failed export are logged after this
		// view has been closed.
		View view = (View) e.getSource();
		String command = e.getActionCommand();
		
		if( command.equals("Close") )
		{
			application.close(this);
		}
		else if( command.equals("OK") )
		{

			/*
			 * get Number of credit note, get invoice date,  contact billex interface for all invoices
			 */
			
			application.close(this);
			
			// Row i is read through the "_i" fields that install built from displayDocuments index
			// i, so both lists address the same invoice.
			for(int i =0; i< displayDocuments.size(); i++){
				
				Value creditNoteNumber = document.getValue(CREDITMEMOPROCEDURE_NUMBER+"_"+i);
				
				// Rows whose credit note number is missing, null or only blanks are skipped and
				// their invoices stay untouched.
				if(creditNoteNumber != null && creditNoteNumber.isNull() == false)
				{
					if(creditNoteNumber.stringValue().trim().length() > 0)
					{
						Document displayDocument = displayDocuments.get( i ).documentLinkValue()
								.checkDocument();
						Value invoiceDate = document.getValue(INVOICE_DATE+"_"+i);
						Document invoice = displayDocument.followLink("Invoice");
						
						// Invoices already marked as credit received are not exported again.
						if( invoice.booleanValue("CreditEntryReceived") == true)
						{
							continue;
						}
						else
						{
							// The credit note data and the received flag are saved before the
							// export. They are reset to false below if the export throws or
							// reports a failure, so a later OK run picks the invoice up again.
							invoice.setValue("CreditNoteNumber", creditNoteNumber);
							invoice.setValue("InvoiceDate", invoiceDate);
							invoice.setValue("CreditEntryReceived", new Value(true));
							invoice.save(true, false);
							
							Map<Document, List<LocalizeableObject>> failures = null;
							try
							{
								// First export with cancel set; the second export without cancel
								// runs only if the first reported no failed documents. Its
								// failures are merged into an empty map or taken as returned.
								failures = this.cancelInvoice(invoice, true);
								
								if(failures == null || failures.size() == 0)
								{
									if(failures != null)
									{
										failures.putAll(this.cancelInvoice(invoice, false));
									}
									else
									{
										failures = this.cancelInvoice(invoice, false);
									}
								}
							}
							catch(BillexException ex)
							{
								application.log(ex);
								// A thrown BillexException undoes the received flag and moves on
								// to the next row; no message reaches the view.
								invoice.setValue("CreditEntryReceived", new Value(false));
								invoice.save(true, false);
								continue;
							}
							
							// One failed document means this invoice failed; each of its messages
							// is logged as an error on the source view and the received flag is
							// reset.
							if(failures != null && failures.size() == 1)
							{
								for(LocalizeableObject message: failures.get(invoice))
								{
									view.addLogMessage(new SimpleLogMessage(LogLevel.ERROR, message), false, 
										true);
								}
								invoice.setValue("CreditEntryReceived", new Value(false));
								invoice.save(true, false);
							}
						}
						
						
						
					}
					else
					{
						continue;
					}
				}
				else
				{
					continue;
				}
				
			}
		}
		else if( command.equals("Refresh") )
		{
			application.close(this);
			// The new view reloads every invoice, so credit note numbers typed here but not yet
			// saved by OK are not carried over.
			application.show(new CreditMemoProcedureView(application, data, invoices));
		}
		else if(e.getActionCommand().indexOf("Sort_")!=-1)
		{			
			// ASC:ToSortBy Button
			sortAscending= e.getActionCommand().startsWith("ASC_");			
			if( e.getActionCommand().endsWith("Sort_"+ STATUS) )
			{
				sorting= STATUS;
			}
			else if( e.getActionCommand().endsWith("Sort_"+ EMPLOYEE) )
			{
				sorting= EMPLOYEE;
			}
			else if( e.getActionCommand().endsWith("Sort_"+ PROJECT_TYPE  ))
			{
				sorting= PROJECT_TYPE ;
			}
			else if( e.getActionCommand().endsWith("Sort_"+ BILLING_TYPE ))
			{
				sorting= BILLING_TYPE;
			}
			else if( e.getActionCommand().endsWith("Sort_"+ PROJECT_STATE  ))
			{
				sorting= PROJECT_STATE;
			}
			else if( e.getActionCommand().endsWith("Sort_"+ PROJECT_NUMBER ))
			{
				sorting= PROJECT_NUMBER;
			}
			else if( e.getActionCommand().endsWith("Sort_"+ DESCRIPTION ))
			{
				sorting= DESCRIPTION;
			}
			else if( e.getActionCommand().endsWith("Sort_"+ CUSTOMER  ))
			{
				sorting= CUSTOMER;
			}
			else
			{
				// A suffix not listed above is logged and the click is ignored without resorting.
				application.log(new NullPointerException("No Known Sorting: '"+e.getActionCommand()+"'"));
				return; 
			}
			// Entries typed into the grid are copied into the display documents first, because
			// install clears the view document and rebuilds the "_i" fields from the display
			// documents in their new order.
			for( int i=0; i<displayDocuments.size(); i++ )
			{
				Document displayDocument = displayDocuments.get( i ).documentLinkValue()
					.checkDocument();
				displayDocument.setValue(CREDITMEMOPROCEDURE_NUMBER, document.getValue(CREDITMEMOPROCEDURE_NUMBER+"_"+i));
				displayDocument.setValue(INVOICE_DATE, document.getValue(INVOICE_DATE+"_"+i));
			}
			Sorting currentSorting = new Sorting(sortingCaseSensitive, false);
			currentSorting.sort(sorting, sortAscending);
			// Sorts the display documents by the chosen field, with case sensitivity from
			// sortingCaseSensitive (false here).
			displayDocuments.sort( currentSorting.getComparator(application));
			install();
		}else if( command.startsWith("OpenInvoice_"))
		{
			// Takes everything after the first underscore: "OpenInvoice_4711" gives the key
			// "4711", and any further underscores stay part of the key.
			String key = command.substring(command.indexOf("_")+1);
			DocumentLink invoiceLink = new DocumentLink("Default", "InvoiceHeader", new Value(key));
			Document invoice = application.getDocument(invoiceLink);
			application.show(invoice);
		}
		
	}
	
	/**
	 * Header cells are always placed in row 0; the y argument is not used for placement.
	 */
	private void makeTitleButton( int x, int y, String caption, String name,
		boolean sortable )
	{
		Value headerColor = application.getSystemProperty( "ListHeader" );
		
		ViewComponent viewComponent = null;
		Geometry geo = new Geometry( 1, 1, x, 0 );
		
		if(sortable)
		{
			viewComponent = addButton( geo, caption, null, null, "", "InvoiceList" );
			
			// Three states: the current sort column shows its direction and offers the opposite
			// one on the next click. Any other sortable column shows the unsorted icon and starts
			// ascending. The commands end in "Sort_" plus name, which actionPerformed maps back to
			// a field.
			if(sorting.equals(name))
			{ 
				
				if(sortAscending) // aktuell aufsteigend sortiert, naechster Klick sortiert absteigend
				{
					((ButtonComponent)viewComponent).setImage( "sort_asc_b1_lightgray_16.gif");
					((ButtonComponent)viewComponent).setOnAction( "actionEvent:DESC_Sort_"+ name );
					((LabelComponent)viewComponent).setToolTip( application.getCaption( "TimeTracker", "Sort descending by" ) + " "+ application.getCaption( caption ) );
				}
				else
				{
					((ButtonComponent)viewComponent).setImage( "sort_desc_b1_lightgray_16.gif");
					((ButtonComponent)viewComponent).setOnAction( "actionEvent:ASC_Sort_"+ name );
					((LabelComponent)viewComponent).setToolTip( application.getCaption( "TimeTracker", "Sort ascending by" ) + " "+ application.getCaption( caption ) );
				}
			}
			else
			{
				//second state: Start ascending Sort
				((ButtonComponent)viewComponent).setImage( "sort_unsorted_b1_lightgray_16.gif");
				((ButtonComponent)viewComponent).setOnAction( "actionEvent:ASC_Sort_"+ name );
				((LabelComponent)viewComponent).setToolTip( application.getCaption( "TimeTracker", "Sort ascending by" ) + " "+ application.getCaption( caption ) );
			}
		}
		else
		{
			// Non-sortable headers, including the blank spacer headers, are plain labels.
			viewComponent = addLabel( geo, caption,
				"InvoiceList" );
		}
		((LabelComponent)viewComponent).setCaption(  application.getCaption( caption ) );
		viewComponent.setBackgroundColor( headerColor );
		install( viewComponent );
	}
	
	private void createDisplayDocuments(CollectionDocument invoices)
	{
		this.displayDocuments= new ValueListImpl(application);
		
		for( int i=0; i<invoices.getDocumentCount(); i++ )
		{
			Document invoice = invoices.getDocument(i);
			Document project = null;
			try{
				// Reloads the invoice so credit note number and date reflect what is stored. If
				// reload or the project link fails, the error is logged and the row keeps empty
				// project values.
				invoice.reload();
				project = invoice.followLink("Project", false);
			}catch(Exception ex){
				application.log(ex);
			}
			
			Value status = invoice.getValue("InvoiceStatus");
			Value editEmployee = invoice.getValue("EditEmployee");
			
			Value projectType = new Value("");
			Value	billingType = new Value("");
			Value projectActivity = new Value("");
			Value projectNumber = new Value("");
			Value projectDescription = new Value("");
			// Without a project the customer stays an empty document link, matching the link type
			// of the CUSTOMER field.
			Value customer = new Value(Value.TYPE_DOCUMENT_LINK);
			
			if( project != null)
			{
				projectType = project.getValue("TypeCommision");
				
				if(project.hasValue("BillingType"))
				{
					billingType = project.getValue("BillingType");
				}
				projectActivity = project.getValue("Active");
				projectNumber = project.getValue("Number");
				projectDescription = project.getValue("Description");
				customer = project.getValue("Customer");
			}
			
			double netAmount = invoice.doubleValue("InvoiceAmount");
			double actualTime = 0;
			double assTime = 0;
			double travelCosts = 0;
			double thirdPartyCosts = 0;
			
			InvoiceHeader invUtil = new InvoiceHeader(invoice);
			
			CollectionDocument lines = invUtil.getLines();
			
			for( int l=0; l<lines.getDocumentCount(); l++ )
			{
				Document lineDoc = lines.getDocument(l);
				
				// Lines without a source add nothing to any total.
				if( lineDoc.getValue("Source").isNull() ){
					continue;
				}
				
				if( lineDoc.documentLinkValue("Source").getType().equals("Job") )
				{
					Document job = null;
					try{
						job = lineDoc.followLink("Source", false);
					}catch(Exception ex){
						application.log(ex);
					}
					if(job != null)
					{
						// Sums the tracked Time and AssessableTime of each job line within start
						// to end; a null start or end is passed through unchanged.
						CollectionDocument tts = BillingUtils.getTimeTrackings(job, null, 
							start, end, Boolean.valueOf( false ), true, null);
						
						for( int t=0; t<tts.getDocumentCount(); t++ )
						{
							Document ttDoc = tts.getDocument(t);
							actualTime += ttDoc.doubleValue("Time");
							assTime += ttDoc.doubleValue("AssessableTime");
						}
					}
				}
				else if( lineDoc.documentLinkValue("Source").getType().equals("Travel") )
				{
					// Travel and foreign invoice lines add their AmountExternal: two travel lines
					// of 120.0 and 30.5 give travel costs of 150.5.
					travelCosts += lineDoc.doubleValue("AmountExternal");
					
					
				}
				else if( lineDoc.documentLinkValue("Source").getType().equals("ForeignInvoiceLine") )
				{
					thirdPartyCosts += lineDoc.doubleValue("AmountExternal");
				}
			}
			
			// A new in-memory document per invoice; each field is declared with its type first so
			// that sorting and display see typed values even when the value set below is empty.
			Document displayDocument = new Document(application);
			
			displayDocument.addValue("Invoice", new Value(Value.TYPE_DOCUMENT_LINK), true);
			displayDocument.addValue("Project", new Value(Value.TYPE_DOCUMENT_LINK), false);
			displayDocument.addValue(INVOICE_DESC, new Value(Value.TYPE_STRING), false);
			
			displayDocument.addValue(STATUS, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(EMPLOYEE, new Value(Value.TYPE_DOCUMENT_LINK), false);
			
			displayDocument.addValue(PROJECT_TYPE, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(BILLING_TYPE , new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(PROJECT_STATE, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(PROJECT_NUMBER, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(DESCRIPTION, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(CUSTOMER, new Value(Value.TYPE_DOCUMENT_LINK), false);
			
			displayDocument.addValue(NET_AMOUNT, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.addValue(ACTUAL_TIME, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(ACTUAL_TIME, "SubType", new Value("DURATION"));
			
			displayDocument.addValue(ASSESSABLE_TIME, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(ASSESSABLE_TIME, "SubType", new Value("DURATION"));
			
			displayDocument.addValue(TRAVEL_COSTS, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(TRAVEL_COSTS, "SubType", new Value("MONEY"));
			
			displayDocument.addValue(THIRDPARTY_COSTS, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(THIRDPARTY_COSTS, "SubType", new Value("MONEY"));
			
			displayDocument.addValue(CREDITMEMOPROCEDURE_NUMBER, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(INVOICE_DATE, new Value(Value.TYPE_DATE), false);
			
			displayDocument.setValue("Invoice", invoice.createDocumentLink());
			if( project != null)
			{
				displayDocument.setValue("Project", project.createDocumentLink());
			}
			displayDocument.setValue(INVOICE_DESC,  invoice.getValue("Description"));
			displayDocument.setValue(STATUS, status);
			displayDocument.setValue(EMPLOYEE, editEmployee);
			displayDocument.setValue(PROJECT_TYPE, projectType);
			displayDocument.setValue(BILLING_TYPE, billingType);
			displayDocument.setValue(PROJECT_STATE, projectActivity);
			displayDocument.setValue(PROJECT_NUMBER, projectNumber);
			displayDocument.setValue(DESCRIPTION, projectDescription);
			displayDocument.setValue(CUSTOMER, customer);
			displayDocument.setValue(NET_AMOUNT, netAmount);
			displayDocument.setValue(ACTUAL_TIME, actualTime);
			displayDocument.setValue(ASSESSABLE_TIME, assTime);
			displayDocument.setValue(TRAVEL_COSTS, travelCosts);
			displayDocument.setValue(THIRDPARTY_COSTS, thirdPartyCosts);
			
			displayDocument.setValue(CREDITMEMOPROCEDURE_NUMBER, invoice.getValue("CreditNoteNumber"));
			displayDocument.setValue(INVOICE_DATE, invoice.getValue("InvoiceDate"));
			
			// Wrapped as a link value so the ValueList can hold it and the sort comparator can
			// read its fields.
			displayDocuments.add(new Value( new DocumentLink(displayDocument)));

		}
	}
	
	/**
	 * Exportiert die Rechnung ueber Billex, mit oder ohne Storno, und liefert die fehlgeschlagenen Dokumente.
	 * Die Rechnung wird in zwei Laeufen abgearbeitet, daher die Map auch bei einem einzigen Dokument.
	 */
	private Map<Document, List<LocalizeableObject>> cancelInvoice(Document invoice, boolean cancel) throws BillexException
	{
		// Marks the export as coming from this view through the context property.
		ExportContext context = new ExportContext();
		
		context.setProperty("IsCreditMemoProcedureView", new Value(true));
		ConfigDatastore configDatastore = application.getComponentOfType(
				ConfigDatastore.class );
				
		BillexGuiSelection exp = new BillexGuiSelectionImpl(invoice, cancel, context);
		Document configDocument = configDatastore.getConfigDocument("Billex", "IM3_Default");
		// A new module is built for each call, so getFailedDocuments covers only this one export
		// of this one invoice.
		BillexModule module = new BillexModule(application, new DocumentBasedBillexConfig(configDocument));
		module.export(exp);
		
		return module.getFailedDocuments();
	}
	
}
