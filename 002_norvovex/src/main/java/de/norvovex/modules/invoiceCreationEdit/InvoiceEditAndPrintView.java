/*
 * Lists the invoices created or loaded for the given input and lets the user edit them, print them
 * or their time sheets, and include them in billing. The constructor gets the invoice collection
 * from InvoiceCreationView.createInvoices and writes display-only "Current..." values onto each
 * invoice through createDisplayDocuments. It then calls install, which builds the layout from a
 * rav file and adds an invoice grid. The grid's columns come from generateColumnConfig, and its
 * row actions depend on ACL menu entries. Row and dialog actions come back to actionPerformed,
 * which finds the clicked invoice, keeps the edit lock through InvoiceStatus and EditEmployee, and
 * rebuilds the whole view on refresh or after an include. The default output format is kept in
 * user preferences under one key, which install, the time sheet print and the format selector all
 * use.
 */
package de.norvovex.modules.invoiceCreationEdit;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.charts.invoice.ReportTimeSheet;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.InvoicePrintOut;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * View for editing and printing out invoices.
 */
public class InvoiceEditAndPrintView extends View implements ExtendedActionListener
{
	/**
	 * Set only when install finds at least one invoice; with an empty result it stays null.
	 */
	RapidView 				rapidView 			= null;
	private static final String 	INVOICE_QUERY 		= "InvoicesNotIncluded";
	/**
	 * Prefix plus DEFAULT_OUTPUT_FORMAT forms the preference key for the output format; the bare
	 * DEFAULT_OUTPUT_FORMAT also names the document field bound to the format selector.
	 */
	private static final String 	USER_PREF_PREFIX	= "projectile.views.invoiceEditAndPrintView.";
	private static final String 	DEFAULT_OUTPUT_FORMAT	= "DefaultOutputFormat";	
	private UserPreferences 		userPreferences;
	/**
	 * Passed to createInvoices and handed on again whenever the view rebuilds itself.
	 */
	private boolean 				create; // whether to create or to load the invoices
	/**
	 * The same documents are bound to the grid, filled by createDisplayDocuments and walked on
	 * Close to release edit locks.
	 */
	private CollectionDocument 		invoices;


	/**
	 * Kept so Refresh and IncludeInvoice can build a fresh view with the same parameters.
	 */
	private Document inputData;
	
	/**
	 * constructor of invoice view
	 * @param application
	 * @param inputData
	 * @param create
	 */
	public InvoiceEditAndPrintView(Application application, Document inputData, boolean create)
	{
		super(application);
		this.inputData = inputData;
		this.create = create;
		
		// The invoices must exist before createDisplayDocuments and install, which both read this
		// field.
		invoices = InvoiceCreationView.createInvoices(application, inputData, create);
		userPreferences = application.getComponentOfType(UserPreferences.class);
		
		getDocument(true);
		// Display values are computed before install binds the collection, so the "Current..."
		// columns have data on first display.
		this.createDisplayDocuments(invoices);
		install();
		
		// Row actions and rav-layout actions arrive as commands in actionPerformed.
		setActionListener(this);
	}

	/**
	 * Installs and opens the view to view and print invoices.
	 */
	private void install()
	{
		// Document values and components are cleared first, so install always starts from an empty
		// view.
		document.clear();
		clear();
		
		// With no invoices only a dialog is shown: no layout, grid or format selector is set up,
		// but redisplay still runs.
		if (invoices.getDocumentCount()< 1)
		{
			String message = application.getCaption("InvoiceCreation", "No invoices found matching time frame");
			showDialog(new ViewDialog((byte)1, message.toString(), null));
		}
		else
		{
			try
			{
				// A failure to load the layout is logged and then rethrown unchecked, so
				// construction fails instead of showing a view without components.
				rapidView = new RapidView(application, this, "EditAndPrintInvoices.rav");
			}
			catch (IOException ex1)
			{
				application.log(ex1);
				throw new RuntimeException ("Cannot load rav file: " +"EditAndPrintInvoices.rav" + ". Reason: " + ex1.getMessage());
			}

			rapidView.install(this);		
			setCaption (application.getCaption("InvoiceCreation", "Invoice editing"));
			
			// Uses the stored preference when it exists and is not null; otherwise RTF is the
			// default. PrintTimeSheet applies the same fallback.
			Value outputFormat = userPreferences.get(USER_PREF_PREFIX + DEFAULT_OUTPUT_FORMAT);
			if(outputFormat==null || outputFormat.isNull())
				outputFormat = new Value("RTF", Value.TYPE_STRING);
			document.addValue(DEFAULT_OUTPUT_FORMAT , outputFormat, false);
			// The selector's choices come from the Chart_DisplayMode collection; confirming a
			// choice fires selectDefaultOutputFormat, which stores it.
			document.setProperty(DEFAULT_OUTPUT_FORMAT, "Collection", new Value ("Chart_DisplayMode"));
			document.setProperty(DEFAULT_OUTPUT_FORMAT, "onConfirm", new Value ("actionEvent:selectDefaultOutputFormat"));
			document.addValue("InvoiceList", (byte)7, false);
			// The toolbar flags below enable only sorting and list tags and hide cut, remove,
			// delete, paste, new, find and invert, so rows cannot be changed from the grid.
			document.setProperty("InvoiceList","Type",new Value("COLLECTION"));
			document.setProperty("InvoiceList","ShowSort",new Value("1"));
			document.setProperty("InvoiceList","ShowListTag",new Value("1"));
			document.setProperty("InvoiceList","ShowCut",new Value("0"));
			document.setProperty("InvoiceList","ShowRemove",new Value("0"));
			document.setProperty("InvoiceList","ShowDelete",new Value("0"));
			document.setProperty("InvoiceList","ShowPaste",new Value("0"));
			document.setProperty("InvoiceList","ShowNew",new Value("0"));
			document.setProperty("InvoiceList","ShowFind",new Value("0"));
			document.setProperty("InvoiceList","ShowInvert",new Value("0"));
			// The grid shows the same invoice documents that createDisplayDocuments filled with
			// display values.
			document.setValue("InvoiceList",new Value(invoices.getCollection()));
			
			// The component for this field comes from the rav layout installed above; the cast
			// expects it to be a FieldComponent.
			FieldComponent gridField = (FieldComponent)get("InvoiceList");
			ListConfig listConfig = new ListConfig();
			listConfig = new ListConfig();
			// Opening a row fires EditInvoice; actionPerformed then finds the row through
			// CurrentlyOpenedEntry.
			listConfig.setOpenAction ("actionEvent:EditInvoice");
			listConfig.setRowsClickable (true);
			listConfig.setShowSum (true);
			listConfig.setShowCheckBox (false);
			listConfig.setShowIcon (false);
			listConfig.setEnableColumnHide (true);
			
			// Add row actions
			RowAction rowAction;

			// Each row action is added only when the ACL check for its menu entry key passes, so a
			// user may see any subset of the three.
			if(application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListPrintInvoice"), true))
			{
				String action;
				LocalizedString caption;
				
				action			= "actionEvent:PrintInvoice";
				caption 		= new LocalizedString("InvoiceCreation", "Print invoice");

				// The text after "actionEvent:" is the command string that actionPerformed
				// compares.
				rowAction = new RowAction ("PrintInvoice", "bill", caption, action);
				listConfig.addRowAction (rowAction);
			
			}
			if(application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListPrintTimeSheet"), true))
			{
				String action;
				LocalizedString caption;
				
				action			= "actionEvent:PrintTimeSheet";
				caption 		= new LocalizedString("InvoiceCreation", "Print time sheet");

				rowAction = new RowAction ("PrintTimeSheet", "billred", caption, action);
				listConfig.addRowAction (rowAction);
			
			}
			if(application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListInclude"), true))
			{
				String action;
				LocalizedString caption;
				action 			= "actionEvent:IncludeInvoice";
				caption 		= new LocalizedString("Document", "AddInvoice");
				rowAction = new RowAction ("IncludeInvoice", "ok", caption, action);
				listConfig.addRowAction (rowAction);
			}
			
			gridField.setListConfig (listConfig);			
			gridField.setColumnConfig(generateColumnConfig());
		}
		
		redisplay();
	}

	
	/**
	 * generate ColumnConfig
	 * @return SimpleColumnConfig
	 */
	private ColumnConfig generateColumnConfig()
	{
		// Builds the grid columns in display order, all unsorted. Each column key is an invoice
		// field. The project-derived "Current..." keys are formatted with the matching Project
		// template field, and the others with InvoiceHeader template fields.
		SimpleColumnConfig scc = new SimpleColumnConfig (application);
		ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
		DocumentTemplate projectTemplate = application.getTemplate("Project");
		// Visual formats for the project's Active field, used by the CurrentProjectActive column;
		// the only other column with visual formats is InvoiceStatus.
		ValueBasedFormats	projectStateFormats = valueFormatContainer.getVisualFormat(application, projectTemplate, "Active");
		
		DocumentTemplate invoiceTemplate = application.getTemplate("InvoiceHeader");
		ValueBasedFormats	invoiceStatusFormats = valueFormatContainer.getVisualFormat(application, invoiceTemplate, "InvoiceStatus");
		
		ListColumn col;
		col = new ListColumn("InvoiceStatus", new LocalizedString("Document", "InvoiceStatus"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "InvoiceStatus"), invoiceStatusFormats, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("EditEmployee", new LocalizedString("Document", "EditEmployee"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "EditEmployee"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("ProcessingState", new LocalizedString("Document", "ProcessingState"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "ProcessingState"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		// The key matches the value written in createDisplayDocuments, while caption and format
		// use the project template's TypeCommision field.
		col = new ListColumn("CurrentProjectTypeCommission", new LocalizedString("Document", "TypeCommision"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(projectTemplate, "TypeCommision"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("CurrentProjectBillingType", new LocalizedString("Document", "BillingType"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(projectTemplate, "BillingType"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("CurrentProjectActive", new LocalizedString("InvoiceCreation", "Project state"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(projectTemplate, "Active"), projectStateFormats, ColumnType.VALUE, null, false, null, null);
		scc.add(col);

		col = new ListColumn("CurrentProjectNumber", new LocalizedString("Document", "Number"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(projectTemplate, "Number"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("DateBegin", new LocalizedString("Document", "DateBegin"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "DateBegin"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("DateEnd", new LocalizedString("Document", "DateEnd"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "DateEnd"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		col = new ListColumn("CurrentProjectDescription", new LocalizedString("Document", "Description"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(projectTemplate, "Description"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		// CurrentCustomer holds the project's customer link but is formatted with the invoice
		// template's Customer field.
		col = new ListColumn("CurrentCustomer", new LocalizedString("Document", "Customer"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "Customer"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		col = new ListColumn("InvoiceAmount", new LocalizedString("Document", "Net"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "InvoiceAmount"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		col = new ListColumn("InvoiceTotal", new LocalizedString("Document", "InvoiceTotal"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "InvoiceTotal"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		// The time and cost sums computed in createDisplayDocuments are formatted with invoice
		// template fields of the same names.
		col = new ListColumn("CurrentActualTime", new LocalizedString("InvoiceCreation", "Actual time"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "CurrentActualTime"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);

		col = new ListColumn("CurrentAssTime", new LocalizedString("InvoiceCreation", "Assessable time"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "CurrentAssTime"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("CurrentTravelCosts", new LocalizedString("InvoiceCreation", "Travel costs"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "CurrentTravelCosts"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("CurrentThirdPartyCosts", new LocalizedString("InvoiceCreation", "Thirdparty costs"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "CurrentThirdPartyCosts"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("CurrentContractAmount", new LocalizedString("Document", "Contract"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "CurrentContractAmount"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		col = new ListColumn("CurrentPaymentPlan", new LocalizedString("Document", "PaymentPlan"), SortOrder.UNSORTED, 
				new TemplateBasedValueFormat(invoiceTemplate, "CurrentPaymentPlan"), null, ColumnType.VALUE, null, false, null, null);
		scc.add(col);
		
		return scc;
	}

	/**
	 * Handles the actions of this view: closing, refreshing, editing, printing and including invoices.
	 */
	@Override
	public void actionPerformed(ActionEvent e) throws Exception
	{
		// The user document is compared with EditEmployee and written into it when an edit lock is
		// taken or released.
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document user = projectile.getUser();
		String command = e.getActionCommand();
		// The source view is used as the event source for printing, to read the chosen output
		// format, and is closed after an include.
		View view = (View)e.getSource();
		
		Document invoice = null;
						
		// resolve the invoice of the selected row
		if (command.equals("EditInvoice") || command.equals("PrintInvoice") || command.equals("PrintTimeSheet")
				|| command.equals("IncludeInvoice"))
		{
			// Only the four row commands read the clicked row; for every other command invoice
			// stays null.
			Value displayDocument = CurrentlyOpenedEntry.getValue(application);
			invoice = application.getDocument(displayDocument.documentLinkValue());
		} 
		
		// close view
		if(command.equals("Close"))
		{
			// Closes the view first, then walks every listed invoice to release locks held by this
			// user.
			application.close(this);
			// release invoices that are being edited by the current user
			for(int i=0; i<invoices.getDocumentCount(); i++)
			{
				Document invoiceDoc = invoices.getDocument(i);
				// Reloading makes the check use the last saved status and editor rather than the
				// values loaded when the view was built.
				invoiceDoc.reload();
				// The lock is released only if the invoice is BEING_EDITED and EditEmployee
				// compares equal to the current user's link; locks of other employees are left
				// untouched.
				if(invoiceDoc.hasValue("EditEmployee") 
						&& invoiceDoc.stringValue("InvoiceStatus").equals(InvoiceStatus.BEING_EDITED.toString()) 
						&& invoiceDoc.getValue("EditEmployee").compareTo((byte)0,new Value(user.createDocumentLink())))
				{
					// Clearing the editor and setting NO_INVOICE lets any user edit the invoice
					// again; the document is saved and its rights are refreshed.
					invoiceDoc.setValue("EditEmployee", new Value(Value.TYPE_DOCUMENT_LINK));
					invoiceDoc.setValue("InvoiceStatus", InvoiceStatus.NO_INVOICE.toString());
					invoiceDoc.save(true, false);
					invoiceDoc.rightsChanged();
				}
				
			}
		}
		
		// refresh invoice list
		if (command.equals("Refresh"))
		{
			// The else-if chain starts here; a refresh closes this view and builds a new one,
			// which re-runs createInvoices and recomputes all display values.
			application.close(this);
			application.show(new InvoiceEditAndPrintView(application, inputData, create));
		}

		// show selected invoice, check for being edited
		// (by another employee) or billed or cancelled
		else if (command.equals("EditInvoice") && invoice!=null)
		{
			// invoice available for editing if: being edited by user or first edit (no invoice status)
			if(invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.NO_INVOICE.toString()) || 
					(invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.BEING_EDITED.toString()) &&
							invoice.getValue("EditEmployee").compareTo((byte)0,new Value(user.createDocumentLink()))))
			{
				// all good. update being edited status and show invoice
				if(invoice.hasValue("EditEmployee"))
				{
					// Editing is allowed when the status is NO_INVOICE, or BEING_EDITED by this
					// user. The lock is saved before the invoice is shown so that other users find
					// it taken. For example, an invoice BEING_EDITED by another employee falls
					// through to the restriction dialog.
					invoice.setValue("EditEmployee", user.createDocumentLink());
					invoice.setValue("InvoiceStatus", InvoiceStatus.BEING_EDITED.toString());
					invoice.save(true, false);
					application.show(invoice);
				}
			}
			else if(invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.BILLED.toString()) || 
					invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.CANCELLED.toString()))
			{
				// invoice billed or cancelled. show invoice
				application.show(invoice);
			}
			else
			{
				// someone is already editing the invoice or the invoice is restricted for changes
				String message = application.getCaption("InvoiceCreation", "Access to invoice is restricted, editing is not permitted");
				// Reached for BEING_EDITED invoices held by someone else and for any status not
				// handled above.
				showDialog(new ViewDialog((byte)2, message.toString(), null));
			}
		}

		// print invoice
		else if (e.getActionCommand().equals("PrintInvoice"))
		{
			// print the invoice and submit
			ActionEvent actionEvent = new ActionEvent(view, 0, "Print");
			// The printout gets a new "Print" event whose source is the triggering view;
			// afterwards a Submit reply is set.
			InvoicePrintOut.readAction(this, invoice, actionEvent);
			ActionReply reply = new ActionReply(ReloadInfo.Submit, null, Severity.Info);
			application.setActionReply(reply);
		}

		// print time sheet
		else if (e.getActionCommand().equals("PrintTimeSheet") && invoice!=null)
		{
			// Same fallback as install: use the stored format, or RTF if none is set.
			Value outputFormat = userPreferences.get(USER_PREF_PREFIX + DEFAULT_OUTPUT_FORMAT);
			if(outputFormat==null || outputFormat.isNull())
				outputFormat = new Value("RTF", Value.TYPE_STRING);			
			
			// Builds AssessmentChart parameters for a ReportTimeSheet run whose input collection
			// holds exactly one link, the clicked invoice, with Start set to the current time.
			Document parameters = application.createDocument("AssessmentChart");
			parameters.setValue("ChartAction","ReportTimeSheet");
			parameters.setValue("Display",outputFormat.stringValue());
			parameters.setValue("Inputdata",new Value((byte)7));
			parameters.getValue("Inputdata").collectionValue().add(new Value(invoice.createDocumentLink()));
			parameters.setValue("ReportSelection",new Value(Value.TYPE_STRING));
			parameters.setValue("Start",new DateTime());
			
			ReportTimeSheet chart = new ReportTimeSheet(application);
			// The chart is produced with this view as its target, in the chosen output format.
			chart.doChart(new DocumentBasedChartParameters(parameters), this);
			
			ActionReply reply = new ActionReply(ReloadInfo.Submit, null, Severity.Info);
			application.setActionReply(reply);
		}	
		
		// include invoice in being billed list
		else if (e.getActionCommand().equals("IncludeInvoice") && invoice!=null)
		{						
			// add invoice document to being billed list. see action method in invoice view
			application.showDocument(invoice);
			
			// Including is delegated to the invoice's own view: showDocument opens it, the view is
			// looked up by the invoice link, and its IncludeInvoice action runs.
			View invoiceView = application.getViewManager().getViewForDocument(new DocumentLink(invoice));
			application.performViewAction(invoiceView, "actionEvent:IncludeInvoice");
			// show message and reload this view
			ActionReply reply = null;
			// If that view has a log view, the log text is returned as an error without a reload;
			// otherwise the page is reloaded.
			LogView lv = invoiceView.getLogView();
			if (lv!=null) {
				MemoryLog log = lv.getLog();
				reply = new ActionReply (ReloadInfo.NoReload,  log.toString(application), Severity.Error);
			}
			else {
				reply = new ActionReply(ReloadInfo.ReloadPage, null, Severity.Info);
			}
			
			// The invoice view, the source view and this view are closed, and a fresh view is
			// shown so the list reflects the include.
			application.close(invoiceView);
			application.setActionReply(reply);
			
			application.close(view);
			application.close(this);
			application.show(new InvoiceEditAndPrintView(application, inputData, create));
		}

		else if (e.getActionCommand().equals("selectDefaultOutputFormat"))
		{
			// Copies the format field's value from the source view's document into preferences;
			// install and PrintTimeSheet read it next time.
			userPreferences.set(USER_PREF_PREFIX + DEFAULT_OUTPUT_FORMAT , view.getDocument().getValue(DEFAULT_OUTPUT_FORMAT));
		}
	}

	/**
	 * Sets the project data and the summed times and costs of each invoice as display values.
	 */
	private void createDisplayDocuments(CollectionDocument invoices) {
		// For each invoice, reloads it, follows its Project link and sums its lines. The results
		// are written onto the invoice under the "Current..." keys that the grid columns display;
		// this method does not save them.
		for(int i=0; i<invoices.getDocumentCount(); i++)
		{
			Document invoice = invoices.getDocument(i);
			
			Document project = null;
			try 
			{
				// A failure to reload or to follow the link is only logged; the invoice then keeps
				// the defaults below, which are empty strings and an empty customer link.
				invoice.reload();
				project = invoice.followLink("Project", false);
			}
			catch(Exception ex)
			{
				application.log(ex);
			}
			Value projectType = new Value("");
			Value billingType = new Value("");
			Value projectActivity = new Value("");
			Value projectNumber = new Value("");
			Value projectDescription = new Value("");
			Value customer = new Value(Value.TYPE_DOCUMENT_LINK);
			
			if(project!=null)
			{
				projectType = project.getValue("TypeCommision");
				// BillingType is taken only when the project has it; otherwise the empty default
				// stays.
				if(project.hasValue("BillingType"))
					billingType = project.getValue("BillingType");
				projectActivity = project.getValue("Active");
				projectNumber = project.getValue("Number");
				projectDescription = project.getValue("Description");
				customer = project.getValue("Customer");
			}
			
			double actualTime = 0;
			double assTime = 0;
			double travelCosts = 0;
			double thirdPartyCosts = 0;
			double contractAmount = 0;
			double paymentPlan = 0;
			InvoiceHeader invUtil = new InvoiceHeader(invoice);
			// time frame for filtering the time trackings of job lines
			DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame(invoice);
			DateTime start = timeFrame[0];
			DateTime end = timeFrame[1];
			
			CollectionDocument lines = invUtil.getLines();
			for(int l=0; l<lines.getDocumentCount(); l++)
			{
				Document lineDoc = lines.getDocument(l);
				// Lines without a Source are skipped; the Source link's type picks the sum the
				// line adds to, and other types are ignored.
				if (!lineDoc.getValue("Source").isNull())
				{
					if(lineDoc.documentLinkValue("Source").getType().equals("Job"))
					{
						Document job = null;
						try
						{
							job = lineDoc.followLink("Source", false);
						}
						catch(Exception ex)
						{
							application.log(ex);
						}
						if(job!=null)
						{
							// Sums the job's time trackings within start and end. For example,
							// trackings of Time 2.5/AssessableTime 2.0 and 1.5/1.0 give 4.0 actual
							// and 3.0 assessable.
							CollectionDocument tts = BillingUtils.getTimeTrackings(job, null, start, end, false, true, null);
							for(int t=0; t<tts.getDocumentCount(); t++)
							{
								Document ttDoc = tts.getDocument(t);
								actualTime += ttDoc.doubleValue("Time");
								assTime += ttDoc.doubleValue("AssessableTime");
							}
						}
					}
					else if(lineDoc.documentLinkValue("Source").getType().equals("Travel"))
						travelCosts += lineDoc.doubleValue("AmountExternal");
					else if(lineDoc.documentLinkValue("Source").getType().equals("ForeignInvoiceLine"))
						thirdPartyCosts += lineDoc.doubleValue("AmountExternal");
					else if(lineDoc.documentLinkValue("Source").getType().equals("Contract"))
						contractAmount += lineDoc.doubleValue("AmountExternal");
					else if(lineDoc.documentLinkValue("Source").getType().equals("PaymentPlan"))
						paymentPlan += lineDoc.doubleValue("AmountExternal");
				}
			}
			
			// Set on the in-memory invoice documents that the grid collection shares.
			invoice.setValue("CurrentProjectTypeCommission", projectType);
			invoice.setValue("CurrentProjectActive", projectActivity);
			invoice.setValue("CurrentProjectBillingType", billingType);
			invoice.setValue("CurrentProjectNumber", projectNumber);
			invoice.setValue("CurrentProjectDescription", projectDescription);
			invoice.setValue("CurrentCustomer", customer);
			invoice.setValue("CurrentActualTime", actualTime);
			invoice.setValue("CurrentAssTime", assTime);
			invoice.setValue("CurrentTravelCosts", travelCosts);
			invoice.setValue("CurrentThirdPartyCosts", thirdPartyCosts);
			invoice.setValue("CurrentContractAmount", contractAmount);
			invoice.setValue("CurrentPaymentPlan", paymentPlan);

		}
	}
}
