/*
 * Builds the billing preparation screen for one project and turns what the user marks there into
 * invoice lines. The layout methods add named values to the preparation document and place view
 * components bound to those names in a BorderView tab, using names such as Process_<key>Plan and
 * Job_<key>Billed. fillJobData later adds plan, actual and billed figures only to such names that
 * already exist, so the layout calls must come first. createInvoice and createRebate write invoice
 * lines and rebates from the prepared collections, while checkTimes and getRebateableAmount supply
 * the checks and base amounts they need.
 */
package de.norvovex.modules.billingPreparation;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Position;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every member is static and the only class-level fields are two constants, so the helpers share
 * data solely through the Document, view and collections passed to them.
 */
public class BillingPreparationUtils {
	
	/**
	 * Width in text columns given through the TextColumns property to the plan, actual, billed,
	 * plan-minus-billed and can-be-billed fields created by addProcessFields and addJobsGrid.
	 */
	public static final int textCols = 12;
	/**
	 * Decimal places used for the Precision property of the process hour fields, for rounding job
	 * hours in addJobsGrid and for rounding rebate amounts in createInvoice; with 2, a value of
	 * 12.3456 becomes 12.35.
	 */
	public static final int precision = 2; 

	/**
	 * Lays out the top block of a billing tab: a project overview table with the Project field, a
	 * label row and a value row for order, billing and invoice amounts plus last save and last
	 * user, then a button table with this tab's Save button and the invoice button. The tab name
	 * picks which all-flag columns appear: three for JobTimes and Costs, two for PaymentPlans,
	 * none for any other tab.
	 */
	public static void addInfoView( BorderView view, Document document, String tab, Document project, Document callingInvoice ) {
		
		int column = 0;
		// Layout starts at grid row 4; the counter then reaches 5 for the captions, 6 for the
		// values, 7 for the button table and 8 for the buttons.
		int row = 4;
		
		TableComponent tableComp = view.getTabTable(tab);
		Application application = view.getApplication();
		
		// System property used as the background of the overview table; addProcessFields uses
		// Shaded1 for its blocks instead.
		Value shaded2 = application.getSystemProperty("Shaded2");
		
		String projectCurrency = "";
		
		// A missing or unreadable currency is only logged and leaves projectCurrency empty, so the
		// amount captions then end in an empty pair of brackets.
		try {
			
			Document projectCurrencyDoc = project.followLink( "ProjectCurrency", false );
			if (projectCurrencyDoc != null) {
					Currency currency = new Currency( projectCurrencyDoc );
					projectCurrency = currency.getPrintConstant();
			}
		
		} catch (Exception ex) {
			
			application.log(ex);
			
		}
						
		// Each block uses two names: the outer table placed in the tab and the inner table created
		// inside it that carries the toggle caption and holds the components. Both include the tab
		// name, so every tab gets its own pair.
		String table = "ProjectTable" + tab;
		
		String projectTable = "ProjectTable2" + tab;
		
		view.addTable( table, new Geometry(0,	0, 0, row), tableComp, tab);
		
		ViewComponent component = view.createViewComponent( (byte) 7, projectTable, column, row,  1, 1,	tab, table);
		((TableComponent) component).setToggleCaption( application.getCaption("Billing", "Project overview") );
		((TableComponent) component).setBackgroundColor( shaded2 );
		
		component = view.createViewComponent( (byte) 3, "Project", column, row++,  1, 1,	tab, projectTable);

		// Each caption spans two columns; the three amount captions end in the project currency in
		// brackets, and the trailing blanks only pad the text.
		component = view.createViewComponent( (byte) 1, "UL0", column++, row,  2, 1,	tab, projectTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "OrderAmount") + "&nbsp;[" + projectCurrency + "]    ");
		
		component = view.createViewComponent( (byte) 1, "UL1", column++, row,  2, 1,	tab, projectTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "BillingAmount") + "&nbsp;[" + projectCurrency + "]    ");
		
		component = view.createViewComponent( (byte) 1, "UL2", column++, row,  2, 1,	tab, projectTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "InvoiceAmount") + "&nbsp;[" + projectCurrency + "]    ");
		
		component = view.createViewComponent( (byte) 1, "UL3", column++, row,  2, 1,	tab, projectTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "LastSave") + "           ");
		
		component = view.createViewComponent( (byte) 1, "UL4", column++, row,  2, 1,	tab, projectTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "LastUser") + "    ");
		
		// JobTimes and Costs get three flag captions (report, checked, bill) while PaymentPlans
		// gets only checked and bill, matching the flag fields placed under them in the value row.
		if (tab.equals("JobTimes")||tab.equals("Costs")) {
			
			component = view.createViewComponent( (byte) 1, "UL5", column++, row,  1, 1,	tab, projectTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All report") + "  ");
			
			component = view.createViewComponent( (byte) 1, "UL6", column++, row,  1, 1,	tab, projectTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All checked") + "  ");
			
			component = view.createViewComponent( (byte) 1, "UL7", column++, row,  1, 1,	tab, projectTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All bill") + "  ");
			
		} else if (tab.equals("PaymentPlans")) {
			
			component = view.createViewComponent( (byte) 1, "UL8", column++, row,  1, 1,	tab, projectTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All checked") + "  ");
			
			component = view.createViewComponent( (byte) 1, "UL9", column++, row,  1, 1,	tab, projectTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All bill") + "  ");
			
		}
		
		row++;
		column = 0;
		
		// Value row: the fields bind by name to OrderValue, BillAmount, InvoiceAmount, LastSave
		// and LastUser, which this method does not add, so they must already exist on the
		// document; the three amounts are shown in list mode and right-aligned.
		component = view.createViewComponent( (byte) 3, "OrderValue", column++, row,  2, 1,	tab, projectTable);
		((FieldComponent) component).setListMode(true);
		component.setHAlign( HAlign.RIGHT );
		
		component = view.createViewComponent( (byte) 3, "BillAmount", column++, row,  2, 1,	tab, projectTable);
		((FieldComponent) component).setListMode(true);
		component.setHAlign( HAlign.RIGHT );
		
		component = view.createViewComponent( (byte) 3, "InvoiceAmount", column++, row,  2, 1,	tab, projectTable);
		((FieldComponent) component).setListMode(true);
		component.setHAlign( HAlign.RIGHT );
		
		component = view.createViewComponent( (byte) 3, "LastSave", column++, row,  2, 1,	tab, projectTable);
		component.setHAlign( HAlign.RIGHT );
		
		component = view.createViewComponent( (byte) 3, "LastUser", column++, row,  2, 1,	tab, projectTable);
		component.setHAlign( HAlign.RIGHT );
		
		// For JobTimes the three flags are created here with false under the allPro key;
		// addProcessFields called with key all later overwrites them with the combined flags of
		// all time entries. Costs and PaymentPlans bind to Cost_ and PayPlan_ values that are not
		// created in this method.
		if (tab.equals("JobTimes")) {
			
			String key = "allPro";
			
			String processFieldReport = "Process_" + key + "AllReport";
			String processFieldCheck = "Process_" + key + "AllCheck";
			String processFieldToBeBilled = "Process_" + key + "AllBill";
			
			document.addValue(processFieldReport, new Value(false));
			document.addValue(processFieldCheck, new Value(false));
			document.addValue(processFieldToBeBilled, new Value(false));
			
			component = view.createViewComponent( (byte) 3, processFieldReport, column++, row,  1, 1,	tab, projectTable);
			component = view.createViewComponent( (byte) 3, processFieldCheck, column++, row,  1, 1,	tab, projectTable);
			component = view.createViewComponent( (byte) 3, processFieldToBeBilled, column++, row,  1, 1,	tab, projectTable);
			
		} else if (tab.equals("Costs")) {
			
			component = view.createViewComponent( (byte) 3, "Cost_AllReport" , column++, row,  1, 1,	tab, projectTable);
			component = view.createViewComponent( (byte) 3, "Cost_AllCheck", column++, row,  1, 1,	tab, projectTable);
			component = view.createViewComponent( (byte) 3, "Cost_AllBill", column++, row,  1, 1,	tab, projectTable);
			
		}  else if (tab.equals("PaymentPlans")) {
			
			component = view.createViewComponent( (byte) 3, "PayPlan_AllCheck", column++, row,  1, 1,	tab, projectTable);
			component = view.createViewComponent( (byte) 3, "PayPlan_AllBill", column++, row,  1, 1,	tab, projectTable);
			
		}

		// A blank label in the outer table after the last value column, used only as spacing.
		component = view.createViewComponent( (byte) 1, "SL0", column++, row,  1, 1,	tab, table);
		((LabelComponent) component).setCaption("  ");
		
		String table2 = "ButtonTable_" + tab;
		
		String buttonTable = "ButtonTable2_" + tab;
		
		// The button table goes one row below the value row; the Save button fires Save_<tab>, so
		// each tab raises its own save event.
		view.addTable( table2, new Geometry(0,	0, 0, row++), tableComp, tab);
		
		component = view.createViewComponent( (byte) 7, buttonTable, column, row++,  1, 1,	tab, table2);
		
		component = view.createViewComponent( (byte) 1, "SL1", column++, row,  1, 1,	tab, buttonTable);
		((LabelComponent) component).setCaption(" ");
		
		component = view.createViewComponent( (byte) 2, "Save" + tab, column++, row,  1, 1,	tab, buttonTable);
		((LabelComponent) component).setCaption( application.getCaption("TrackAssessableTimeView", "Save") );
		((ButtonComponent) component).setOnAction("actionEvent:Save_" + tab);
		
		// Skips one column so an empty cell separates the Save button from the spacer and the
		// invoice button.
		column++;
		
		component = view.createViewComponent( (byte) 1, "SL3", column++, row,  1, 1,	tab, buttonTable);
		((LabelComponent) component).setCaption("  ");
		
		component = view.createViewComponent( (byte) 2, "CreateInvoice", column++, row++,  1, 1,	tab, buttonTable);
		
		// Both cases fire the same CreateInvoice action; only the caption tells whether a new
		// invoice is made or lines are appended to the invoice passed as callingInvoice, which is
		// how createInvoice decides too.
		if (callingInvoice == null) {
			((LabelComponent) component).setCaption( application.getCaption("Billing", "Create invoice") );
		} else {
			((LabelComponent) component).setCaption( application.getCaption("Billing", "Append to invoice") );
		}
		((ButtonComponent) component).setOnAction("actionEvent:CreateInvoice");

	}
	
	/**
	 * Stores one process's time entries under TimeGrid_<key> and, when showGrid is set, shows them
	 * as an editable grid under a spacer label inside jobTable. row is a copy: the spacer goes on
	 * row and the grid on row + 1, and nothing is returned, so the caller has to account for the
	 * rows itself.
	 */
	public static void addTimesGrid(Document document, View view, String key, String tab, ValueList times, int column, int row, String jobTable, boolean showGrid, String projectCurrency) {
		
		// The value is stored even when showGrid is false, so the document carries the list for
		// this key whether or not the grid is shown.
		String editorGrid = "TimeGrid_" + key;
		document.addValue( editorGrid, (byte) 7, false);
		document.setValue( editorGrid, times);
		
		if (showGrid) {
			
			ViewComponent c = view.createViewComponent((byte) 1, "SpaceTime" + key, column, row++, 1, 1, tab, jobTable);
			((LabelComponent) c).setCaption(" ");
			
			view.createViewComponent((byte) 3, editorGrid, column, row, 25, 1, tab, jobTable);
					
			// The CollectionField wraps the value just stored and turns it into an editor grid
			// with all list tools hidden.
			CollectionField collectionField = new CollectionField(document, editorGrid);
			collectionField.setStyle(ListStyle.EditorGrid);
			collectionField.hideAllTools();
			collectionField.setEnabled(true);
			
			// The row document is the template for one grid row: its fields and their enabled
			// flags decide which cells can be changed. Only Note, AssessableTime and the three
			// flags are enabled; date, employee, job, both amounts and the raw Time stay
			// read-only.
			RowDocument rowDoc = new RowDocument( view.getApplication() );
			
			rowDoc.setType("EditTimeBit");
			
			Value value;		
			
			value = new Value( Value.TYPE_DATE );
			rowDoc.addValue("Date", value );
			rowDoc.setEnabled("Date", false);
			
			value = new Value( Value.TYPE_DOCUMENT_LINK );
			rowDoc.addValue("Employee", value);
			rowDoc.setEnabled("Employee", false);
			
			value = new Value( Value.TYPE_DOCUMENT_LINK );
			rowDoc.addValue("Job", value);
			rowDoc.setEnabled("Job", false);
			
			value = new Value( Value.TYPE_STRING );
			rowDoc.addValue("Note", value);
			rowDoc.setEnabled("Note", true);
			
			value = new Value( Value.TYPE_DOUBLE );
			rowDoc.addValue("ActualAmount", value);
			rowDoc.setEnabled("ActualAmount", false);
			
			value = new Value( Value.TYPE_DOUBLE );
			rowDoc.addValue("BillAmount", value);
			rowDoc.setEnabled("BillAmount", false);
			
			value = new Value( Value.TYPE_DOUBLE );
			rowDoc.addValue("Time", value);
			rowDoc.setEnabled("Time", false);
			
			value = new Value( Value.TYPE_DOUBLE );
			rowDoc.addValue("AssessableTime", value);
			rowDoc.setEnabled("AssessableTime", true);
			
			value = new Value( (byte) 3 );
			rowDoc.addValue("Report", value);
			rowDoc.setEnabled("Report", true);
					
			value = new Value( (byte) 3 );
			rowDoc.addValue("Checked", value);
			rowDoc.setEnabled("Checked", true);
			
			value = new Value( (byte) 3 );
			rowDoc.addValue("ToBeBilled", value);
			rowDoc.setEnabled("ToBeBilled", true);
			
			// The grid component is fetched by the name used in createViewComponent above, so that
			// call must have run in this tab first.
			FieldComponent gridField = (FieldComponent) view.getFromTab( tab, editorGrid );
			
			// Rows can neither be added nor clicked, sums are shown and grouping is switched on;
			// paging and quick search are off, so the grid has no paging controls.
			ListConfig listConfig = new ListConfig();
					
			listConfig.setAllowAddRow(false);
			collectionField.setShowSort(true);
			listConfig.setRowsClickable(false);
			listConfig.setShowCheckBox(false);
			listConfig.setShowIcon(false);
			listConfig.setShowIndex( true );
			listConfig.setGroupSummary(false);
			listConfig.setShowSum(true);
			listConfig.setShowPagingControls(false);
			listConfig.setShowQuicksearch(false);
			
			listConfig.setGroupingEnalbed( true );
			
			// Height grows with the entry count: 4 entries give 4 * 25 + 100 = 200, 50 entries
			// give 50 * 25 + 70 = 1320, and 100 or more are capped at 2200. An empty list still
			// gets 100.
			if (times.size() < 10) {
				listConfig.setHeight( times.size() * 25 + 100 );
			} else if (times.size() < 100) {			
				listConfig.setHeight( times.size() * 25 + 70 );
			} else {
				listConfig.setHeight( 2200 );
			}
			
			gridField.setListConfig( listConfig );
			
			// Captions, sums and editors for the columns come from generateColumnConfigTime, which
			// walks the same row template.
			gridField.setColumnConfig( generateColumnConfigTime(rowDoc, editorGrid, view, projectCurrency) );
			
		}
		
	}
	
	/**
	 * Adds and lays out the summary block of one process, or of all processes when key is all, and
	 * returns the next free row for the caller's following block. It creates money and hour fields
	 * for plan, actual, billed, plan minus billed and can-be-billed, computes only the
	 * can-be-billed sums and the three all-flags here, and leaves the other values at 0 for
	 * fillJobData. Depending on showTimes it then adds either the time grid or the per-job grids
	 * of that process.
	 */
	public static int addProcessFields(Document document, BorderView view, int row, String key, String tab, boolean showTimes, Map<String, CollectionDocument> processTimesCopyMap, Map<String, CollectionDocument> jobTimesMap, Map<String, Double> processSumMap, Map<String, Double> jobSumMap, boolean showGrid) {
		
		Application application = view.getApplication();
		TableComponent tableComp = view.getTabTable(tab);
		
		Value shaded1 = application.getSystemProperty("Shaded1");
		
		Document project = null;
		
		String projectCurrency = "";
		
		try {
			
			// Same currency lookup as in addInfoView, but the project is reached through the
			// document's Project link; any failure is logged and the captions show empty brackets.
			project = document.followLink( "Project" );
			
			Document projectCurrencyDoc = project.followLink( "ProjectCurrency", false );
			if (projectCurrencyDoc != null) {
					Currency currency = new Currency( projectCurrencyDoc );
					projectCurrency = currency.getPrintConstant();
			}
		
		} catch (Exception ex) {
			
			application.log(ex);
			
		}
		
		Document processDoc = null;
		
		try {
			
			// The process is read by its key with access control switched off for the link. For
			// key all no process is loaded and processDoc stays null, which the caption and layout
			// branches further down rely on.
			DocumentLink processLink = new DocumentLink("Default", "Process", new Value(key));
			processLink.setAccessControl(false);
			
			String processField = "Process_" + key;
			
			if (!key.equals("all")) {				
				
				processDoc = application.getDocument(processLink);
				
				// The process link field is read-only and captioned with the Process caption
				// followed by the process's ProcessNumber.
				DocumentLink pl = processDoc.createDocumentLink();
				pl.setCaption( application.getCaption("Document", "Process") + " " + processDoc.stringValue( "ProcessNumber" ) );
				
				document.addValue( processField, new Value(pl) );
				document.setProperty( processField, "Enabled", new Value("0") );

			}
			
			// First summary row: a read-only caption with the currency and five disabled money
			// fields starting at 0.0. Plan, Actual, Billed and PlanBill are filled later by
			// fillJobData; CanBill is set further down in this method.
			String processFieldName = "Process_" + key + "Name";
			document.addValue( processFieldName, new Value(application.getCaption("Billing", "Amount") + " [" + projectCurrency + "]") );
			document.setProperty( processFieldName, "Enabled", new Value("0") );			
			
			String processFieldPlan = "Process_" + key + "Plan";
			document.addValue( processFieldPlan, new Value(0.0d) );
			document.setProperty( processFieldPlan, "Enabled", new Value("0") );
			document.setProperty( processFieldPlan, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldPlan, "SubType", new Value("MONEY") );
			
			String processFieldAct = "Process_" + key + "Actual";
			document.addValue( processFieldAct, new Value(0.0d) );
			document.setProperty( processFieldAct, "Enabled", new Value("0") );
			document.setProperty( processFieldAct, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldAct, "SubType", new Value("MONEY") );
			
			String processFieldBilled = "Process_" + key + "Billed";
			document.addValue( processFieldBilled, new Value(0.0d) );
			document.setProperty( processFieldBilled, "Enabled", new Value("0") );
			document.setProperty( processFieldBilled, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldBilled, "SubType", new Value("MONEY") );
			
			String processFieldPlanBill = "Process_" + key + "PlanBill";
			document.addValue( processFieldPlanBill, new Value(0.0d) );
			document.setProperty( processFieldPlanBill, "Enabled", new Value("0") );
			document.setProperty( processFieldPlanBill, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldPlanBill, "SubType", new Value("MONEY") );
			
			String processFieldCanBill = "Process_" + key + "CanBill";
			document.addValue( processFieldCanBill, new Value(0.0d) );
			document.setProperty( processFieldCanBill, "Enabled", new Value("0") );
			document.setProperty( processFieldCanBill, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldCanBill, "SubType", new Value("MONEY") );
			
			// The three flags start false and are set below to whether every counted time entry
			// has Report, Checked and ToBeBilled set.
			String processFieldReport = "Process_" + key + "AllReport";
			document.addValue(processFieldReport, new Value(false));
			
			String processFieldCheck = "Process_" + key + "AllCheck";
			document.addValue(processFieldCheck, new Value(false));
			
			String processFieldToBeBilled = "Process_" + key + "AllBill";
			document.addValue(processFieldToBeBilled, new Value(false));
			
			// The second summary row mirrors the first in hours, using the precision property
			// instead of the MONEY subtype.
			String processFieldName2 = "Process_" + key + "Name2";
			document.addValue( processFieldName2, new Value(application.getCaption("Billing", "Effort") + " [h]") );
			document.setProperty( processFieldName2, "Enabled", new Value("0") );
			
			String processFieldPlan2 = "Process_" + key + "Plan2";
			document.addValue( processFieldPlan2, new Value(0.0d) );
			document.setProperty( processFieldPlan2, "Enabled", new Value("0") );			
			document.setProperty( processFieldPlan2, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldPlan2, "Precision", new Value(precision) );
			
			String processFieldAct2 = "Process_" + key + "Actual2";
			document.addValue( processFieldAct2, new Value(0.0d) );
			document.setProperty( processFieldAct2, "Enabled", new Value("0") );			
			document.setProperty( processFieldAct2, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldAct2, "Precision", new Value(precision) );
			
			String processFieldBilled2 = "Process_" + key + "Billed2";
			document.addValue( processFieldBilled2, new Value(0.0d) );
			document.setProperty( processFieldBilled2, "Enabled", new Value("0") );
			document.setProperty( processFieldBilled2, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldBilled2, "Precision", new Value(precision) );
			
			String processFieldPlanBill2 = "Process_" + key + "PlanBill2";
			document.addValue( processFieldPlanBill2, new Value(0.0d) );
			document.setProperty( processFieldPlanBill2, "Enabled", new Value("0") );
			document.setProperty( processFieldPlanBill2, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldPlanBill2, "Precision", new Value(precision) );
			
			String processFieldCanBill2 = "Process_" + key + "CanBill2";
			document.addValue( processFieldCanBill2, new Value(0.0d) );
			document.setProperty( processFieldCanBill2, "Enabled", new Value("0") );	
			document.setProperty( processFieldCanBill2, "TextColumns", new Value(textCols) );
			document.setProperty( processFieldCanBill2, "Precision", new Value(precision) );		
			
            // Flags begin true and any entry lacking a flag clears it. A single process with no
            // entries therefore keeps all three true, while key all with an empty map sets them
            // false in the else branch below.
            boolean allReport = true;
            boolean allChecked = true;
            boolean allBill = true;
            
            // For key all, every collection in processTimesCopyMap is summed: AssessableTime gives
            // the hours and BillAmount the money that can be billed.
            if (key.equals("all")) {
            	
            	double sumTimeBill = 0.0;        
            	double sumCostBill = 0.0; 
            	
            	if (processTimesCopyMap.size() > 0) {
            	
	            	Iterator<String> times = processTimesCopyMap.keySet().iterator();
	            	
	            	while(times.hasNext()) {
	            		
	            		String mapKey = times.next();
	            		
	            		CollectionDocument ts = processTimesCopyMap.get(mapKey);	
	            		
		                for (int t = 0; t < ts.getDocumentCount(); t++) {
		                	
		                	Document time = ts.getDocument( t );
		                	
		                	sumTimeBill += time.doubleValue("AssessableTime");
		                	sumCostBill += time.doubleValue("BillAmount");
		                	
		                	if (!time.booleanValue("Report")) {
		                		
		                		allReport = false;
		                		
		                	}
		                	
		                	if (!time.booleanValue("Checked")) {
		                		
		                		allChecked = false;
		                		
		                	}
		                	
		                	if (!time.booleanValue("ToBeBilled")) {
		                		
		                		allBill = false;
		                		
		                	}
		                }
		                
	            	}
	            	
            	} else {
            		
                    allReport = false;
                    allChecked = false;
                    allBill = false;
            		
            	}
            	
            	// summed billable times per process replace the times from the grids
            	if (processSumMap.keySet().size() > 0) {
            		
            		// Example: with processSumMap holding 3.5 and 2.0 for two processes, CanBill2
            		// becomes 5.5 whatever the grids held, and processes missing from the map add
            		// nothing; the money sum stays as computed from the grids.
            		sumTimeBill = 0.0;
            		
               		Iterator<String> processes = processSumMap.keySet().iterator();
            	
	            	while(processes.hasNext()) {
	            		
	            		String mapKey = processes.next();
	            		
	            		Double time = processSumMap.get(mapKey);	            		

		               	sumTimeBill += time;
	            		
	            	}
            		
            	}
            	
            	document.setValue(processFieldCanBill, sumCostBill);            	
                document.setValue(processFieldCanBill2, sumTimeBill);
            	
            } else {
            	
            	// Only this process's own collection counts; the key must be present in
            	// processTimesCopyMap, otherwise the null collection throws, the outer catch logs
            	// it and the rest of the block is skipped.
            	CollectionDocument times = processTimesCopyMap.get(key);        
                double sumTimeBill = 0.0;
                double sumCostBill = 0.0;                
                
                for (int t = 0; t < times.getDocumentCount(); t++) {
                	
                	Document time = times.getDocument( t );
                	
                	sumTimeBill += time.doubleValue("AssessableTime");
                	sumCostBill += time.doubleValue("BillAmount");
                	
                	if (!time.booleanValue("Report")) {
                	
                		allReport = false;
                		
                	}
                	
                	if (!time.booleanValue("Checked")) {
                		
                		allChecked = false;
                		
                	}
                	
                	if (!time.booleanValue("ToBeBilled")) {
                		
                		allBill = false;
                		
                	}
                	
                }
                
                // An entry in processSumMap replaces the hour sum of this process, for example
                // 7.25 instead of the grid total; the money sum stays as summed from the entries.
                if (processSumMap.containsKey(key)) {
                	
                	sumTimeBill = processSumMap.get(key);                	

                }
                
                document.setValue(processFieldCanBill, sumCostBill);
                document.setValue(processFieldCanBill2, sumTimeBill);
                
            }
            
            document.setValue(processFieldReport, allReport);
        	document.setValue(processFieldCheck, allChecked);
        	document.setValue(processFieldToBeBilled, allBill);
        	
        	// The combined flags are also copied to the allPro fields that addInfoView shows in
        	// the JobTimes overview, so that header reflects all time entries.
        	if (key.equals("all")) {
        		
        		String keyPro = "allPro";
        		
        		String processFieldReportPro = "Process_" + keyPro + "AllReport";
        		String processFieldCheckPro = "Process_" + keyPro + "AllCheck";
        		String processFieldToBeBilledPro = "Process_" + keyPro + "AllBill";
        		
        		document.setValue(processFieldReportPro, allReport);
        		document.setValue(processFieldCheckPro, allChecked);
        		document.setValue(processFieldToBeBilledPro, allBill);
        		
        	}
            
			// Block layout: an outer table at the incoming row, a spacer label, a shaded label
			// with the process's project caption, and the inner table that holds the rest of the
			// block.
			int column = 0;
			
			String table = "ProcessTable_" + key;
			
			String jobTable = "ProcessTable2_" + key;
			
			view.addTable( table, new Geometry(0,	0, 0, row++), tableComp, tab);
			
			ViewComponent c = view.createViewComponent( (byte) 1, "SpaceJob1_" + key, column, row++,  1, 1,	tab, table );
			((LabelComponent) c).setCaption(" ");
			
			// Stays empty for key all because no process is loaded then, so the shaded label shows
			// only its leading blanks.
			String projectCaption = ""; 
			
			if (processDoc != null) {
				
				projectCaption = application.getCaption( processDoc.documentLinkValue("Project") );
				
			}
				
			c = view.createViewComponent( (byte) 1, "SpaceJob2_" + key, column, row++,  1, 1,	tab, table );
			((LabelComponent) c).setCaption( "      " + projectCaption );
			((LabelComponent) c).setBackgroundColor( shaded1 );
		
			 
			ViewComponent component = view.createViewComponent( (byte) 7, jobTable, column, row++,  1, 1,	tab, table);
			
			// A process not marked External gets an extra note appended to its toggle caption; for
			// key all the inner table is captioned Times and keeps its default background.
			if (!key.equals("all")) {
				
				String internalProcess = "";
				
				if (!processDoc.booleanValue("External")) {
					
					internalProcess = application.getCaption("Billing", "No external process");
					
				}
								
				((TableComponent) component).setToggleCaption( application.getCaption( "Document", "Process" ) + " " + processDoc.getDisplayName( false ) + " " + internalProcess );
				((TableComponent) component).setBackgroundColor( shaded1 );
				
			} else {
				
				((TableComponent) component).setToggleCaption( application.getCaption( "Billing", "Times" ) );
				
			}
			
			// Only a single process gets its link field, the OpenGrid button and, after an empty
			// column, the MoveTimes button; both actions carry the key in their name, e.g.
			// actionEvent:OpenGrid_<key>.
			if (!key.equals("all")) {
				
				component = view.createViewComponent( (byte) 3, processField, column++, row,  1, 1,	tab, jobTable);					
				
				component = view.createViewComponent( (byte) 2, "OpenGrid_" + key, column++, row,  1, 1,	tab, jobTable);
				((LabelComponent) component).setCaption( application.getCaption("Billing", "OpenGrid") );
				((ButtonComponent) component).setOnAction("actionEvent:OpenGrid_" + key);
				
				column++;
				
				component = view.createViewComponent( (byte) 2, "MoveTimes_" + key, column++, row++,  1, 1,	tab, jobTable);
				((LabelComponent) component).setCaption( application.getCaption("Billing", "Move times") );
				((ButtonComponent) component).setOnAction("actionEvent:MoveTimes_" + key);
				
				column = 0;
				
			}
			
			// Captions over the nine columns of the two summary rows; the last three belong to the
			// flag fields, which appear only on the money row.
			component = view.createViewComponent( (byte) 1, "UL0" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( "   ");
			
			component = view.createViewComponent( (byte) 1, "UL1" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption( "Billing", "Plan" ) );
			
			component = view.createViewComponent( (byte) 1, "UL2" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption( "Billing", "Actual" ) );
			
			component = view.createViewComponent( (byte) 1, "UL3" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption( "Billing", "Billed" ) );
			
			component = view.createViewComponent( (byte) 1, "UL4" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption( "Billing", "Plan - Actual" ) );			
			
			component = view.createViewComponent( (byte) 1, "UL5" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption( "Billing", "Can be billed" ) );
			
			component = view.createViewComponent( (byte) 1, "UL6" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All report") + "  ");
			
			component = view.createViewComponent( (byte) 1, "UL7" + key, column++, row,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All checked") + "  ");
			
			component = view.createViewComponent( (byte) 1, "UL8" + key, column++, row++,  1, 1,	tab, jobTable);
			((LabelComponent) component).setCaption( application.getCaption("Billing", "All bill") + "  ");
			
			column = 0;			
			
			component = view.createViewComponent( (byte) 3, processFieldName, column++, row,  1, 1,	tab, jobTable);                                                        
			component = view.createViewComponent( (byte) 3, processFieldPlan, column++, row,  1, 1,	tab, jobTable);
			((FieldComponent) component).setListMode(true);
			component = view.createViewComponent( (byte) 3, processFieldAct, column++, row,  1, 1,	tab, jobTable);
			((FieldComponent) component).setListMode(true);
			component = view.createViewComponent( (byte) 3, processFieldBilled, column++, row,  1, 1,	tab, jobTable);
			((FieldComponent) component).setListMode(true);
			component = view.createViewComponent( (byte) 3, processFieldPlanBill, column++, row,  1, 1,	tab, jobTable);
			((FieldComponent) component).setListMode(true);
			// The can-be-billed fields on both rows get a dark gray background to set them apart
			// from the planned and tracked figures.
			component = view.createViewComponent( (byte) 3, processFieldCanBill, column++, row,  1, 1,	tab, jobTable);
			((FieldComponent) component).setListMode(true);
			((FieldComponent) component).setBackgroundColor(Color.DARK_GRAY);
			component = view.createViewComponent( (byte) 3, processFieldReport, column++, row,  1, 1,	tab, jobTable);
			component = view.createViewComponent( (byte) 3, processFieldCheck, column++, row,  1, 1,	tab, jobTable);
			component = view.createViewComponent( (byte) 3, processFieldToBeBilled, column++, row++,  1, 1,	tab, jobTable);

			column = 0;
			
			component = view.createViewComponent( (byte) 3, processFieldName2, column++, row,  1, 1,	tab, jobTable);    
			component = view.createViewComponent( (byte) 3, processFieldPlan2, column++, row,  1, 1,	tab, jobTable);
			component = view.createViewComponent( (byte) 3, processFieldAct2, column++, row,  1, 1,	tab, jobTable);
			component = view.createViewComponent( (byte) 3, processFieldBilled2, column++, row,  1, 1,	tab, jobTable);
			component = view.createViewComponent( (byte) 3, processFieldPlanBill2, column++, row,  1, 1,	tab, jobTable);
			component = view.createViewComponent( (byte) 3, processFieldCanBill2, column++, row++,  1, 1,	tab, jobTable);
			((FieldComponent) component).setBackgroundColor(Color.DARK_GRAY);
			
			column = 0;
			
			// showTimes chooses between one grid of all time entries of the process and one
			// sub-block per job, and key all gets neither. Both helpers take row by value and lay
			// out inside jobTable, so the row returned here moves on by only one for them.
			if (showTimes) {
				
				if (!key.equals("all")) {
				
					CollectionDocument times = processTimesCopyMap.get(key);
						
					addTimesGrid( document, view, key, tab, times.getCollection(), column, row++, jobTable, showGrid, projectCurrency );
					
				}
				
			} else {
				
				if (!key.equals("all")) {

					addJobsGrid( document, view, key, tab, jobTimesMap, processSumMap, jobSumMap, column, row++, jobTable, showGrid );
					
				}
				
			}
            			
		} catch (Exception ex) {
			
			// Any failure in the fields, sums or layout is logged and the row reached so far is
			// returned, so the caller continues below whatever was placed.
			application.log(ex);
			
		}
		
		return row;
		
	}

	/**
	 * For each job of the process that has entries in jobTimes, adds Job_<jobKey> fields matching
	 * the process block and, when showGrid is set, lays them out in timeTable under the job link.
	 * Jobs without entries in jobTimes get no fields at all. The Job value of each job is the key
	 * and must match the keys used in jobTimes and jobSumMap.
	 */
	public static void addJobsGrid(Document document, BorderView view, String processKey, String tab, Map<String, CollectionDocument> jobTimes, Map<String, Double> processSumMap, Map<String, Double> jobSumMap, int column, int row, String timeTable, boolean showGrid) {
		
		Application application = view.getApplication();
		view.getTabTable(tab);
		
		Document project = null;
		
		String projectCurrency = "";
		
		try {
			
			project = document.followLink( "Project" );
			
			Document projectCurrencyDoc = project.followLink( "ProjectCurrency", false );
			if (projectCurrencyDoc != null) {
					Currency currency = new Currency( projectCurrencyDoc );
					projectCurrency = currency.getPrintConstant();
			}
		
		} catch (Exception ex) {
			
			application.log(ex);
			
		}
		
		try {
		
			// Jobs are selected by a ProcessId equal to the process key, the same key the caller
			// used for the Process_ fields, and come in ascending Number order, which is also the
			// order of the sub-blocks.
			Query query = Query.create(false,  "Job");
			query.add( "ProcessId", "=", new Value(processKey) );
			query.sort( "Number", true );
			
			CollectionDocument jobs = application.perform(query);
			
			for (int j = 0; j < jobs.getDocumentCount(); j++) {
				
				Document jobDoc = jobs.getDocument(j);
				
				String jobKey = jobDoc.stringValue("Job");
				
				if (jobTimes.keySet().contains(jobKey)) {
				
					// Fields for one job follow the Process_ pattern: a read-only job link, a
					// money row of caption plus five zero values and three flags, and an hours
					// row. fillJobData later finds these names through the same Job_<jobKey>
					// prefix.
					String jobField = "Job_" + jobKey;
					document.addValue(jobField, new Value(jobDoc.createDocumentLink()));
					document.setProperty( jobField, "Enabled", new Value("0") );
					
					String jobFieldName = "Job_" + jobKey + "Name";
					document.addValue( jobFieldName, new Value(application.getCaption("Billing", "Amount") + " [" + projectCurrency + "]") );
					document.setProperty( jobFieldName, "Enabled", new Value("0") );
					
					String jobFieldPlan = "Job_" + jobKey + "Plan";
					document.addValue( jobFieldPlan, new Value(0.0d) );
					document.setProperty( jobFieldPlan, "Enabled", new Value("0") );
					document.setProperty( jobFieldPlan, "TextColumns", new Value(textCols) );
					document.setProperty( jobFieldPlan, "SubType", new Value("MONEY") );
					
					String jobFieldAct = "Job_" + jobKey + "Actual";
					document.addValue( jobFieldAct, new Value(0.0d) );
					document.setProperty( jobFieldAct, "Enabled", new Value("0") );
					document.setProperty( jobFieldAct, "TextColumns", new Value(textCols) );
					document.setProperty( jobFieldAct, "SubType", new Value("MONEY") );
					
					String jobFieldBilled = "Job_" + jobKey + "Billed";
					document.addValue( jobFieldBilled, new Value(0.0d) );
					document.setProperty( jobFieldBilled, "Enabled", new Value("0") );
					document.setProperty( jobFieldBilled, "TextColumns", new Value(textCols) );
					document.setProperty( jobFieldBilled, "SubType", new Value("MONEY") );
					
					String jobFieldPlanBill = "Job_" + jobKey + "PlanBill";
					document.addValue( jobFieldPlanBill, new Value(0.0d) );
					document.setProperty( jobFieldPlanBill, "Enabled", new Value("0") );
					document.setProperty( jobFieldPlanBill, "TextColumns", new Value(textCols) );
					document.setProperty( jobFieldPlanBill, "SubType", new Value("MONEY") );
					
					String jobFieldCanBill = "Job_" + jobKey + "CanBill";
					document.addValue( jobFieldCanBill, new Value(0.0d) );
					document.setProperty( jobFieldCanBill, "Enabled", new Value("0") );
					document.setProperty( jobFieldCanBill, "TextColumns", new Value(textCols) );
					document.setProperty( jobFieldCanBill, "SubType", new Value("MONEY") );
					
					String jobFieldReport = "Job_" + jobKey + "AllReport";
					document.addValue(jobFieldReport, new Value(false));
					
					String jobFieldCheck = "Job_" + jobKey + "AllCheck";
					document.addValue(jobFieldCheck, new Value(false));
					
					String jobFieldToBeBilled = "Job_" + jobKey + "AllBill";
					document.addValue(jobFieldToBeBilled, new Value(false));
					
					String jobFieldName2 = "Job_" + jobKey + "Name2";
					document.addValue( jobFieldName2, new Value(application.getCaption("Billing", "Effort") + " [h]") );
					document.setProperty( jobFieldName2, "Enabled", new Value("0") );
					document.setProperty( jobFieldName2, "TextColumns", new Value(textCols) );
					
					String jobFieldPlan2 = "Job_" + jobKey + "Plan2";
					document.addValue( jobFieldPlan2, new Value(0.0d) );
					document.setProperty( jobFieldPlan2, "Enabled", new Value("0") );
					document.setProperty( jobFieldPlan2, "TextColumns", new Value(textCols) );
					
					String jobFieldAct2 = "Job_" + jobKey + "Actual2";
					document.addValue( jobFieldAct2, new Value(0.0d) );
					document.setProperty( jobFieldAct2, "Enabled", new Value("0") );
					document.setProperty( jobFieldAct2, "TextColumns", new Value(textCols) );
					
					String jobFieldBilled2 = "Job_" + jobKey + "Billed2";
					document.addValue( jobFieldBilled2, new Value(0.0d) );
					document.setProperty( jobFieldBilled2, "Enabled", new Value("0") );
					document.setProperty( jobFieldBilled2, "TextColumns", new Value(textCols) );
					
					String jobFieldPlanBill2 = "Job_" + jobKey + "PlanBill2";
					document.addValue( jobFieldPlanBill2, new Value(0.0d) );
					document.setProperty( jobFieldPlanBill2, "Enabled", new Value("0") );
					document.setProperty( jobFieldPlanBill2, "TextColumns", new Value(textCols) );
					
					String jobFieldCanBill2 = "Job_" + jobKey + "CanBill2";
					document.addValue( jobFieldCanBill2, new Value(0.0d) );
					document.setProperty( jobFieldCanBill2, "TextColumns", new Value(textCols) );
	
		            // Flags and sums work as for a single process in addProcessFields: each flag
		            // is true until an entry lacks it, so a job with an empty collection keeps all
		            // three true.
		            boolean allReport = true;
		            boolean allChecked = true;
		            boolean allBill = true;
		            
	            	CollectionDocument times = jobTimes.get(jobKey);	            	
	                double sumTimeBill = 0.0;
	                double sumCostBill = 0.0;
	                
		                for (int t = 0; t < times.getDocumentCount(); t++) {
		                	
		                	Document time = times.getDocument( t );
		                	
		                	sumTimeBill += time.doubleValue("AssessableTime");
		                	sumCostBill += time.doubleValue("BillAmount");
		                	
		                	if (!time.booleanValue("Report")) {
		                		
		                		allReport = false;
		                		
		                	}
		                	
		                	if (!time.booleanValue("Checked")) {
		                		
		                		allChecked = false;
		                		
		                	}
		                	
		                	if (!time.booleanValue("ToBeBilled")) {
		                		
		                		allBill = false;
		                		
		                	}
		                	
		                }
		                
		            document.setValue(jobFieldReport, allReport);
		        	document.setValue(jobFieldCheck, allChecked);
		        	document.setValue(jobFieldToBeBilled, allBill);
		            
	                // A jobSumMap entry overrides the hour sum, e.g. 4.0 instead of the grid
	                // total; the money sum is left unchanged.
	                if (jobSumMap.containsKey(jobKey)) {
	                	
	                	sumTimeBill = jobSumMap.get(jobKey);
	                	
	                }
	                
	                document.setValue(jobFieldCanBill, sumCostBill);
		                
		            // Actual and plan hours come from the job's ActualTime and EstimatedTime
		            // rounded to precision, so 3.14159 becomes 3.14. If fillJobData runs
		            // afterwards, it overwrites Actual2 and Plan2 with the unrounded values.
		            document.setValue(jobFieldAct2, Value.round(jobDoc.doubleValue("ActualTime"), precision));
		            document.setValue(jobFieldPlan2, Value.round(jobDoc.doubleValue("EstimatedTime"), precision));
		            document.setValue(jobFieldCanBill2, Value.round(sumTimeBill, precision));
		        	
					// Each job sub-block uses six rows: link, an empty row, captions, money row,
					// hours row and one more empty row, so jobs starting at row 10 are followed by
					// the next one at row 16.
					if (showGrid) {
						
				    	int column2 = 0;
				    	
				        ViewComponent component = view.createViewComponent( (byte) 3, jobField, column2, row++,  1, 1,	tab, timeTable);
				        
				        row++;
				        
						component = view.createViewComponent( (byte) 1, "UL0" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( "   ");
						
						component = view.createViewComponent( (byte) 1, "UL1" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption( "Billing", "Plan" ) );
						
						component = view.createViewComponent( (byte) 1, "UL2" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption( "Billing", "Actual" ) );
						
						component = view.createViewComponent( (byte) 1, "UL3" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption( "Billing", "Billed" ) );
						
						component = view.createViewComponent( (byte) 1, "UL4" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption( "Billing", "Plan - Actual" ) );			
						
						component = view.createViewComponent( (byte) 1, "UL5" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption( "Billing", "Can be billed" ) );
						
						component = view.createViewComponent( (byte) 1, "UL6" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption("Billing", "All report") + "  ");
						
						component = view.createViewComponent( (byte) 1, "UL7" + jobKey, column2++, row,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption("Billing", "All checked") + "  ");
						
						component = view.createViewComponent( (byte) 1, "UL8" + jobKey, column2++, row++,  1, 1,	tab, timeTable);
						((LabelComponent) component).setCaption( application.getCaption("Billing", "All bill") + "  ");
						
						column2 = 0;	
						
						component = view.createViewComponent( (byte) 3, jobFieldName, column2++, row,  1, 1,	tab, timeTable);                                                        
						component = view.createViewComponent( (byte) 3, jobFieldPlan, column2++, row,  1, 1,	tab, timeTable);
						((FieldComponent) component).setListMode(true);
						component = view.createViewComponent( (byte) 3, jobFieldAct, column2++, row,  1, 1,	tab, timeTable);
						((FieldComponent) component).setListMode(true);
						component = view.createViewComponent( (byte) 3, jobFieldBilled, column2++, row,  1, 1,	tab, timeTable);
						((FieldComponent) component).setListMode(true);
						component = view.createViewComponent( (byte) 3, jobFieldPlanBill, column2++, row,  1, 1,	tab, timeTable);
						((FieldComponent) component).setListMode(true);
						component = view.createViewComponent( (byte) 3, jobFieldCanBill, column2++, row,  1, 1,	tab, timeTable);
						((FieldComponent) component).setListMode(true);
						((FieldComponent) component).setBackgroundColor(Color.DARK_GRAY);
						component = view.createViewComponent( (byte) 3, jobFieldReport, column2++, row,  1, 1,	tab, timeTable);
						component = view.createViewComponent( (byte) 3, jobFieldCheck, column2++, row,  1, 1,	tab, timeTable);
						component = view.createViewComponent( (byte) 3, jobFieldToBeBilled, column2++, row++,  1, 1,	tab, timeTable);
						
						column2 = 0;
						
						component = view.createViewComponent( (byte) 3, jobFieldName2, column2++, row,  1, 1,	tab, timeTable);    
						component = view.createViewComponent( (byte) 3, jobFieldPlan2, column2++, row,  1, 1,	tab, timeTable);
						component = view.createViewComponent( (byte) 3, jobFieldAct2, column2++, row,  1, 1,	tab, timeTable);
						component = view.createViewComponent( (byte) 3, jobFieldBilled2, column2++, row,  1, 1,	tab, timeTable);
						component = view.createViewComponent( (byte) 3, jobFieldPlanBill2, column2++, row,  1, 1,	tab, timeTable);
						component = view.createViewComponent( (byte) 3, jobFieldCanBill2, column2++, row++,  1, 1,	tab, timeTable);
						((FieldComponent) component).setBackgroundColor(Color.DARK_GRAY);
						
						row++;
						
					}
		            			
			}
			
			}
			
		} catch (Exception ex) {
			
			application.log(ex);
			
		}
		
	}
	
	/**
	 * Fills the plan, actual, billed and plan-minus-billed values that the layout methods created,
	 * per process, per job and in the Process_all totals. Per-process and per-job fields are
	 * written only when they already exist, so this must run after addProcessFields and
	 * addJobsGrid; the Process_all fields are written without that check. Billed figures are
	 * gathered first so every plan-minus-billed difference in the job loop sees complete billed
	 * totals.
	 */
	public static void fillJobData(Document document, Document project) {
		
		Application application = document.getApplication();
		
		double planTimeSum = 0.0;
		double planCostSum = 0.0;
		
		double trackedTimeSum = 0.0;
		double trackedCostSum = 0.0;
		
		double billedTimeSum = 0.0;
		double billedCostSum = 0.0;
		
		try {
	    	
	        // Billed amounts come from invoice lines whose header belongs to this project and has
	        // status BILLED and whose Source matches the given pattern. Hours and AmountExternal
	        // of every such line count toward the project totals even if its job cannot be read
	        // below.
	        Query query = Query.create(false,  "InvoiceLine");
	        query.add("InvoiceLine.Invoice", "->", "InvoiceHeader");
	        query.add("InvoiceHeader.Project", "=", new Value( project.createDocumentLink()) );
	        query.add("InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ));
	        query.add("InvoiceLine.Source", "~*", new Value("^.|Default|Job|1|"));
	        
	        CollectionDocument jobPositions = application.perform(query);
	    	
	    	for (int p = 0; p < jobPositions.getDocumentCount(); p++) {
	    		
	    		Document pos = jobPositions.getDocument(p);
		            
	            double hours = pos.doubleValue("Hours");
            	double amount = pos.doubleValue("AmountExternal");
	            
		        billedTimeSum += hours;
	            billedCostSum += amount;
	            
				// The source job is read with access control off; its ProcessId and its first key
				// choose which Process_ and Job_ fields receive this line's amount and hours.
				DocumentLink sourceLink = pos.documentLinkValue("Source");
				sourceLink.setAccessControl( false );
				
				try {
					
					Document jobDoc = application.getDocument(sourceLink);
					
					String jobKey = null;
					
					// If the first key cannot be found, the error is logged and jobKey stays null,
					// so the job field names become Job_nullBilled and Job_nullBilled2 and are
					// updated only if such values exist.
					try {
						
						jobKey = Links.getFirstKey(application, sourceLink);
						
					} catch (DataNotFoundException ex) {
						
						application.log( ex );
						
					}

					String processKey = jobDoc.stringValue("ProcessId");
					
					String fieldBill = "Process_" + processKey + "Billed";
					String fieldBill2 = "Process_" + processKey + "Billed2";         
					
					// Billed values accumulate over the lines: a process with lines of 400 and 250
					// ends with 650 in Process_<p>Billed.
					if (document.has(fieldBill)) {       
						
						document.setValue(fieldBill, document.doubleValue(fieldBill) + amount);  
						
					}
					
					if (document.hasValue(fieldBill2)) {        			
						
						document.setValue(fieldBill2, document.doubleValue(fieldBill2) + hours);
						
					}
					
					String fieldBill3 = "Job_" + jobKey + "Billed";
					String fieldBill4 = "Job_" + jobKey + "Billed2";         
					
					if (document.has(fieldBill3)) {       
						
						document.setValue(fieldBill3, document.doubleValue(fieldBill3) + amount);  
						
					}
					
					if (document.hasValue(fieldBill4)) {        			
						
						document.setValue(fieldBill4, document.doubleValue(fieldBill4) + hours);
						
					}
					
				} catch (Exception ex) {
					
					application.log(ex);
					
				}
				
        	}
	    	
			// Plan and actual figures come from the project's jobs; the ComputationCache from
			// Projectile is shared by every pricing call in the loop.
			Project projectUtil = new Project( project );
			
			CollectionDocument allJobs = projectUtil.getJobs(true, false);
			
			Projectile projectile = application.getComponentOfType(Projectile.class);
			
			ComputationCache recalculateCache = projectile.getComputationCache();
			
			for (int j = 0; j < allJobs.getDocumentCount(); j++) {
				
				Document job = allJobs.getDocument(j);
				
				String jobKey = job.stringValue("Job");
				String processKey = job.stringValue("ProcessId");
				
				double plan = job.doubleValue("EstimatedTime");
				
				// Plan cost is the first entry of the array returned by getEstimatedExternalCost;
				// tracked cost is priced in ACTUAL_TIME mode.
				double costPlan = ExternalJobPricing.getEstimatedExternalCost(job, projectile.getSettings(), null, null, recalculateCache, true)[0];
				
				double tracked = job.doubleValue("ActualTime");       			
				
	    		double costTracked = ExternalJobPricing.getExternalCost(job, projectile.getSettings(), null, null, recalculateCache, true, ExternalJobPricing.PricingMode.ACTUAL_TIME);
				
				planTimeSum += plan;
				planCostSum += costPlan;
				
				trackedTimeSum += tracked;
				trackedCostSum += costTracked;
				
				String fieldPlan = "Process_" + processKey + "Plan";
				String fieldPlan2 = "Process_" + processKey + "Plan2";     			
				
				String fieldAct = "Process_" + processKey + "Actual";
				String fieldAct2 = "Process_" + processKey + "Actual2";    
				
				String fieldBill = "Process_" + processKey + "Billed";
				String fieldBill2 = "Process_" + processKey + "Billed2";         
				
				String fieldPlanBill = "Process_" + processKey + "PlanBill";
				String fieldPlanBill2 = "Process_" + processKey + "PlanBill2";    			
				
				// Process fields add up over all jobs of the process, while the Job_ fields
				// further down are set directly from the one job.
				if (document.has(fieldPlan)) {       
					
					document.setValue(fieldPlan, document.doubleValue(fieldPlan) + costPlan);  
					
				}
				
				if (document.hasValue(fieldPlan2)) {        			
					
					document.setValue(fieldPlan2, document.doubleValue(fieldPlan2) + plan);
					
				}        		
				
				if (document.hasValue(fieldAct)) {
					
					document.setValue(fieldAct, document.doubleValue(fieldAct) + costTracked);
					
				}
				
				if (document.hasValue(fieldAct2)) {
					
					document.setValue(fieldAct2, document.doubleValue(fieldAct2) + tracked);
					
				}        			
				
				// PlanBill is recomputed after each job from the running plan sum and the complete
				// billed total, so the last job of a process leaves the final difference. Example:
				// jobs planned at 1000 and 500 with 300 billed give 700 after the first job and
				// 1200 after the second.
				if (document.hasValue(fieldPlanBill)) {
					
					document.setValue(fieldPlanBill, document.doubleValue(fieldPlan) - document.doubleValue(fieldBill));
					
				}
				
				if (document.hasValue(fieldPlanBill2)) {
					
					document.setValue(fieldPlanBill2, document.doubleValue(fieldPlan2) - document.doubleValue(fieldBill2));
					
				}  
				
				// The same names rebuilt for the single job; Plan and Actual replace the value
				// instead of adding to it, and PlanBill subtracts the job's billed total gathered
				// above.
				fieldPlan = "Job_" + jobKey + "Plan";
				fieldPlan2 = "Job_" + jobKey + "Plan2";     			
				
				fieldAct = "Job_" + jobKey + "Actual";
				fieldAct2 = "Job_" + jobKey + "Actual2";    
				
				fieldBill = "Job_" + jobKey + "Billed";
				fieldBill2 = "Job_" + jobKey + "Billed2";
				
				fieldPlanBill = "Job_" + jobKey + "PlanBill";
				fieldPlanBill2 = "Job_" + jobKey + "PlanBill2";      
				
				if (document.has(fieldPlan)) {       
					
					document.setValue(fieldPlan, costPlan);  
					
				}
				
				if (document.hasValue(fieldPlan2)) {
					
					document.setValue(fieldPlan2, plan);
					
				}        		
				
				if (document.hasValue(fieldAct)) {
					
					document.setValue(fieldAct, costTracked);
					
				}
				
				if (document.hasValue(fieldAct2)) {
					
					document.setValue(fieldAct2, tracked);
					
				}        			
				
				if (document.hasValue(fieldPlanBill)) {
					
					document.setValue(fieldPlanBill, document.doubleValue(fieldPlan) - document.doubleValue(fieldBill));
					
				}
				
				if (document.hasValue(fieldPlanBill2)) {
					
					document.setValue(fieldPlanBill2, document.doubleValue(fieldPlan2) - document.doubleValue(fieldBill2));
					
				}    				
				
			}				
			
			// Project totals go into the fields of key all, e.g. planCostSum 1500 and
			// billedCostSum 300 give Process_allPlanBill 1200. They are written only if nothing
			// above threw, because an exception leaves the try block before these lines.
			document.setValue("Process_allPlan", planCostSum);
			document.setValue("Process_allPlan2", planTimeSum);
			
			document.setValue("Process_allActual", trackedCostSum);
			document.setValue("Process_allActual2", trackedTimeSum);
			
			document.setValue("Process_allBilled", billedCostSum);
			document.setValue("Process_allBilled2", billedTimeSum);
			
			document.setValue("Process_allPlanBill", planCostSum - billedCostSum);
			document.setValue("Process_allPlanBill2", planTimeSum - billedTimeSum);
			
		} catch (Exception ex) {
			
			application.log(ex);
			
		}
		
	}

	
	/**
	 * Shows the project's travels as an editable grid inside a table placed at fixed row 8 of the
	 * tab. The table and grid names carry no key, so the grid value is always TravelGrid. Rows are
	 * clickable and open through the OpenTravel action.
	 */
	public static void addTravelGrid(Document document, BorderView view, String tab, CollectionDocument travels, String projectCurrency) {
			
			int row = 8;
			
			int column = 0;
			
			Application application = view.getApplication();
			
			TableComponent tableComp = view.getTabTable(tab);
			
			String table = "TravelTable_";
			
			String filTable = "TravelTable2_";
			
			view.addTable( table, new Geometry(0,	0, 0, row++), tableComp, tab);
			
			ViewComponent component = view.createViewComponent( (byte) 7, filTable, column, row++,  1, 1,	tab, table );
					
			((TableComponent) component).setToggleCaption( application.getCaption("Billing", "Travels") );
			
			// The travel collection is stored on the document before the grid is created, so the
			// grid field has its rows when it is configured.
			String editorGrid = "TravelGrid";
			
			document.addValue( editorGrid, (byte) 7, false);
			document.setValue( editorGrid, travels.getCollection() );
				
			component = view.createViewComponent((byte) 3, editorGrid, column, row, 1, 1, tab, filTable);
					
			CollectionField collectionField = new CollectionField(document, editorGrid);
			collectionField.setStyle(ListStyle.EditorGrid);
			collectionField.hideAllTools();
			collectionField.setEnabled(true);
			
			// Row template: purpose, billing type, bill amount and the three flags are editable,
			// while start time, travel, employee and the raw Amount stay read-only; BillingType
			// draws its choices from the BillingType collection with captions from
			// Value.BillingType.
			RowDocument rowDoc = new RowDocument( application );
			
			rowDoc.setType("EditTravel");			
			
			Value value;		
			
			value = new Value( Value.TYPE_DATE );
			rowDoc.addValue("TimeBegin", value );
			rowDoc.setEnabled("TimeBegin", false);
			
			value = new Value( Value.TYPE_STRING );
			rowDoc.addValue("Travel", value );
			rowDoc.setEnabled("Travel", false);
			
			value = new Value( Value.TYPE_DOCUMENT_LINK );
			rowDoc.addValue("Employee", value);
			rowDoc.setEnabled("Employee", false);
			
			value = new Value( Value.TYPE_STRING );
			rowDoc.addValue("Purpose", value);
			rowDoc.setEnabled("Purpose", true);		
			
			value = new Value( Value.TYPE_STRING );
			rowDoc.addValue("BillingType", value);
			rowDoc.setEnabled("BillingType", true);
			
			rowDoc.setProperty("BillingType", "Collection", new Value("BillingType"));
			rowDoc.setProperty("BillingType", "CaptionsCategory", new Value("Value.BillingType"));
			
			value = new Value( Value.TYPE_DOUBLE );
			rowDoc.addValue("Amount", value);
			rowDoc.setEnabled("Amount", false);
			
			value = new Value( Value.TYPE_DOUBLE );
			rowDoc.addValue("BillAmount", value);
			rowDoc.setEnabled("BillAmount", true);
			
			value = new Value( (byte) 3 );
			rowDoc.addValue("Report", value);
			rowDoc.setEnabled("Report", true);
					
			value = new Value( (byte) 3 );
			rowDoc.addValue("Checked", value);
			rowDoc.setEnabled("Checked", true);
			
			value = new Value( (byte) 3 );
			rowDoc.addValue("ToBeBilled", value);
			rowDoc.setEnabled("ToBeBilled", true);
			
			FieldComponent gridField = (FieldComponent) view.getFromTab( tab, editorGrid );
			
			ListConfig listConfig = new ListConfig();
					
			listConfig.setAllowAddRow(false);
			collectionField.setShowSort(true);
			// Unlike the times grid, rows here are clickable and a click fires
			// actionEvent:OpenTravel.
			listConfig.setOpenAction("actionEvent:OpenTravel");
			listConfig.setRowsClickable(true);
			listConfig.setShowCheckBox(false);
			listConfig.setShowIcon(false);
			listConfig.setShowIndex( true );
			listConfig.setGroupSummary(false);
			listConfig.setShowSum(true);
			listConfig.setShowPagingControls(false);
			listConfig.setShowQuicksearch(false);
			
			// Same height rule as the times grid: 3 travels give 3 * 25 + 100 = 175, 20 give 20 *
			// 25 + 70 = 570, and 100 or more give 2200.
			int max = travels.getDocumentCount();
			
			if (max < 10) {
				listConfig.setHeight( max * 25 + 100 );
			} else if (max < 100) {			
				listConfig.setHeight( max * 25 + 70 );
			} else {
				listConfig.setHeight( 2200 );
			}
			
			gridField.setListConfig( listConfig );
			
			// The travel collection is passed on so the BillingType select field can load its
			// options for the row being edited.
			gridField.setColumnConfig( generateColumnConfigTravel(rowDoc, editorGrid, view, travels, projectCurrency) );
		
	}
	
	/**
	 * Shows foreign invoice lines as an editable grid in a table at fixed row 22, stored on the
	 * document as FILGrid. Clicking a row fires the OpenForLine action.
	 */
	public static void addForeignInvGrid(Document document, BorderView view, String tab, CollectionDocument foreignInvoiceLines, String projectCurrency) {
		
		int row = 22;
		
		int column = 0;
		
		TableComponent tableComp = view.getTabTable(tab);
		
		String table = "FILTable_";
		
		String filTable = "FILTable2_";
		
		view.addTable( table, new Geometry(0,	0, 0, row++), tableComp, tab);
		
		Application application = view.getApplication();
		
		ViewComponent component = view.createViewComponent( (byte) 7, filTable, column, row++,  1, 1,	tab, table );
				
		((TableComponent) component).setToggleCaption( application.getCaption("Billing", "ForeignInvoiceLines") );
		
		String editorGrid = "FILGrid";
		
		document.addValue( editorGrid, (byte) 7, false);
		document.setValue( editorGrid, foreignInvoiceLines.getCollection() );
			
		component = view.createViewComponent((byte) 3, editorGrid, column, row, 1, 1, tab, filTable);
				
		CollectionField collectionField = new CollectionField(document, editorGrid);
		collectionField.setStyle(ListStyle.EditorGrid);
		collectionField.hideAllTools();
		collectionField.setEnabled(true);
		
		RowDocument rowDoc = new RowDocument( application );
		
		// Row template: invoice id, both descriptions, bill amount and the three flags are
		// enabled, while the invoice date and the internal amount stay disabled.
		rowDoc.setType("EditForeignInvoiceLine");			
		
		Value value;		
		
		value = new Value( Value.TYPE_DATE );
		rowDoc.addValue("InvoiceDate", value );
		rowDoc.setEnabled("InvoiceDate", false);
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("InvoiceId", value );
		rowDoc.setEnabled("InvoiceId", true);
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("InvoiceDescription", value);
		rowDoc.setEnabled("InvoiceDescription", true);
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("Description", value);
		rowDoc.setEnabled("Description", true);	
		
		value = new Value( Value.TYPE_DOUBLE );
		rowDoc.addValue("AmountInternal", value);
		rowDoc.setEnabled("AmountInternal", false);
		
		value = new Value( Value.TYPE_DOUBLE );
		rowDoc.addValue("BillAmount", value);
		rowDoc.setEnabled("BillAmount", true);
		
		value = new Value( (byte) 3 );
		rowDoc.addValue("Report", value);
		rowDoc.setEnabled("Report", true);
				
		value = new Value( (byte) 3 );
		rowDoc.addValue("Checked", value);
		rowDoc.setEnabled("Checked", true);
		
		value = new Value( (byte) 3 );
		rowDoc.addValue("ToBeBilled", value);
		rowDoc.setEnabled("ToBeBilled", true);
		
		FieldComponent gridField = (FieldComponent) view.getFromTab( tab, editorGrid );
		
		ListConfig listConfig = new ListConfig();
				
		listConfig.setAllowAddRow(false);
		collectionField.setShowSort(true);
		listConfig.setOpenAction("actionEvent:OpenForLine");
		listConfig.setRowsClickable(true);
		listConfig.setShowCheckBox(false);
		listConfig.setShowIcon(false);
		listConfig.setShowIndex( true );
		listConfig.setGroupSummary(false);
		listConfig.setShowSum(true);
		listConfig.setShowPagingControls(false);
		listConfig.setShowQuicksearch(false);
		
		// Height rule as for the other grids: no lines still give 100, and 10 lines give 10 * 25 +
		// 70 = 320.
		int max = foreignInvoiceLines.getDocumentCount();
		
		if (max < 10) {
			listConfig.setHeight( max * 25 + 100 );
		} else if (max < 100) {			
			listConfig.setHeight( max * 25 + 70 );
		} else {
			listConfig.setHeight( 2200 );
		}
		
		gridField.setListConfig( listConfig );
		
		gridField.setColumnConfig( generateColumnConfigFIL(rowDoc, editorGrid, view, projectCurrency) );
	
}
	
	/**
	 * Shows payment plans as an editable grid at fixed row 10, stored as PaymGrid; in the row
	 * template only the invoice amount and the Checked and ToBeBilled flags are enabled. There is
	 * no Report flag, matching the two PayPlan_ flags in addInfoView, and row clicks fire
	 * OpenPaymentPlan.
	 */
	public static void addPaymentPlanGrid(Document document, BorderView view, String tab, CollectionDocument payments) {
		
		int row = 10;
		
		int column = 0;
		
		Application application = view.getApplication();
		
		TableComponent tableComp = view.getTabTable(tab);
		
		String table = "PaymentPlanTable_";
		
		String filTable = "PaymentPlanTable2_";
		
		view.addTable( table, new Geometry(0,	0, 0, row++), tableComp, tab);
		
		ViewComponent component = view.createViewComponent( (byte) 7, filTable, column, row++,  1, 1,	tab, table );
				
		((TableComponent) component).setToggleCaption( application.getCaption("Billing", "PaymentPlans") );
		
		String editorGrid = "PaymGrid";
		
		document.addValue( editorGrid, (byte) 7, false);
		document.setValue( editorGrid, payments.getCollection() );
			
		component = view.createViewComponent((byte) 3, editorGrid, column, row, 1, 1, tab, filTable);
				
		CollectionField collectionField = new CollectionField(document, editorGrid);
		collectionField.setStyle(ListStyle.EditorGrid);
		collectionField.hideAllTools();
		collectionField.setEnabled(true);
		
		RowDocument rowDoc = new RowDocument( application );
		
		rowDoc.setType("PaymentPlan");			
		
		Value value;		
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("Position", value );
		rowDoc.setEnabled("Position", false);
		
		value = new Value( Value.TYPE_DATE );
		rowDoc.addValue("Date", value );
		rowDoc.setEnabled("Date", false);
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("Description", value);
		rowDoc.setEnabled("Description", false);
		
		value = new Value( Value.TYPE_DOUBLE );
		rowDoc.addValue("InvoiceAmount", value);
		rowDoc.setEnabled("InvoiceAmount", true);
				
		value = new Value( (byte) 3 );
		rowDoc.addValue("Checked", value);
		rowDoc.setEnabled("Checked", true);
		
		value = new Value( (byte) 3 );
		rowDoc.addValue("ToBeBilled", value);
		rowDoc.setEnabled("ToBeBilled", true);
		
		FieldComponent gridField = (FieldComponent) view.getFromTab( tab, editorGrid );
		
		ListConfig listConfig = new ListConfig();
				
		listConfig.setAllowAddRow(false);
		collectionField.setShowSort(true);
		listConfig.setOpenAction("actionEvent:OpenPaymentPlan");
		listConfig.setRowsClickable(true);
		listConfig.setShowCheckBox(false);
		listConfig.setShowIcon(false);
		listConfig.setShowIndex( true );
		listConfig.setGroupSummary(false);
		listConfig.setShowSum(true);
		listConfig.setShowPagingControls(false);
		listConfig.setShowQuicksearch(false);
		
		int max = payments.getDocumentCount();
		
		if (max < 10) {
			listConfig.setHeight( max * 25 + 100 );
		} else if (max < 100) {			
			listConfig.setHeight( max * 25 + 70);
		} else {
			listConfig.setHeight( 2200 );
		}
		
		gridField.setListConfig( listConfig );
		
		// No currency is appended to any caption here because this method receives no currency.
		gridField.setColumnConfig( generateColumnConfigPayment(rowDoc, editorGrid, view) );
	
}
	
	  /**
	   * Builds the travel grid's columns from the row template's fields, one column per field in
	   * the order getFields returns them. Captions come from the Billing category keyed by field
	   * name, with the currency appended to Amount and BillAmount, which are also summed and
	   * right-aligned.
	   */
	  public static ColumnConfig generateColumnConfigTravel(RowDocument row, String editorGrid, View view, CollectionDocument travels, String projectCurrency) {
		    Application application = view.getApplication();
		    SimpleColumnConfig scc = new SimpleColumnConfig(view.getApplication());
		    view.reloadColumnConfiguration(editorGrid);
		    ListLoader listLoader;
		    ListColumn column;
		    row.setProperty("BillingType", "Collection", new Value("BillingType"));
		    row.setProperty("BillingType", "CaptionsCategory", new Value("Value.BillingType"));
		    
		    for (DocumentField field : row.getFields()) {
		      String name = field.getName();
		      ValueFormat valueFormat = null;
		      boolean editField = false;

		      // A field name without an entry in the Billing captions shows whatever
		      // LocalizedString falls back to for that key.
		      LocalizedString caption = new LocalizedString("Billing", name);
		      
                if (name.equals("Amount")||name.equals("BillAmount")) {
		        	
		        	caption.append( " [" + projectCurrency + "]" );
		        	
		        }

		      boolean showSum = false;

		      if (name.equals("Amount")||name.equals("BillAmount")) showSum = true;
		      if (name.equals("Purpose")||name.equals("BillingType")||name.equals("BillAmount")||name.equals("Report")||name.equals("Checked")||name.equals("ToBeBilled")) editField = true;

		      if (!name.equals("BillingType")) {

		        column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, editField?EditorType.forField(field):null, null);
		      } else {		    	
		    	  
		    	// the billing type is chosen from a select field loaded for the current grid row
		    	listLoader = ListMaster.createLoader( application, field, new CurrentRowContextTravel("EditTravel", travels) );
		        // BillingType gets a select field editor whose list loader asks
		        // CurrentRowContextTravel for the travel of the row being edited; every other
		        // editable column gets the editor matching its field.
		        column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, EditorType.Selectfield, listLoader);		      
		      }
		      if( showSum ) column.setAlign( Align.Right );
		      column.setServerSide( true );

		      scc.add(column);
		    }

		    return scc;
		  }  
		  
	  /**
	   * Builds the time grid's columns: hours and both amounts are summed and right-aligned, the
	   * two amounts get the currency in their caption, and only Note, AssessableTime, BillAmount
	   * and the three flags get an editor.
	   */
	  public static ColumnConfig generateColumnConfigTime(RowDocument row, String editorGrid, View view, String projectCurrency) {
		    SimpleColumnConfig scc = new SimpleColumnConfig(view.getApplication());
		    view.reloadColumnConfiguration(editorGrid);
		    ListColumn column;
		    
		    for (DocumentField field : row.getFields()) {
		      String name = field.getName();
		      ValueFormat valueFormat = null;
		      boolean editField = false;

		      LocalizedString caption = new LocalizedString("Billing", name);
		      
		        if (name.equals("ActualAmount")||name.equals("BillAmount")) {
		        	
		        	caption.append( " [" + projectCurrency + "]" );
		        	
		        }

		      boolean showSum = false;

		      // Time and AssessableTime are both summed, so the grid footer shows tracked and
		      // billable hours side by side.
		      if (name.equals("AssessableTime")||name.equals("BillAmount")||name.equals("ActualAmount")||name.equals("Time")) showSum = true;
		      
		      if (name.equals("Note")||name.equals("AssessableTime")||name.equals("BillAmount")||name.equals("Report")||name.equals("Checked")||name.equals("ToBeBilled")) editField = true;

		      column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, editField?EditorType.forField(field):null, null);
		      
		      if( showSum ) column.setAlign( Align.Right );
		      column.setServerSide( true );

		      scc.add(column);
		    }

		    return scc;
		  }

	  /**
	   * Column setup for foreign invoice lines: AmountInternal and BillAmount carry the currency
	   * and a sum, and Description, BillAmount and the three flags get editors.
	   */
	  public static ColumnConfig generateColumnConfigFIL(RowDocument row, String editorGrid, View view, String projectCurrency) {
		    SimpleColumnConfig scc = new SimpleColumnConfig(view.getApplication());
		    view.reloadColumnConfiguration(editorGrid);
		    ListColumn column;
		    
		    for (DocumentField field : row.getFields()) {
		      String name = field.getName();
		      ValueFormat valueFormat = null;
		      boolean editField = false;

		      LocalizedString caption = new LocalizedString("Billing", name);
		      
		        if (name.equals("AmountInternal")||name.equals("BillAmount")) {
		        	
		        	caption.append( " [" + projectCurrency + "]" );
		        	
		        }

		      boolean showSum = false;

		      if (name.equals("AmountInternal")||name.equals("BillAmount")) showSum = true;
		      
		      if (name.equals("Description")||name.equals("BillAmount")||name.equals("Report")||name.equals("Checked")||name.equals("ToBeBilled")) editField = true;

		      column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, editField?EditorType.forField(field):null, null);
		      
		      if( showSum ) column.setAlign( Align.Right );
		      column.setServerSide( true );

		      scc.add(column);
		    }

		    return scc;
		  }

	  /**
	   * Column setup for payment plans: InvoiceAmount is the only summed and right-aligned column,
	   * and Description, InvoiceAmount and the two flags get editors.
	   */
	  public static ColumnConfig generateColumnConfigPayment(RowDocument row, String editorGrid, View view) {
		    SimpleColumnConfig scc = new SimpleColumnConfig(view.getApplication());
		    view.reloadColumnConfiguration(editorGrid);
		    ListColumn column;
		    
		    for (DocumentField field : row.getFields()) {
		      String name = field.getName();
		      ValueFormat valueFormat = null;
		      boolean editField = false;

		      LocalizedString caption = new LocalizedString("Billing", name);

		      boolean showSum = false;

		      if (name.equals("InvoiceAmount")) showSum = true;
		      
		      if (name.equals("Description")||name.equals("InvoiceAmount")||name.equals("Checked")||name.equals("ToBeBilled")) editField = true;

		      column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, editField?EditorType.forField(field):null, null);
		      
		      if( showSum ) column.setAlign( Align.Right );
		      column.setServerSide( true );

		      scc.add(column);
		    }

		    return scc;
		  }	  

	  /**
	   * Shared column setup for the manual and rebate position grids; type names the row template
	   * and decides whether Amount gets an editor. Only Amount is summed.
	   */
	  public static ColumnConfig generateColumnConfigPosition(RowDocument row, String editorGrid, String type, View view, CollectionDocument manualPositions) {
		    Application application = view.getApplication();
		    SimpleColumnConfig scc = new SimpleColumnConfig(view.getApplication());
		    view.reloadColumnConfiguration(editorGrid);
		    ListLoader listLoader;
		    ListColumn column;
		    
		    for (DocumentField field : row.getFields()) {
		      String name = field.getName();
		      ValueFormat valueFormat = null;
		      boolean editField = false;

		      LocalizedString caption = new LocalizedString("Billing", name);

		      boolean showSum = false;

		      if (name.equals("Amount")) showSum = true;
		      if (name.equals("Description")||name.equals("Amount")||name.equals("Percent")) {
		    	  
		    	  editField = true;
		    	  
		    	  // rebate amounts are derived from the percentage
		    	  if (type.equals("RebatePosition")) {
		    		  
			    	  if (name.equals("Amount")) editField = false;
			    	  
		    	  }
		    	  
		      }

		      // The Cost column gets no editor but a list loader built on
		      // CurrentRowContextPositions over the given positions, so its entries are resolved
		      // against the grid row.
		      if (!name.equals("Cost")) {

		        column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, editField?EditorType.forField(field):null, null);
		      } else {		    	
		    	  
		    	listLoader = ListMaster.createLoader( application, field, new CurrentRowContextPositions(type, manualPositions) );
		        column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, null, listLoader);		      
		      }
		      if( showSum ) column.setAlign( Align.Right );
		      column.setServerSide( true );

		      scc.add(column);
		    }

		    return scc;
		  }
	
	/**
	 * Shows manual positions as an editable grid at fixed row 10, stored as ManualGrid, with an
	 * add button and a remove button on the rows below it.
	 */
	public static void addManualPositionFields(Document document, BorderView view, String tab, CollectionDocument manualPositions) {
		
		int row = 10;
		
		int column = 0;
		
		Application application = view.getApplication();
		
		TableComponent tableComp = view.getTabTable(tab);
		
		String table = "ManualTable_";
		
		String manTable = "ManualTable2_";
		
		view.addTable( table, new Geometry(0,	0, 0, row++), tableComp, tab);
		
		ViewComponent component = view.createViewComponent( (byte) 7, manTable, column, row++,  1, 1,	tab, table );
		
		((TableComponent) component).setToggleCaption( application.getCaption("Billing", "ManualPositions") );
		
		// Positions come from the caller; createInvoice later reads the same collection to create
		// invoice lines from the rows that have a description.
		String editorGrid = "ManualGrid";
		
		document.addValue( editorGrid, (byte) 7, false);
		document.setValue( editorGrid, manualPositions.getCollection() );
			
		component = view.createViewComponent((byte) 3, editorGrid, column, row++, 1, 1, tab, manTable);
				
		CollectionField collectionField = new CollectionField(document, editorGrid);
		collectionField.setStyle(ListStyle.EditorGrid);
		collectionField.hideAllTools();
		collectionField.setEnabled(true);
		
		RowDocument rowDoc = new RowDocument( application );
		
		rowDoc.setType("ManualPosition");			
		
		Value value;		
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("Position", value );
		rowDoc.setEnabled("Position", false);
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("Description", value);
		rowDoc.setEnabled("Description", true);
		
		value = new Value( Value.TYPE_DOUBLE );
		rowDoc.addValue("Amount", value);
		rowDoc.setEnabled("Amount", true);
				
		value = new Value( Value.TYPE_DOCUMENT_LINK );
		rowDoc.addValue("Cost", value);
		rowDoc.setEnabled("Cost", false);
		
		// The Cost link is read-only in the template and limited to the Costs query and the Cost
		// document type.
		rowDoc.setProperty("Cost", "Query", new Value("Costs"));
		rowDoc.setProperty("Cost", "AllowedDocumentType", new Value("Cost"));
		
		FieldComponent gridField = (FieldComponent) view.getFromTab( tab, editorGrid );
		
		ListConfig listConfig = new ListConfig();
				
		listConfig.setAllowAddRow(false);
		collectionField.setShowSort(true);
		listConfig.setRowsClickable(false);
		// Rows show checkboxes but are not clickable.
		listConfig.setShowCheckBox(true);
		listConfig.setShowIcon(false);
		listConfig.setShowIndex( true );
		listConfig.setGroupSummary(false);
		listConfig.setShowSum(true);
		listConfig.setShowPagingControls(false);
		listConfig.setShowQuicksearch(false);
		
		// Below ten rows each position counts 20 rather than 25: 5 positions give 5 * 20 + 100 =
		// 180.
		int max = manualPositions.getDocumentCount();
		
		if (max < 10) {
			listConfig.setHeight( max * 20 + 100 );
		} else if (max < 100) {			
			listConfig.setHeight( max * 25 + 70);
		} else {
			listConfig.setHeight( 2200 );
		}
		
		gridField.setListConfig( listConfig );
		
		gridField.setColumnConfig( generateColumnConfigPosition(rowDoc, editorGrid, "ManualPosition", view, manualPositions) );
		
		// The add and remove buttons fire the AddMan and RemoveMan action events and sit on the
		// two rows under the grid.
		component = view.createViewComponent( (byte) 2, "AddMan", column, row++,  1, 1,	tab, manTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "     +     ") );
		((ButtonComponent) component).setOnAction("actionEvent:AddMan");
		
		component = view.createViewComponent( (byte) 2, "RemoveMan", column, row++,  1, 1,	tab, manTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "Remove") );
		((ButtonComponent) component).setOnAction("actionEvent:RemoveMan");
		
	}
	
	/**
	 * Shows rebate positions like the manual ones but at fixed row 13, stored as RebateGrid, with
	 * an extra Percent column and only a remove button.
	 */
	public static void addRebatePositionFields(Document document, BorderView view, String tab, CollectionDocument rebatePositions) {
		
		int row = 13;
		
		int column = 0;
		
		Application application = view.getApplication();
		
		TableComponent tableComp = view.getTabTable(tab);
		
		String table = "RebateTable_";
		
		String rebTable = "RebateTable2_";
		
		view.addTable( table, new Geometry(0,	0, 0, row++), tableComp, tab);
		
		ViewComponent component = view.createViewComponent( (byte) 7, rebTable, column, row++,  1, 1,	tab, table );
				
		((TableComponent) component).setToggleCaption( application.getCaption("Billing", "RebatePositions") );
		
		String editorGrid = "RebateGrid";
		
		document.addValue( editorGrid, (byte) 7, false);
		document.setValue( editorGrid, rebatePositions.getCollection() );
			
		component = view.createViewComponent((byte) 3, editorGrid, column, row++, 1, 1, tab, rebTable);
				
		CollectionField collectionField = new CollectionField(document, editorGrid);
		collectionField.setStyle(ListStyle.EditorGrid);
		collectionField.hideAllTools();
		collectionField.setEnabled(true);
		
		RowDocument rowDoc = new RowDocument( application );
		
		rowDoc.setType("RebatePosition");			
		
		Value value;		
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("Position", value );
		rowDoc.setEnabled("Position", false);
		
		value = new Value( Value.TYPE_STRING );
		rowDoc.addValue("Description", value);
		rowDoc.setEnabled("Description", true);
		
		// Percent and Amount are both enabled in the template, but generateColumnConfigPosition
		// gives Amount no editor for the RebatePosition type.
		value = new Value( Value.TYPE_DOUBLE );
		rowDoc.addValue("Percent", value);
		rowDoc.setEnabled("Percent", true);
				
		value = new Value( Value.TYPE_DOUBLE );
		rowDoc.addValue("Amount", value);
		rowDoc.setEnabled("Amount", true);
				
		value = new Value( Value.TYPE_DOCUMENT_LINK );
		rowDoc.addValue("Cost", value);
		rowDoc.setEnabled("Cost", false);
		
		rowDoc.setProperty("Cost", "Query", new Value("Costs"));
		rowDoc.setProperty("Cost", "AllowedDocumentType", new Value("Cost"));
		
		FieldComponent gridField = (FieldComponent) view.getFromTab( tab, editorGrid );
		
		ListConfig listConfig = new ListConfig();
				
		listConfig.setAllowAddRow(false);
		collectionField.setShowSort(true);
		listConfig.setRowsClickable(false);
		listConfig.setShowCheckBox(true);
		listConfig.setShowIcon(false);
		listConfig.setShowIndex( true );
		listConfig.setGroupSummary(false);
		listConfig.setShowSum(true);
		listConfig.setShowPagingControls(false);
		listConfig.setShowQuicksearch(false);
		
		int max = rebatePositions.getDocumentCount();
		
		if (max < 10) {
			listConfig.setHeight( max * 25 + 100 );
		} else if (max < 100) {			
			listConfig.setHeight( max * 25 + 70);
		} else {
			listConfig.setHeight( 2200 );
		}
		
		gridField.setListConfig( listConfig );
		
		gridField.setColumnConfig( generateColumnConfigPosition(rowDoc, editorGrid, "RebatePosition", view, rebatePositions) );
		
		component = view.createViewComponent( (byte) 2, "RemoveReb", column, row++,  1, 1,	tab, rebTable);
		((LabelComponent) component).setCaption( application.getCaption("Billing", "Remove") );
		((ButtonComponent) component).setOnAction("actionEvent:RemoveReb");
		
	}
	
	  /**
	   * Creates invoice lines from everything invoiceable for the preparation's project and
	   * period, either on a new invoice or on callingInvoice, then adds manual positions and
	   * rebates and deletes the preparation data. Each item that fails is logged and skipped, so
	   * the invoice can end up without some lines. The deletions run in their own try after the
	   * invoice work, whether that work succeeded or not.
	   */
	  public static final Document createInvoice(Document document, Document callingInvoice, Document prepDoc, CollectionDocument manualPositions, CollectionDocument rebates, double gridAmount) {
		    Application application = document.getApplication();
		    
		    Projectile projectile = application.getComponentOfType(Projectile.class);
		    
		    Document invoice = null;

		    if (callingInvoice != null) {

		      invoice = callingInvoice;
		    } else {

		      invoice = application.create("InvoiceHeader");
		    }

		    try {

		      Document project = document.followLink("Project");

		      ValueList employees = document.collectionValue("Employees");

		      DateTime start = document.dateValue("Start");
		      DateTime end = document.dateValue("End");
		      
		      // A new invoice gets project and period from the preparation document and is saved
		      // before the searches below, which are given the invoice; an invoice passed in keeps
		      // its own project and dates.
		      if (callingInvoice == null) {

			      invoice.setValue("Project", project.createDocumentLink());
			      invoice.setValue("DateBegin", start);
			      invoice.setValue("DateEnd", end);
			      invoice.save( true, false );  
		      }
		      
		      // A non-empty Employees list restricts jobs, foreign invoice lines and travels to
		      // those whose Employee value is in the list; with an empty list everything found is
		      // taken.
		      boolean filterEmployees = false;
		      
		      if (employees.size() > 0) filterEmployees = true;
		      
		      // The four searches run once against the invoice, and the loops below only filter
		      // and convert what they return.
		      CollectionDocument jobs = InvoiceHeader.findInvoiceableJobs(invoice, false, false, null, null);
		      CollectionDocument foreignInvoiceLines = InvoiceHeader.showInvoiceableForeignInvoiceLines(invoice, true, false, false, true);
		      CollectionDocument travels = InvoiceHeader.showInvoiceableTravels(invoice);
		      CollectionDocument paymentPlans = InvoiceHeader.showInvoiceablePaymentPlans(invoice, false);

		      // Each chosen job's data is added to the invoice through Position.addJobData with
		      // the shared computation cache; a failing job is logged and the next one is tried.
		      for (int j = 0; j < jobs.getDocumentCount(); j++) {
		    	  
		    	  Document job = jobs.getDocument(j);
		    	  
		    	  boolean considerJob = false;
		    	  
		    	  if (filterEmployees) {
		    		  
		    		  if (employees.contains(job.getValue("Employee"))) {
		    			  
		    			  considerJob = true;
		    	    		  
		    		  }
		    		  
		    	  } else {
		    		  
		    		  considerJob = true;
		    		  
		    	  }
		    	  
		    	  if (considerJob) {
		    	    	
				        try {		        
				              
				            Position.addJobData(job, invoice, projectile.getComputationCache());
				            
				        } catch(Exception ex) {
				          
				          application.log( ex );
				          
				        }
				    	
		    	  }
		      
		      }
		      
		      for (int f = 0; f < foreignInvoiceLines.getDocumentCount(); f++) {
		    	  
		    	  Document forInvLine = foreignInvoiceLines.getDocument(f);
		    	  
		    	  boolean considerFIL = false;
		    	  
		    	  if (filterEmployees) {
		    		  
		    		  // Under the employee filter, a foreign invoice line without an Employee is
		    		  // never taken.
		    		  if (!forInvLine.getValue("Employee").isNull()) {
		    			  
		    			  if (employees.contains(forInvLine.getValue("Employee"))) {
		    			  
		    				  considerFIL = true;
		    		    		  
		    			  }
		    			  
		    		  }
		    		  
		    	  } else {
		    		  
		    		  considerFIL = true;
		    		  
		    	  }
		    	  
		    	  if (considerFIL) {
		    	    	
				        try {
				            			        	
				        	// A foreign invoice line is turned into an InvoiceLine on this
				        	// invoice, and the resulting position document is saved.
				        	InvoiceLine line = new InvoiceLine(invoice, forInvLine, (byte) 7);
				        	Document position = line.getBobData();
				        	
				            position.save(true, false);
				        	
				        } catch(Exception ex) {
				          
				          application.log( ex );
				          
				        }
				    	
		    	  }
		      
		      }
		      
		      // Travels go through Position.addTravelData, which receives the invoice and the
		      // travel; a failure is logged per travel.
		      for (int t = 0; t < travels.getDocumentCount(); t++) {
		    	  
		    	  Document travel = travels.getDocument(t);
		    	  
		    	  boolean considerTravel = false;
		    	  
		    	  if (filterEmployees) {
		    		  
		    		  if (employees.contains(travel.getValue("Employee"))) {
		    			  
		    			  considerTravel = true;
		    	    		  
		    		  }
		    		  
		    	  } else {
		    		  
		    		  considerTravel = true;
		    		  
		    	  }
		    	  
		    	  if (considerTravel) {
		    	    	
				        try {
				    			        	
				        	Position.addTravelData(travel, invoice);
				        	
				        } catch(Exception ex) {
				          
				          application.log( ex );
				          
				        }
				    	
		    	  }
		      
		      }
		      
		      // payment plans are only billed when no employee filter is set
		      if (!filterEmployees) {
		      
			      // Each payment plan is turned into an InvoiceLine on this invoice and its
			      // position saved.
			      for (int p = 0; p < paymentPlans.getDocumentCount(); p++) {
			    	  
			    	  Document paymentPlan = paymentPlans.getDocument(p);
	
					      try {
					              
					    	  InvoiceLine line = new InvoiceLine(invoice, paymentPlan, (byte) 17);
					    	  Document position = line.getBobData();
					    	  
					        position.save(true, false);
					      
					      } catch(Exception ex) {
					        
					        application.log( ex );
					        
					      }
			    	  
			      
			      }
		      
		      }
		      
		      // Manual positions without a Description are skipped. One already linked to an
		      // InvoiceLine updates that line, otherwise a new line is created; Number becomes
		      // Hours and Amount fills both AmountExternal and AmountExternalOriginal.
		      for (int m = 0; m < manualPositions.getDocumentCount(); m++) {
		    	  
		    	  Document manDoc = manualPositions.getDocument(m);
		    	  
		    	  if (!manDoc.getValue("Description").isNull()) {
		    	  
			    	  Document manualPosition = null;
			    	  
			    	  if (manDoc.hasValue("InvoiceLine") && !manDoc.getValue("InvoiceLine").isNull()) {
			    	  
			    		  manualPosition = manDoc.followLink( "InvoiceLine", false );
			    		  
			    	  } else {
			    		  
			    		  manualPosition = application.create("InvoiceLine");
			    		  
			    	  }
			      	
			      	manualPosition.setValue("Invoice", invoice.createDocumentLink());
			      	manualPosition.setValue("Description", manDoc.getValue("Description"));
			      	manualPosition.setValue("Hours", manDoc.getValue("Number"));
			      	manualPosition.setValue("AmountExternal", manDoc.getValue("Amount"));
			      	manualPosition.setValue("AmountExternalOriginal", manDoc.getValue("Amount"));
			      	manualPosition.setValue("Cost", manDoc.getValue("Cost"));			    	  
			    	  
					  try {
					              
					    manualPosition.save(true, false);
					      
					  } catch(Exception ex) {
					        
					    application.log( ex );
					        
					  }	    
			    	  
		    	  }
		    	  
		      }
		      
		      // Rebates are handled after this save, so getRebateableAmount reads the invoice's
		      // lines with every line saved above already present.
		      try {
		          
				invoice.save(true, false);
				
			  } catch(Exception ex) {
			        
			    application.log( ex );
			        
			  }
		      
		      for (int r = 0; r < rebates.getDocumentCount(); r++) {
		    	  
		    	  Document rebDoc = rebates.getDocument(r);
		    	  
		    	  if (!rebDoc.getValue("Description").isNull()) {
		    		  
		    		  // The rebate amount is rounded to two places before it is written, so
		    		  // -33.333 becomes -33.33.
		    		  double rebateAmount = Value.round(rebDoc.doubleValue("Amount"), precision);
		    		  
		    		  // The base is recomputed for each rebate from the invoice's lines, or taken
		    		  // from gridAmount when the invoice has no lines.
		    		  double netAmount = getRebateableAmount(invoice, gridAmount);
		    		  
			    	  Document rebatePosition = null;
			    	  
			    	  // As with manual positions, a rebate already linked to an invoice line
			    	  // updates that line instead of creating a second one.
			    	  if (rebDoc.hasValue("InvoiceLine") && !rebDoc.getValue("InvoiceLine").isNull()) {
			    		  
			    		  rebatePosition = rebDoc.followLink( "InvoiceLine", false );
			    		  
			    	  } else {
			    		  
			    		  rebatePosition = application.create("InvoiceLine");
			    		  
			    	  }
			    	  
			    	  rebatePosition.setValue("Invoice", invoice.createDocumentLink());
			    	  rebatePosition.setValue("Description", rebDoc.getValue("Description"));
			    	  rebatePosition.setValue("AmountExternal", rebateAmount);
			    	  rebatePosition.setValue("AmountExternalOriginal", rebateAmount);
			    	  rebatePosition.setValue("Cost", rebDoc.getValue("Cost"));
			    	  // The rebate line gets the project's Customer as Source and, where the line
			    	  // type has the value, the RebatePosition flag.
			    	  rebatePosition.setValue("Source", project.getValue("Customer"));

			    	  if (rebatePosition.hasValue("RebatePosition")) {		    	  
				    	  rebatePosition.setValue("RebatePosition", true);
			    	  }
			    	  		    	  
					  try {
					              
					    rebatePosition.save(true, false);
					      
					  } catch(Exception ex) {
					        
					    application.log( ex );
					        
					  }	    
					  
					  // The percentage is based on the base computed before this rebate line was
					  // saved, e.g. -50 on 1000 gives TradeDiscount 5, and a base of 0 gives 0.
					  // TradeDiscount is overwritten for every rebate with a description, so the
					  // last one decides it.
					  double percentResult = 0.0;
					  
					  if (netAmount != 0.0) percentResult = 100 * Math.abs(rebateAmount) / netAmount;
					  
					  invoice.setValue("TradeDiscount", percentResult);					  
					  
					  try {
						  
						  invoice.save(true, false);
					      
					  } catch(Exception ex) {
					        
					    application.log( ex );
					        
					  }
					  
		    	  }
		      
		      }
		      
		      // The invoice is reloaded after all saves so the returned document is read back from
		      // the store.
		      invoice.reload();

		    } catch (Exception ex) {
		    	
		    	application.log(ex);
		    	
		    }
		    
		    try {
		    
			    // The preparation document and every manual and rebate document are deleted with
			    // the "Shredder" argument; a failing delete stops the remaining ones and is
			    // logged.
			    prepDoc.delete(true, true, "Shredder");
			    
			    for (int m = 0; m < manualPositions.getDocumentCount(); m++) {
			    	  
			    	  Document manDoc = manualPositions.getDocument(m);
	
			    	  manDoc.delete(true, true, "Shredder");
	
			      
			    }
		      
			    for (int r = 0; r < rebates.getDocumentCount(); r++) {
			    	  
			    	  Document rebDoc = rebates.getDocument(r);
	
			    	  rebDoc.delete(true, true, "Shredder");
	
			      
			    }
			    
		    } catch (Exception ex) {
		    	
		    	application.log(ex);
		    	
		    }
		    
			return invoice;
			
	}
	  
	  /**
	   * Completes and saves the rebate position being edited and, if it is already linked to an
	   * invoice line, updates that line and the invoice's TradeDiscount. invAmount is the base for
	   * converting between percent and amount. Only when the list named by name is empty is the
	   * RebatePosition created at the start, linked to preparationDocument, the one used.
	   */
	  public static void createRebate(Document document, String name, Document preparationDocument, CollectionDocument rebates, double invAmount) {
		  
		  Application application = document.getApplication();
		  
		  Document rebPosDoc;
		  
		  rebPosDoc = application.create( "RebatePosition" );
		  
		  rebPosDoc.setValue( "BillingPreparation", preparationDocument.createDocumentLink() );
		  
			  ValueList list = document.collectionValue( name );
			  
			  // the last document listed in the field is the one that gets edited
			  for( int t = 0; t < list.size(); t++ ) {
					
					rebPosDoc = list.get(t).documentLinkValue().checkDocument();	
					
			  }
	  
                Value desc = rebPosDoc.getValue("Description");
                double amount = rebPosDoc.doubleValue("Amount");
                Value percent = rebPosDoc.getValue("Percent");
                Value cost = rebPosDoc.getValue("Cost");
                
                // A missing description is generated only when a percent or a non-zero amount
                // exists. With Percent set, the text uses that percent; otherwise the percent is
                // derived, e.g. amount -200 on invAmount 4000 gives 5.0 for the "$0 % trade
                // discount" caption, and with invAmount 0 no text is made.
                if (!rebPosDoc.getValue("Percent").isNull() || amount != 0) {
                	
                	if (!rebPosDoc.getValue("Percent").isNull()) {
                		
                		double pc = rebPosDoc.doubleValue("Percent");
                		
                    	if (desc.isNull()) {
                    		
	                		LocalizedString ls = new LocalizedString("Application", "$0 % trade discount", StringUtils.printPrecision(pc, 1));
	                		desc = new Value(ls.toString(application));
	                		
                    	}
                		
                	} else {
                		
                		if (invAmount != 0) {
                			
                			double pc = 100 * Math.abs(amount) / invAmount;
                			
                        	if (desc.isNull()) {
                        		
        	                		LocalizedString ls = new LocalizedString("Application", "$0 % trade discount", StringUtils.printPrecision(pc, 1));
        	                		desc = new Value(ls.toString(application));
        	                		
                        	}
                			
                		}
                		
                	}
                	
                }



                // Nothing is saved unless a description exists by now. A set Percent wins and
                // recomputes the amount, e.g. 2.5 % of 4000 gives 100, stored as -100; otherwise
                // the percent is derived from the amount, and with invAmount 0 the stored Percent
                // value is kept.
                if (!desc.isNull()) {
                	
                	if (!rebPosDoc.getValue("Percent").isNull()) {
                	
                		amount = invAmount * rebPosDoc.doubleValue("Percent") / 100.0;
                		
                	} else {
                		
                		if (invAmount != 0) {
                		
                			percent = new Value(100 * Math.abs(amount) / invAmount);
                			
                		}
                		
                	}

                	// rebates are stored as negative amounts
                	if (amount > 0) amount *= -1.0;

                    rebPosDoc.setValue("Description", desc);
                    rebPosDoc.setValue("Amount", amount);
                    rebPosDoc.setValue("Percent", percent);
                    rebPosDoc.setValue("Cost", cost);

                    try {

                      // The position is saved first; then, if it already has an invoice line, the
                      // invoice gets the percent as TradeDiscount and the line gets the new
                      // description and amount, each level logging its own failures.
                      rebPosDoc.save(false, true);

                      if (!rebPosDoc.getValue("InvoiceLine").isNull()) {

                        try {

                          Document lineDoc = rebPosDoc.followLink("InvoiceLine", false);

                          if (lineDoc != null) {

                            try {
                            	
                              Document invoice = lineDoc.followLink("Invoice", false);

                              if (invoice != null) {

                            	invoice.setValue("TradeDiscount", percent);
                                invoice.save(true, false);
                                
                              }

                            } catch (Exception ex) {

                              application.log(ex);
                            }

                            lineDoc.setValue("Description", rebPosDoc.getValue("Description"));
                            lineDoc.setValue("AmountExternal", rebPosDoc.getValue("Amount"));
                            lineDoc.save(true, false);

                          }

                        } catch (Exception ex) {

                          application.log(ex);

                        }

                      }

                    } catch (Exception ex) {

                      application.log(ex);

                    }
                    
                    

                }
		  
	  }
	
	/**
	 * Lets a grid list loader find the travel behind a grid row: row index n maps to the nth
	 * document of the collection given to the constructor, and a negative row yields null.
	 */
	public static class CurrentRowContextTravel implements LoadContext {

	    String documentType;
	    Application application;
	    
	    CollectionDocument travels;
	    
	    /**
	     * The application is taken from the collection, so the collection must be non-null when
	     * the context is built.
	     */
	    public CurrentRowContextTravel(String documentType, CollectionDocument travels) {
	      this.documentType = documentType;
	      application = travels.getApplication();	
	      this.travels = travels;
	    }

	    @Override
		public Document getContextDocument(int gridRow) {
	      if( gridRow >= 0 ) {
	    	  
	    	  return travels.getDocument(gridRow);
	    	  
	      }
	      else return null;
	    }

	    @Override
		public boolean isNull() {
	      // Reports the context as present in every case, so loaders always use
	      // getContextDocument.
	      return false;
	    }
	  }
	
	/**
	 * Same row lookup as CurrentRowContextTravel but over manual or rebate positions;
	 * generateColumnConfigPosition creates one per grid for its Cost column.
	 */
	public static class CurrentRowContextPositions implements LoadContext {

	    String documentType;
	    Application application;
	    
	    CollectionDocument manualPositions;
	    
	    public CurrentRowContextPositions(String documentType, CollectionDocument manualPositions) {
	      this.documentType = documentType;
	      application = manualPositions.getApplication();	
	      this.manualPositions = manualPositions;
	    }

	    @Override
		public Document getContextDocument(int gridRow) {
	      if( gridRow >= 0 ) {
	    	  
	    	  return manualPositions.getDocument(gridRow);
	    	  
	      }
	      else return null;
	    }

	    @Override
		public boolean isNull() {
	      return false;
	    }
	  }
	
	/**
	 * Finds time entries with positive Time dated up to end, and from start when start is given,
	 * for the listed jobs or for all jobs when the list is empty, sorted by date then start time.
	 * Returns two lists: index 0 holds the employees of those entries whose tracking is not
	 * restricted up to end, index 1 the links of all entries found.
	 */
	public static ValueList[] checkTimes(Application application, ValueList jobs, DateTime start, DateTime end) {
		
		ValueList uncheckedEmployees = new ValueList();
		ValueList foundTimes = new ValueList();
		
	    // start may be null to leave the period open at the beginning, while end always bounds the
	    // search.
	    Query query = Query.create(false, DocumentType.TIME_BIT);

	    if (start != null) {
	      query.add("Date", ">=", new Value(start));
	    }

	    query.add("Date", "<=", new Value(end));
	    query.add(Query.exp(DocumentType.TIME_BIT + ".Time", ">", new Value(0.0D)));
        query.add(Query.exp(DocumentType.TIME_BIT + ".Job", "->", "Job"));
        
        int jobSize = jobs.size();
        
        // Each job becomes one equality expression, and all of them are wrapped into a single
        // QueryExpression added to the query.
        if (jobSize > 0) {
        	
        	QueryExpression[] qes1 = new QueryExpression[jobSize];

            for (int jobIndex = 0; jobIndex < jobSize; jobIndex++) {

              qes1[jobIndex] = Query.exp("Job", "=", jobs.get(jobIndex));
            }
        	
            query.addQueryExpression(new QueryExpression(false, qes1));
        }
        
        query.sort("Date", true);
        query.sort("Start", true);
	    
	    CollectionDocument timesCD = application.performQuery(query);
	    
	    // Cache handed to TimeTracking.getEmployee for every entry of this call, keyed by job
	    // link, so each job is looked up once.
	    Map<DocumentLink, Document> jobCache = new HashMap<DocumentLink, Document>();
	    
	    for (int t = 0; t < timesCD.getDocumentCount(); t++) {
	    	
	    	 try {
	    		 
		    	 Document timeBit = timesCD.getDocument( t );

				DateTime date = timeBit.dateValue( "Date" );
				
				Document employee = TimeTracking.getEmployee(timeBit, jobCache);
				
				// Each entry is listed in foundTimes before its employee is examined, so it
				// appears there even when the check below throws; such errors are logged and the
				// loop goes on.
				foundTimes.add(new Value(timeBit.createDocumentLink()));
				
				Value empValue = new Value(employee.createDocumentLink());

					// An employee is added when TrackingRestriction is empty or earlier than end;
					// a restriction equal to or after end keeps the employee out of the list.
					if (date != null && employee != null) {
						
						DateTime trackingRestriction = null;
						
						// employees whose tracking is not locked up to the end date are reported
						if (!employee.getValue("TrackingRestriction").isNull()) {
							
							trackingRestriction = employee.dateValue("TrackingRestriction");
							
				    		if (trackingRestriction.compareTo(end) < 0) {
				    				
			    				uncheckedEmployees.add(empValue, (byte) 1);
			    				
			    			}
							
						} else {

							uncheckedEmployees.add(empValue, (byte) 1);
							
						}
			      
				}
                           
	    	 } catch (Exception ex) {

	    		 application.log( ex );

	    	 }
	      }
		
		// The employee list is sorted with the application's descriptive sorting before it is
		// returned.
		uncheckedEmployees.sort( application.getDescriptiveSorting() );
		
		return new ValueList[]{uncheckedEmployees, foundTimes};
	}
	
	/**
	 * Returns the sum of AmountExternal over the invoice's lines that have no Source or a Source
	 * of type Job, the base for rebate percentages. Lines from other sources, such as rebate lines
	 * whose Source is the project's Customer, are left out unless that link's type is Job. With no
	 * lines at all, gridAmount is returned; e.g. lines of 800 from a job, 200 without source and
	 * -50 from another source give 1000.
	 */
	public static double getRebateableAmount(Document invoice, double gridAmount) {

		double sum = 0.0;
			    
	    InvoiceHeader invUtil = new InvoiceHeader( invoice );
	      
	    CollectionDocument lines = invUtil.getLines();	
		    
	    if (lines.getDocumentCount() > 0) {
	    
		    for (int l = 0; l < lines.getDocumentCount(); l++) {

		    	Document line = lines.getDocument(l);
		    	
		    	if (line.getValue("Source").isNull()) {
		    		
		    		sum += line.doubleValue("AmountExternal");
		    		
		    	} else {
		    		
		    		DocumentLink source = line.documentLinkValue("Source");
		    		
		    		if (source.getType().equals("Job")) {
		    	
		    			sum += line.doubleValue("AmountExternal");
		    		
		    		}
		    		
		    	}
		    	
		    }
	    
	    } else {
	    	
	    	sum = gridAmount;
	    	
	    }
		
		return sum;
	}
	
}
