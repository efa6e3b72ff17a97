/*
 * Shows a read-only grid of invoice headers for a time frame and lets the user sort it, refresh
 * it, or open one invoice for editing. The constructor reads Start and End from the data document.
 * sortInvoices orders the invoices by project type, billing type, project state and invoice
 * number. createDisplayDocuments turns each invoice into a flat display document with project
 * fields and with times and costs summed from its lines. install rebuilds the whole grid from
 * displayDocuments, with makeTitleButton producing the header row. actionPerformed handles the
 * buttons: a sort reorders displayDocuments and reinstalls, Close releases invoices held by the
 * current user, Refresh builds a new view, and EditInvoice_ claims an invoice and opens it.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * InvoiceEditView is the view for editing a set of invoices overview data
 *
 */
public class InvoiceEditView extends BasicView implements ExtendedActionListener {

	/**
	 * Letter codes placed in the first three parts of the compound sort key built in sortInvoices.
	 * Equal letters in different groups do not clash, because each group fills its own position in
	 * the key.
	 */
	public static String SORT_KEY_TYPE_EFFORT = "A";
	public static String SORT_KEY_TYPE_FIXED = "B";
	public static String SORT_KEY_TYPE_HOSTING = "C";
	/**
	 * Billing-type codes for the second key part. Any billing type other than flat or none gets
	 * the effort code.
	 */
	public static String SORT_KEY_BILLING_NONE = "A";
	public static String SORT_KEY_BILLING_FLAT = "B";
	public static String SORT_KEY_BILLING_EFFORT = "C";
	/**
	 * Project-state codes for the third key part. Only the advance activity gets the second code.
	 */
	public static String SORT_TYPE_STATE_ACTIVE = "A";
	public static String SORT_TYPE_STATE_ADVANCE = "B";

	/**
	 * These names serve as value names in each display document, as keys for the framework Sorting
	 * comparator, and as suffixes of the header sort actions ("ASC_Sort_" or "DESC_Sort_" plus the
	 * name). A value must therefore stay identical in all three places.
	 */
	public final static String STATUS = "Status";
	public final static String EMPLOYEE = "Employee";
	public final static String PROJECT_TYPE = "Projecttype";
	public final static String BILLING_TYPE = "Billing travel type";
	public final static String PROJECT_STATE = "Project state";
	public final static String PROJECT_NUMBER = "Project number";
	public final static String DESCRIPTION = "Description";
	public final static String CUSTOMER = "Customer";
	public final static String INVOICE_AMOUNT = "InvoiceAmount";
	public final static String INVOICE_TOTAL = "InvoiceTotal";
	public final static String ACTUAL_TIME = "Actual time";
	public final static String ASSESSABLE_TIME = "Assessable time";
	public final static String TRAVEL_COSTS = "Travel costs";
	public final static String THIRDPARTY_COSTS = "Thirdparty costs";	

	/**
	 * The collection passed to the constructor. Close walks it to release invoices, Refresh hands
	 * it to the new view, and install uses only its count.
	 */
	private CollectionDocument invoices;
	/**
	 * Holds the Start and End values. Refresh passes it unchanged to the new view.
	 */
	private Document data;
	/**
	 * Stays null when data has no Start value or the value is null; it is then passed as null to
	 * BillingUtils.getTimeTrackings. The same applies to end.
	 */
	private DateTime start;
	private DateTime end;	
	/**
	 * The name of the column currently sorted. The initial empty string matches no header, so
	 * every sortable header first shows the unsorted icon.
	 */
	private String sorting = "";
	private boolean sortAscending = false;
	/**
	 * Not changed anywhere in this class, so sorting always uses the value false set here.
	 */
	private boolean sortingCaseSensitive = false;
	/**
	 * One document-link Value per invoice, pointing at a display document. Header sorting reorders
	 * this list in place, and install draws its rows in list order.
	 */
	private ValueList displayDocuments;
	
	
	/**
	 * Constructor which initializes an InvoiceEditView object with the passed parameters and creates the panel.
	 * @param application |  the {@link Application} object for this view.
	 * @param data | the {@link Document} holding the temporary shown data for this view.
	 * @param invoices | the {@link CollectionDocument} holding the open invoices shown in this list view.
	 */
	public InvoiceEditView(Application application, Document data, CollectionDocument invoices) {

		super(application);
		this.invoices = invoices;
		this.data = data;
		
		
		// Both the value's presence and its non-null state are checked before dateValue is read.
		if (data.hasValue("Start") && !data.getValue("Start").isNull()) {
			start = data.dateValue("Start");
		}
		
		if (data.hasValue("End") && !data.getValue("End").isNull()) {
			end = data.dateValue("End");
		}
		
		this.getDocument(true);			

		// Sort the invoices
		invoices = sortInvoices(invoices);
		// Create a separate document list to be displayed in separate order
		createDisplayDocuments(invoices);
		
		// install must run after createDisplayDocuments, because it reads displayDocuments for the
		// rows.
		install();

		// Routes every "actionEvent:..." command set on buttons in this view to actionPerformed
		// below.
		setActionListener(this);

	}

	/**
	 * Installs the view with a list of invoices. 
	 */
	private void install() {
	
		// Both the backing document and the view components are cleared. Each reinstall after a
		// sort therefore starts empty before recreating every row's values under the same "_i"
		// names.
		document.clear();
		this.clear();
		
		// With no invoices, only a dialog is shown and no grid is built. redisplay still runs at
		// the end.
		if (invoices.getDocumentCount() < 1) {
			String message = application.getCaption("InvoiceCreation", "No invoices found matching time frame");
			this.showDialog(new ViewDialog((byte) 1, message.toString(), null));
		}			
		else {	
			RapidView rapidView = null;
			try {
				// The layout file is read again on every install. Failing to load it ends
				// construction or sorting with a RuntimeException, after the IOException has been
				// logged.
				rapidView = new RapidView(application, this, "EditInvoices.rav");
			} catch (IOException ex) {
				application.log(ex);
				throw new RuntimeException("Cannot load rav file: " + "EditInvoices.rav" + ". Reason: " + ex.getMessage());
			}
			
			rapidView.install(this);
			
			this.setCaption(application.getCaption("InvoiceCreation", "Invoice editing"));	
	
			// Flipped before each row, so row 0 uses Shaded1, row 1 uses Shaded2, and so on
			// alternately.
			boolean colored = true;
			int col = 0;
				
			// Header cells take columns 0 to 28. The named headers sit at even columns 2 to 28,
			// matching the row fields below; blank labels fill the edit-button column, the index
			// column and the odd spacer columns. Only the first eight named headers are sortable,
			// which covers exactly the names actionPerformed recognises.
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", STATUS), STATUS, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", EMPLOYEE), EMPLOYEE, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", PROJECT_TYPE), PROJECT_TYPE, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", BILLING_TYPE), BILLING_TYPE, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", PROJECT_STATE), PROJECT_STATE, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", PROJECT_NUMBER), PROJECT_NUMBER, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", DESCRIPTION), DESCRIPTION, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", CUSTOMER), CUSTOMER, true);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", INVOICE_AMOUNT), INVOICE_AMOUNT, false);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", INVOICE_TOTAL), INVOICE_TOTAL, false);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", ACTUAL_TIME), ACTUAL_TIME, false);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", ASSESSABLE_TIME), ASSESSABLE_TIME, false);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", TRAVEL_COSTS), TRAVEL_COSTS, false);
			makeTitleButton(col++, 1, " ", " ", false);
			makeTitleButton(col++, 1, application.getCaption("InvoiceCreation", THIRDPARTY_COSTS), THIRDPARTY_COSTS, false);
						
			
			// Formats are looked up once per install: project "Active" colours and invoice
			// "InvoiceStatus" colours. They are evaluated per row to tint the state and status
			// cells.
			ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
			DocumentTemplate projectTemplate = application.getTemplate("Default", "Project");
			ValueBasedFormats projectStateFormats = valueFormatContainer.getVisualFormat(application, projectTemplate, "Active");
			DocumentTemplate invoiceTemplate = application.getTemplate("Default", "InvoiceHeader");
			ValueBasedFormats invoiceStatusFormats = valueFormatContainer.getVisualFormat(application, invoiceTemplate, "InvoiceStatus");
			
			
			// Row 0 holds the header; data rows start at row 2.
			int row = 2; 			
			// Width of the read-only index field: the digit count of the invoice total plus one.
			// For example, 12 invoices give "12".length() + 1 = 3 text columns.
			int digitCount = Integer.toString(invoices.getDocumentCount()).length() + 1;
			
			// Rows follow displayDocuments order, which is the sortInvoices order until a header
			// sort reorders the list.
			for (int i = 0; i < displayDocuments.size(); i++) {
				int column = 0;
								
				// Each list entry is a link Value wrapping a display document built in
				// createDisplayDocuments, and it is resolved back to that document here.
				Document displayDocument = displayDocuments.get(i).documentLinkValue().checkDocument();
				
				String invoiceKey = null;
				try {
					// A lookup failure is only logged. invoiceKey then stays null, and the
					// button's action becomes "EditInvoice_null".
					invoiceKey = Links.getFirstKey(application, displayDocument.documentLinkValue("Invoice"));
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
				
				// Column 0 holds the edit button. Its action "EditInvoice_" plus the invoice key
				// is parsed in actionPerformed.
				addButton(
						new Geometry(1, 1, column++, row),
						null,
						"table_edit_i1_16.gif",
						application.getCaption("Tootip", "Edit invoice"),
						"actionEvent:EditInvoice_"+ invoiceKey ,
						"InvoiceList");
					
	
				colored = !colored;
				int bgColor = application.getSystemProperty("Shaded1").intValue();
				if (colored) bgColor = application.getSystemProperty("Shaded2").intValue();
	
				// read the values of the display document
				Value status = displayDocument.getValue(STATUS);
				Value editEmployee = displayDocument.getValue(EMPLOYEE);
				Value projectType = displayDocument.getValue(PROJECT_TYPE);
				Value billingType = displayDocument.getValue(BILLING_TYPE);
				Value projectActivity = displayDocument.getValue(PROJECT_STATE);
				Value projectNumber = displayDocument.getValue(PROJECT_NUMBER);				
				Value projectDescription = displayDocument.getValue(DESCRIPTION);
				Value customer = displayDocument.getValue(CUSTOMER);				
				// The project link's caption is replaced by the project number so the Number field
				// shows the number. The link is null when the invoice had no resolvable project.
				DocumentLink projectLink = displayDocument.documentLinkValue("Project");
				if (projectLink != null) {
					projectLink.setCaption(projectNumber.stringValue());
				}
				// Numbers come from the sums computed in createDisplayDocuments; they are not read
				// from the invoice again.
				double invoiceAmount = displayDocument.doubleValue(INVOICE_AMOUNT);
				double invoiceTotal = displayDocument.doubleValue(INVOICE_TOTAL);
				double actualTime = displayDocument.doubleValue(ACTUAL_TIME);
				double assTime = displayDocument.doubleValue(ASSESSABLE_TIME);
				double travelCosts = displayDocument.doubleValue(TRAVEL_COSTS);
				double thirdPartyCosts = displayDocument.doubleValue(THIRDPARTY_COSTS);
	
	
				
				// Invoice index
				document.addValue("Index_" + i, (byte) 0, false);
				// Per-row values are named with the row index as suffix. For example, row 3 uses
				// "Status_3" and "Travel_3", so names stay unique within the cleared document.
				document.setValue("Index_" + i, i+1);
				document.setProperty("Index_" + i, "Enabled", "0");
				document.setProperty("Index_" + i, "TextColumns", Integer.toString(digitCount));
				addField(new Geometry(1, 1, column, row), "Index_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				// Invoice Status
				document.addValue("Status_" + i, (byte) 0, false);
				document.setValue("Status_" + i, status);
				document.setProperty("Status_" + i, "ValueBasedFormats", "InvoiceStatus");
				document.setProperty("Status_" + i, "CaptionsCategory", "Value.InvoiceStatus");
				document.setProperty("Status_" + i, "Enabled", "0");
				document.setProperty("Status_" + i, "Collection", "InvoiceStatus");
				
				// The status cell takes the background of the matching status format. When no
				// format applies, it falls back to the stripe colour.
				ValueBasedFormat format = invoiceStatusFormats.evaluate(new Value(status), application.getApplicationValues());
				if (format != null) {
					addField(new Geometry(1, 1, column, row), "Status_" + i, "InvoiceList").setBackgroundColor(format.getBackgroundColor());
				}
	
				else {
					addField(new Geometry(1, 1, column, row), "Status_" + i, "InvoiceList").setBackgroundColor(bgColor);
				}
				
				column++;
				
				// Spacer cells at odd columns carry the stripe colour so the row shading is
				// continuous.
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Invoice edit employee 
				document.addValue("EditEmployee_" + i, (byte) 8, false);
				document.setValue("EditEmployee_" + i, editEmployee);
				document.setProperty("EditEmployee_" + i, "ShowPaste", "0");
				document.setProperty("EditEmployee_" + i, "ShowRemove", "0");
				document.setProperty("EditEmployee_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "EditEmployee_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
	
				// Project type			
				document.addValue("Type_" + i, (byte) 0, false);
				document.setValue("Type_" + i, projectType);
				document.setProperty("Type_" + i, "CaptionsCategory", "Value.TypeCommision");
				document.setProperty("Type_" + i, "Collection", "TypeCommision");
				document.setProperty("Type_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "Type_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;

				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Billing type
				document.addValue("BillingType_" + i, (byte) 0, false);
				document.setValue("BillingType_" + i, billingType);
				document.setProperty("BillingType_" + i, "CaptionsCategory", "Value.BillingType");
				document.setProperty("BillingType_" + i, "Collection", "BillingType");
				document.setProperty("BillingType_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "BillingType_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Project state
				document.addValue("Active_" + i, (byte) 0, false);
				document.setValue("Active_" + i, projectActivity);
				document.setProperty("Active_" + i, "CaptionsCategory", "Value.Active");
				document.setProperty("Active_" + i, "Collection", "Active");
				document.setProperty("Active_" + i, "Enabled", "0");
				
				// Same colour rule as the status cell, but using the project "Active" formats.
				ValueBasedFormat format2= projectStateFormats.evaluate(new Value(projectActivity), application.getApplicationValues());
				if (format2 != null) {
					addField(new Geometry(1, 1, column, row), "Active_" + i, "InvoiceList").setBackgroundColor(format2.getBackgroundColor());
				}
	
				else {
					addField(new Geometry(1, 1, column, row), "Active_" + i, "InvoiceList").setBackgroundColor(bgColor);
				}
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
	
				// Project Number			
				document.addValue("Number_" + i, (byte) 8, false);
				// Stores the captioned project link from above rather than the plain number
				// string.
				document.setValue("Number_" + i, projectLink);
				document.setProperty("Number_" + i, "TextColumns", "5");
				document.setProperty("Number_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "Number_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
	
				// Description
				document.addValue("Description_" + i, (byte) 0, false);
				document.setValue("Description_" + i, projectDescription);
				document.setProperty("Description_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "Description_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Customer			
				document.addValue("Customer_" + i, (byte) 8, false);
				document.setValue("Customer_" + i, customer);
				document.setProperty("Customer_" + i, "ShowPaste", "0");
				document.setProperty("Customer_" + i, "ShowRemove", "0");
				document.setProperty("Customer_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "Customer_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Invoice amount
				document.addValue("InvoiceAmount_" + i, (byte) 2, false);
				// Values are copied into separate per-row fields, all disabled, so the grid cannot
				// change the display documents or the invoices.
				document.setValue("InvoiceAmount_" + i, invoiceAmount);
				document.setProperty("InvoiceAmount_" + i, "SubType", "MONEY");
				document.setProperty("InvoiceAmount_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "InvoiceAmount_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Invoice Total
				document.addValue("InvoiceTotal_" + i, (byte) 2, false);
				document.setValue("InvoiceTotal_" + i, invoiceTotal);
				document.setProperty("InvoiceTotal_" + i, "SubType", "MONEY");
				document.setProperty("InvoiceTotal_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "InvoiceTotal_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Actual time
				document.addValue("ActTime_" + i, (byte) 2, false);
				// Duration fields use the DURATION subtype with days display turned off. The money
				// fields use the MONEY subtype.
				document.setValue("ActTime_" + i, actualTime);
				document.setProperty("ActTime_" + i, "SubType", "DURATION");
				document.setProperty("ActTime_" + i, "Enabled", "0");
				document.setProperty("ActTime_" + i, "ShowDays", "0");
				addField(new Geometry(1, 1, column, row), "ActTime_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Assessable time
				document.addValue("AssTime_" + i, (byte) 2, false);
				document.setValue("AssTime_" + i, assTime);
				document.setProperty("AssTime_" + i, "SubType", "DURATION");
				document.setProperty("AssTime_" + i, "Enabled", "0");
				document.setProperty("AssTime_" + i, "ShowDays", "0");
				addField(new Geometry(1, 1, column, row), "AssTime_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Travel costs
				document.addValue("Travel_" + i, (byte) 2, false);
				document.setValue("Travel_" + i, travelCosts);
				document.setProperty("Travel_" + i, "SubType", "MONEY");
				document.setProperty("Travel_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "Travel_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Thirdparty costs
				document.addValue("Third_" + i, (byte) 2, false);
				document.setValue("Third_" + i, thirdPartyCosts);
				document.setProperty("Third_" + i, "SubType", "MONEY");
				document.setProperty("Third_" + i, "Enabled", "0");
				addField(new Geometry(1, 1, column, row), "Third_" + i, "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				
				addSpace(new Geometry(1, 1, column, row), "InvoiceList").setBackgroundColor(bgColor);
				column++;
				
				// Each row ends with a spacer at column 29, one column past the last header cell.
				row++;
				
			}
		}
		
		// Runs in both branches, so the dialog-only case is also redisplayed.
		redisplay();
	}
	
	/**
	 * Method for sorting the invoice list. It works by having a {@link SortedMap} of a {@link SimpleCompoundComparable}, which holds the 
	 * sorting key, mapped to the invoice document. By giving the compare function via the SimpleCompoundComparable, 
	 * the map is sorted and its invoices are returned in that order.
	 * @param invoices |  the {@link CollectionDocument} holding the invoices to be sorted.
	 * @return sort |  the {@link CollectionDocument} holding the sorted invoices.
	 */
	private CollectionDocument sortInvoices(CollectionDocument invoices) {
		// Builds a new collection and leaves the input collection untouched.
		CollectionDocument sort = new CollectionDocument(application);
		SortedMap<SimpleCompoundComparable, Document> sortMap = new TreeMap<SimpleCompoundComparable, Document>();
		
		// Each invoice gets the key (type code, billing code, state code, invoice number).
		// Defaults are effort, effort billing and active, so an invoice without a project is keyed
		// A, C, A plus its number.
		for (int i = 0; i < invoices.getDocumentCount(); i++) {
			
			Document invoice = invoices.getDocument(i);
			
			String sortType = SORT_KEY_TYPE_EFFORT;
			String sortBilling = SORT_KEY_BILLING_EFFORT;
			String sortStatus = SORT_TYPE_STATE_ACTIVE;
			// stringValue of the Invoice value is the last key part. It ranks invoices within the
			// same type, billing and state group.
			String number = invoice.stringValue("Invoice");  	
			
			
			Document project = null;
			try {
				// A failing link lookup is logged, and the invoice keeps the default codes.
				project = invoice.followLink("Project", false);
			} catch (Exception ex) {
				application.log(ex);
			}
			
			if (project != null) {
				Value projectType = project.getValue("TypeCommision");
				
				// Starts as an empty-string Value, so a project without BillingType falls through
				// both comparisons and keeps the effort-billing code.
				Value billingType = new Value("");
				if (project.hasValue("BillingType")) {
					billingType = project.getValue("BillingType");
				}
				Value projectActivity = project.getValue("Active");
				

				// Only "Festpreis" and "Hosting" change the type code; every other non-null type
				// stays effort. For example, a "Hosting" project with BillingType equal to
				// TravelUtils.BILLING_NONE and ADVANCE activity gets key C, A, B plus its number.
				if (!projectType.isNull()) {
					if (projectType.stringValue().equals("Festpreis")) {
						sortType = SORT_KEY_TYPE_FIXED;
					}
					
					else if (projectType.stringValue().equals("Hosting")) {
						sortType = SORT_KEY_TYPE_HOSTING;
					}
				}
				
				
				// Compared against the TravelUtils constants, so the codes follow whatever strings
				// those constants hold.
				if (!billingType.isNull()) {
					if (billingType.stringValue().equals(TravelUtils.BILLING_FLAT)) {
						sortBilling = SORT_KEY_BILLING_FLAT;
					}
				
					else if (billingType.stringValue().equals(TravelUtils.BILLING_NONE)) {
						sortBilling = SORT_KEY_BILLING_NONE;
					}
				}
				
				
				
				// Only ProjectActivity.ADVANCE switches the state code; every other activity keeps
				// the active code.
				if (!projectActivity.isNull()) {
					if (projectActivity.stringValue().equals(ProjectActivity.ADVANCE.toString())) {
						sortStatus = SORT_TYPE_STATE_ADVANCE; 
					}
				}
			}
			
		
			SimpleCompoundComparable scc = new SimpleCompoundComparable(sortType, sortBilling, sortStatus, number);
			// The TreeMap orders entries through SimpleCompoundComparable. If two keys compare
			// equal, put replaces the earlier invoice, so only the later one remains in the
			// result.
			sortMap.put(scc, invoice);			
		
		}
		// Walking the key set yields the invoices in ascending key order, and they are appended to
		// the new collection in that order.
		Iterator<SimpleCompoundComparable> iterator = sortMap.keySet().iterator();

		while (iterator.hasNext()) {
			Document invoice = sortMap.get(iterator.next());
			sort.addDocument(invoice);
		}
		
		return sort;

	}


	/**
	 * The ExtendedActionListener implementation of this class handles the ActionEvents
	 * invoked by different controls within this view in order to navigate through
	 * the application or to refresh the view.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {

		// The current user is needed by Close and by the EditInvoice_ ownership checks.
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document user = projectile.getUser();
		
		String command = e.getActionCommand();
		
		if (command.equals("Close")) {
			// Close the view and set the invoice status back to no invoice
			this.application.close(this);
			
			// Walks the caller's collection, not the display list. It releases every invoice still
			// marked BEING_EDITED whose EditEmployee passes the compareTo test against the current
			// user's link, setting the invoice back to NO_INVOICE with an empty link.
			for (int i = 0; i < invoices.getDocumentCount(); i++) {
				Document invoice = invoices.getDocument(i);
				
				if (invoice.hasValue("EditEmployee") && invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.BEING_EDITED.toString()) && invoice.getValue("EditEmployee").compareTo((byte) 0, new Value(user.createDocumentLink()))) {
					invoice.setValue("EditEmployee", new Value(Value.TYPE_DOCUMENT_LINK));
					invoice.setValue("InvoiceStatus", InvoiceStatus.NO_INVOICE.toString());
					// Each released invoice is saved individually and then told that its rights
					// changed.
					invoice.save(true, false);
					invoice.rightsChanged();
				}
			}
		}
		
		// A separate if rather than else if. Close and Refresh are distinct commands, so at most
		// one of them runs.
		if (command.equals("Refresh")) {
			/*
			 * Close this view and open a new list view with the currently set parameters.
			 */
			this.application.close(this);
			// The new view recomputes everything: it reloads each invoice and re-sums line data
			// for the same Start and End. Sort state resets to unsorted.
			this.application.show(new InvoiceEditView(application, data, invoices));
		}

		

		else if (command.startsWith("EditInvoice_")) {
			// Takes everything after the first underscore. For example, "EditInvoice_4711" gives
			// "4711", and underscores inside the key are kept.
			String key = command.substring(command.indexOf("_") + 1);
			
			// The invoice is fetched again by key, so the checks below use its current stored
			// state rather than the display copy.
			DocumentLink invoiceLink = new DocumentLink("Default", "InvoiceHeader", new Value(key));
			
			Document invoice = application.getDocument(invoiceLink);
			
			// Editing is refused unless the invoice is NO_INVOICE, or it is BEING_EDITED and
			// EditEmployee passes the compareTo test against the current user's link.
			if (!invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.NO_INVOICE.toString()) && !(invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.BEING_EDITED.toString()) && invoice.getValue("EditEmployee").compareTo((byte) 0, new Value(user.createDocumentLink())))) {
				String message = application.getCaption("InvoiceCreation", "Access to invoice is restricted, editing is not permitted");
				this.showDialog(new ViewDialog((byte) 2, message.toString(), null));
			}
			
			else if (invoice.hasValue("EditEmployee")) {
				// Claims the invoice for the current user by setting the user link and
				// BEING_EDITED, then saves before opening it. The list itself is not rebuilt here;
				// its status cell changes only after Refresh or re-sorting.
				invoice.setValue("EditEmployee", user.createDocumentLink());
				invoice.setValue("InvoiceStatus", InvoiceStatus.BEING_EDITED.toString());
				invoice.save(true, false);
				this.application.show(invoice);	
			}
		}
		


		
		else if (e.getActionCommand().indexOf("Sort_") != -1) {
			// The command prefix fixes the direction. "ASC_Sort_Status" sets ascending and the
			// column STATUS; "DESC_Sort_Status" sets descending.
			this.sortAscending = e.getActionCommand().startsWith("ASC_");
			
			// Suffix tests against each sortable name. None of these names ends another's "Sort_"
			// suffix, so the order of the tests does not change the outcome.
			if (e.getActionCommand().endsWith("Sort_" + STATUS)) {
				sorting = STATUS;
			}
			
			else if (e.getActionCommand().endsWith("Sort_" + EMPLOYEE)) {
				sorting = EMPLOYEE;
			}

			
			else if (e.getActionCommand().endsWith("Sort_" + PROJECT_TYPE)) {
				sorting = PROJECT_TYPE;
			}
			
			else if (e.getActionCommand().endsWith("Sort_" + BILLING_TYPE)) {
				sorting = BILLING_TYPE;
			}
			
			else if (e.getActionCommand().endsWith("Sort_" + PROJECT_STATE)) {
				sorting = PROJECT_STATE;
			}	
			
			
			else if (e.getActionCommand().endsWith("Sort_" + PROJECT_NUMBER)) {
				sorting = PROJECT_NUMBER;
			}
			

			else if (e.getActionCommand().endsWith("Sort_" + DESCRIPTION)) {
				sorting = DESCRIPTION;
			}
			
			
			
			else if (e.getActionCommand().endsWith("Sort_" + CUSTOMER)) {
				sorting = CUSTOMER;
			}

			else {
				// An unknown column is only logged. The method returns before sorting or
				// reinstalling, and the earlier sortAscending change is kept.
				this.application.log(new NullPointerException("No Known Sorting: '" + e.getActionCommand() + "'"));
				return;
			}

			// The comparator orders display documents by the value named by sorting, which is why
			// the display documents use the same column constants as value names.
			Sorting currentSorting = new Sorting(this.sortingCaseSensitive,false);
			currentSorting.sort(this.sorting, this.sortAscending);
	
			// Reorders displayDocuments in place. Later reinstalls keep this order until another
			// sort.
			displayDocuments.sort(currentSorting.getComparator(application));
			// Rebuilds the grid in the new order. makeTitleButton reads sorting and sortAscending
			// to pick the header icons.
			this.install();
		}	
	}
	

	
	/**
	 * Method to generate title buttons, make them sortable if necessary.  
	 * @param x |  the x coordinate of the field.
	 * @param y |  the y coordinate of the field.
	 * @param caption |  the String caption of the field.
	 * @param name |  the String name of the field.
	 * @param sortable |  boolean indication if the button is sortable or not.
	 */
	private void makeTitleButton(int x, int y, String caption, String name, boolean sortable) {
		// The y argument is not used. Every header cell is placed in row 0 of the grid.
		Value headerColor = application.getSystemProperty("ListHeader");
		
		ViewComponent viewComponent = null;
		
		
		Geometry geo = new Geometry(1, 1, x, 0);
		
		if (sortable) {

			// Sortable headers become buttons with an empty action, which the branches below
			// replace.
			viewComponent = addButton(geo, caption, null, null, "", "InvoiceList");
		
			
			// Only the active column toggles. Ascending shows the ascending icon with a DESC_
			// action, descending shows the descending icon with an ASC_ action, and every other
			// sortable column shows the unsorted icon with an ASC_ action.
			if (sorting.equals(name)) {
				if (sortAscending) {
					((ButtonComponent) viewComponent).setImage("sort_asc_b1_lightgray_16.gif");
					((ButtonComponent) viewComponent).setOnAction("actionEvent:DESC_Sort_" + name);
					((LabelComponent) viewComponent).setToolTip(application.getCaption("TimeTracker", "Sort descending by") + " " + application.getCaption(caption));
				} 
				
				else {
					((ButtonComponent) viewComponent).setImage("sort_desc_b1_lightgray_16.gif");
					((ButtonComponent) viewComponent).setOnAction("actionEvent:ASC_Sort_" + name);
					((LabelComponent) viewComponent).setToolTip(application.getCaption("TimeTracker", "Sort ascending by") + " " + application.getCaption(caption));
				}
			} 
			
			else {
				((ButtonComponent) viewComponent).setImage("sort_unsorted_b1_lightgray_16.gif");
				((ButtonComponent) viewComponent).setOnAction("actionEvent:ASC_Sort_" + name);
				((LabelComponent) viewComponent).setToolTip(application.getCaption("TimeTracker", "Sort ascending by") + " " + application.getCaption(caption));
			}
		}

		
		else {
			// Non-sortable headers, including the blank spacer headers, are plain labels.
			viewComponent = addLabel(geo, caption, "InvoiceList");
		}

		((LabelComponent) viewComponent).setCaption(application.getCaption(caption));
		// All headers, sortable or not, share the ListHeader system colour.
		viewComponent.setBackgroundColor(headerColor);
		install(viewComponent);
	}
	




	/**
	 * Constructs the list of display documents, one for each of the
	 * loaded {@link InvoiceHeader} documents.
	 * 
	 * @param invoices | the collection of {@link Document}s of InvoiceHeaders
	 * @see InvoiceHeader
	 */
	private void createDisplayDocuments(CollectionDocument invoices) {
		// Replaces the whole list, so each call discards previous display documents and any
		// previous sort order.
		displayDocuments = new ValueListImpl(application);

		
		for (int i = 0; i < invoices.getDocumentCount(); i++) {

			Document invoice = invoices.getDocument(i);
			Document project = null;
			
			try {
				// Each invoice is reloaded first so status and amounts are current. If reload or
				// the project lookup throws, the error is logged and the row is built from
				// whatever the invoice holds.
				invoice.reload();
				project = invoice.followLink("Project", false);
			} catch (Exception ex) {
				application.log(ex);
			}

			// Invoice fields are read directly. The project-derived fields below keep their empty
			// defaults when no project was found.
			Value status = invoice.getValue("InvoiceStatus");
			Value editEmployee = invoice.getValue("EditEmployee");
			// Empty-string and empty-link defaults keep the display document fully populated for
			// invoices without a project.
			Value projectType = new Value("");
			Value billingType = new Value("");
			Value projectActivity = new Value("");
			Value projectNumber = new Value("");
			Value projectDescription = new Value("");
			Value customer = new Value(Value.TYPE_DOCUMENT_LINK);
			
			if (project != null) {
				projectType = project.getValue("TypeCommision");
				
				
				if (project.hasValue("BillingType")) {
					billingType = project.getValue("BillingType");
				}
				
				projectActivity = project.getValue("Active");
				projectNumber = project.getValue("Number");
				projectDescription = project.getValue("Description");
				customer = project.getValue("Customer");
			}

			double invoiceAmount = invoice.doubleValue("InvoiceAmount");
			double invoiceTotal = invoice.doubleValue("InvoiceTotal");
			
			// These four sums start at zero and grow only from lines whose Source is set. Lines
			// without a source, or with a source of another type, add nothing.
			double actualTime = 0;
			double assTime = 0;
			double travelCosts = 0;
			double thirdPartyCosts = 0;
			
			// Calculate Actual Time and Assessable Time by following source links			
			InvoiceHeader invUtil = new InvoiceHeader(invoice);
			
			// Get the invoice lines and calculate times etc. 
			CollectionDocument lines = invUtil.getLines();
			
			// Example: a Job line with trackings of 2.0/1.5 and 3.0/3.0 (Time/AssessableTime) plus
			// a Travel line with AmountExternal 120 gives actual 5.0, assessable 4.5 and travel
			// 120.
			for (int l = 0; l < lines.getDocumentCount(); l++) {
				Document lineDoc = lines.getDocument(l);
				
				// The source link's type selects the branch: "Job", "Travel" or
				// "ForeignInvoiceLine".
				if (!lineDoc.getValue("Source").isNull()) {
					if (lineDoc.documentLinkValue("Source").getType().equals("Job")) {
												
						Document job = null;
						
						try {
							job = lineDoc.followLink("Source", false);
						} catch (Exception ex) {
							application.log(ex);
						}
						
						if (job != null) {
							// Time trackings of the job are limited to the view's start and end.
							// Each Time and AssessableTime is added to the invoice totals.
							CollectionDocument tts = BillingUtils.getTimeTrackings(job, null, start, end, false, true, null);
							for (int t = 0; t < tts.getDocumentCount(); t++) {
								Document ttDoc = tts.getDocument(t);
								actualTime += ttDoc.doubleValue("Time");
								assTime += ttDoc.doubleValue("AssessableTime");
							}		
						}					
					}
					
					else if (lineDoc.documentLinkValue("Source").getType().equals("Travel")) {
						// Travel and foreign-invoice lines add the line's own AmountExternal, not
						// data from the linked source.
						travelCosts += lineDoc.doubleValue("AmountExternal");
					}
					
					else if (lineDoc.documentLinkValue("Source").getType().equals("ForeignInvoiceLine")) {
						thirdPartyCosts += lineDoc.doubleValue("AmountExternal");
					}
				}
			}


			// Put the data to the document
			Document displayDocument = new DocumentImpl(application);
			// The value types and subtypes are declared before any values are set. The Invoice
			// link is what install resolves for the edit button key.
			displayDocument.addValue("Invoice", new Value(Value.TYPE_DOCUMENT_LINK), true);
			displayDocument.addValue("Project", new Value(Value.TYPE_DOCUMENT_LINK), false);
			displayDocument.addValue(STATUS, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(EMPLOYEE, new Value(Value.TYPE_DOCUMENT_LINK), false);
			displayDocument.addValue(PROJECT_TYPE, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(BILLING_TYPE, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(PROJECT_STATE, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(PROJECT_NUMBER, new Value(Value.TYPE_STRING), false);	
			displayDocument.addValue(DESCRIPTION, new Value(Value.TYPE_STRING), false);
			displayDocument.addValue(CUSTOMER, new Value(Value.TYPE_DOCUMENT_LINK), false);
			displayDocument.addValue(INVOICE_AMOUNT, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(INVOICE_AMOUNT, "SubType", new Value("MONEY"));
			displayDocument.addValue(INVOICE_TOTAL, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(INVOICE_TOTAL, "SubType", new Value("MONEY"));
			displayDocument.addValue(ACTUAL_TIME, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(ACTUAL_TIME, "SubType", new Value("DURATION"));
			displayDocument.addValue(ASSESSABLE_TIME, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(ASSESSABLE_TIME, "SubType", new Value("DURATION"));
			displayDocument.addValue(TRAVEL_COSTS, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(TRAVEL_COSTS, "SubType", new Value("MONEY"));
			displayDocument.addValue(THIRDPARTY_COSTS, new Value(Value.TYPE_DOUBLE), false);
			displayDocument.setProperty(THIRDPARTY_COSTS, "SubType", new Value("MONEY"));
			
			// The project link is set only when a project was found; otherwise the empty link from
			// the declaration remains.
			displayDocument.setValue("Invoice", invoice.createDocumentLink());
			if (project != null) {
				displayDocument.setValue("Project", project.createDocumentLink());
			}
			displayDocument.setValue(STATUS, status);
			displayDocument.setValue(EMPLOYEE, editEmployee);
			displayDocument.setValue(PROJECT_TYPE, projectType);
			displayDocument.setValue(BILLING_TYPE, billingType);
			displayDocument.setValue(PROJECT_STATE, projectActivity);
			displayDocument.setValue(PROJECT_NUMBER, projectNumber);	
			displayDocument.setValue(DESCRIPTION, projectDescription);
			displayDocument.setValue(CUSTOMER, customer);
			displayDocument.setValue(INVOICE_AMOUNT, invoiceAmount);
			displayDocument.setValue(INVOICE_TOTAL, invoiceTotal);
			displayDocument.setValue(ACTUAL_TIME, actualTime);
			displayDocument.setValue(ASSESSABLE_TIME, assTime);
			displayDocument.setValue(TRAVEL_COSTS, travelCosts);
			displayDocument.setValue(THIRDPARTY_COSTS, thirdPartyCosts);

			// The display document is wrapped in a link Value so the list can hold it and the
			// framework comparator can sort it.
			displayDocuments.add(new Value(new DocumentLink(displayDocument)));
		}
	}


}
