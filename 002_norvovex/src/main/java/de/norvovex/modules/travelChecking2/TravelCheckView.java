/*
 * Lists travel headers whose TravelChecked state is checked and confirmed, for a date period and
 * optional employees, and lets finance give them the target status. A second branch handles single
 * travel documents when documentType is not TravelHeader. install() creates missing parameter
 * fields, runs findDocuments(), loads the layout, configures the grid and fills the Current*
 * values the columns read. actionPerformed() mostly re-runs install() after a parameter change or
 * a check. checkDocument() saves the status, mails the employee and gathers checked documents, and
 * createExportLog() reports their travels whose export failed.
 */
package de.norvovex.modules.travelChecking2;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.modules.diamant.DiamantUtils;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TravelCheckView extends View implements ExtendedActionListener {

	/**
	 * Holds the parameter and list fields (ChartPeriod, Start, End, Employees, DocumentList);
	 * install() adds a field only when it is missing, so user choices survive each rebuild.
	 */
	private Document viewDoc;
	
	/**
	 * Limit on attachments for automatic checking: with 1, a document with two or more counted
	 * attachments is left for manual checking.
	 */
	private static int MAX_DOCUMENTS = 1;

	private RapidView rapidView = null;
	private CollectionDocument documents;
	
	/**
	 * Status written into TravelChecked by checkDocument(); a document that already has it is
	 * skipped there.
	 */
	private String targetStatus = TravelStatus.CHECKED_BY_FINANCE.getName();
	/**
	 * Collects user-facing errors; the check and refresh paths replace it before re-running
	 * install(), so old messages are not shown again.
	 */
	private MemoryLog log; 
	private String documentType = "TravelHeader";
	/**
	 * Chooses the branch in generateColumnConfig(), createDisplayDocuments(), checkDocument() and
	 * the export report; it is true only when documentType is TravelHeader.
	 */
	private boolean useTravelHeader; 
	
	public TravelCheckView(Application application) {
		super(application);
		// install() reads viewDoc, useTravelHeader and log, so all three are assigned before it is
		// called.
		viewDoc = getDocument();
		useTravelHeader = documentType.equals("TravelHeader");
		log = new MemoryLog(application);
		install();
		setActionListener(this);
	}

	/**
	 * Searches the documents of the current type in the selected period, restricted to the
	 * selected employees and to travels that are checked and confirmed.
	 */
	private CollectionDocument findDocuments() {
		CollectionDocument documents = new CollectionDocument(application);
		
		// start
		DateTime start = null;
		// An empty Start or End leaves that bound as null.
		if ( !viewDoc.getValue("Start").isNull() ) {
			start = viewDoc.dateValue("Start");
		}
		
		// end
		DateTime end = null;
		if ( !viewDoc.getValue("End").isNull() ) {
			end = viewDoc.dateValue("End");
		}
		
		Query query = new Query();
		query.setDocumentType(documentType);
		
		// The helper builds the period test on TimeBegin and TimeEnd; when it returns null, no
		// date restriction is added.
		QueryExpression expDate = QueryUtils.getIntervalQuery(start, end, "TimeBegin", "TimeEnd");
		if (expDate != null)
			query.add(expDate);
		

		CollectionDocument employees = new CollectionDocument(application);
		// Selected links are loaded with access control off; a datastore failure is logged and an
		// access failure is ignored, so such an employee adds no filter. If none load, max is 0
		// and every employee's documents match.
		ValueList employeeList = viewDoc.collectionValue("Employees");
		if (employeeList.size() > 0) {
			for (int p = 0; p < employeeList.size(); p++) {
				DocumentLink link = employeeList.get(p).documentLinkValue();
				link.setAccessControl(false);
				try {
					Document employee = application.getDocument(link);
					if (employee != null)
						employees.addDocument(employee);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (AccessException ex) {
//					nop
				}
			}
		}
		int max = employees.getDocumentCount();
		if (max > 0) {
			// One employee gives a single equality; several give one compound expression built
			// from one Employee equality per employee.
			if (max == 1) {
				query.add(Query.exp("Employee", "=", new Value(employees.getDocument(0).createDocumentLink())));
			} else {
				QueryExpression[] exp = new QueryExpression[max];
				for (int p = 0; p < max; p++) {
					Document employee = employees.getDocument(p);
					exp[p] = Query.exp("Employee", "=", new Value(employee.createDocumentLink()));
				}
				query.add(new QueryExpression(false, exp));
			}
		}	
		// Only documents in the checked-and-confirmed state are listed.
		query.add(Query.exp("TravelChecked", "=", new Value(TravelStatus.CHECKED_AND_CONFIRMED.toString())));
		
		// This local collection hides the field; install() assigns the returned collection to the
		// field.
		documents = application.perform(query);
		return documents;
	}
	
	/**
	 * Rebuilds the whole view; it runs at construction and again on refresh, on period or employee
	 * confirmation and after a clean check, so each parameter field is created only once.
	 */
	public void install() {
		// Default range is the previous calendar month: begin goes to day 1 of the current month,
		// then back one month; end is one month after begin minus one day, the last day of that
		// month.
		DateTime begin = new DateTime();
		begin.set(Calendar.DATE, 1);
		begin.add(Calendar.MONTH, -1);
		DateTime end = new DateTime(begin);
		end.add(Calendar.MONTH, 1);
		end.add(Calendar.DATE, -1);
		
		
		// ChartPeriod starts at the last calendar month, matching the default Start and End; its
		// confirm button fires ConfirmChartPeriod, which rewrites Start and End.
		if (!viewDoc.hasValue("ChartPeriod")) {
				viewDoc.addValue("ChartPeriod", new Value(NamedPeriod.LAST_CALENDAR_MONTH.toString()), false);
				viewDoc.setProperty("ChartPeriod", "Collection", new Value("ChartPeriods"));
				viewDoc.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));
				viewDoc.setProperty("ChartPeriod", "ConfirmButton", new Value(true));
		}
		
		if (!viewDoc.hasValue("Start")) {
			viewDoc.addValue("Start", new Value(begin, Value.TYPE_DATE), false);
		}
		if (!viewDoc.hasValue("End")) {
			viewDoc.addValue("End", new Value(end, Value.TYPE_DATE), false);
		}

		// Employees is a duplicate-free select box of employee links; confirming it fires
		// ConfirmEmployees, which re-runs install() and so the query.
		if (!viewDoc.hasValue("Employees")) {
			viewDoc.addValue("Employees", new Value(new ValueList(application)), false);
			viewDoc.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
			viewDoc.setProperty("Employees", "Query", new Value("Employees"));
			viewDoc.setProperty("Employees", "IsSelectBox", new Value(true));
			viewDoc.setProperty("Employees", "AllowDuplicates", new Value(false));
			viewDoc.setProperty("Employees", "ShowNew", new Value(false));
			viewDoc.setProperty("Employees", "AutoTranslate", new Value(false));			
			viewDoc.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
			viewDoc.setProperty("Employees", "OnConfirm", new Value("actionEvent:ConfirmEmployees"));
			viewDoc.setProperty("Employees", "ConfirmButton", new Value(true));
		}
		
		
		if (!viewDoc.hasValue("DocumentList")) {
			viewDoc.addValue("DocumentList", (byte) 7, false);
			viewDoc.setProperty("DocumentList", "Type", new Value("COLLECTION"));
			
			//UNABHÄNGIG VON MENUEINTRAGSBERECHTIGUNGEN:
			viewDoc.setProperty("DocumentList", "ShowSort", new Value("1"));
			viewDoc.setProperty("DocumentList", "ShowListTag", new Value("1"));
			
			// funktionen, die nicht mehr verwendet werden sollen:
			viewDoc.setProperty("DocumentList", "ShowCut", new Value("0"));
			viewDoc.setProperty("DocumentList", "ShowRemove", new Value("0"));
			viewDoc.setProperty("DocumentList", "ShowDelete", new Value("0"));
			viewDoc.setProperty("DocumentList", "ShowPaste", new Value("0"));
			viewDoc.setProperty("DocumentList", "ShowNew", new Value("0"));
			viewDoc.setProperty("DocumentList", "ShowFind", new Value("0"));	
			viewDoc.setProperty("DocumentList", "ShowInvert", new Value("0"));
		}


		// Each run replaces the list content with a new query result.
		documents = findDocuments();
		viewDoc.setValue("DocumentList", new Value(documents.getCollection()));
		
		try {
			// The layout is loaded on every run; a load failure is logged and turned into an
			// unchecked exception, which ends install().
			rapidView = new RapidView(application, this, "CheckTravels.rav");
		} catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException("Cannot load rav file: CheckTravels.rav. Reason: " + ex.getMessage());
		}
		rapidView.install(this);
		
		setCaption(application.getCaption("TravelChecking", "Travel checking"));

		// An empty result is logged as an error and shown after redisplay().
		if(documents.getDocumentCount() < 1)
			log.error(new LocalizedString("TravelChecking", "No unchecked $0 found matching time frame", Loc.name(2, documentType)));
		
		// The grid field comes from tab 0 of the layout, so this lookup must follow
		// rapidView.install().
		FieldComponent gridField = (FieldComponent) getFromTab("0", "DocumentList");
		ListConfig listConfig = new ListConfig();
		
		listConfig = new ListConfig();
		listConfig.setShowIcon(true);
		// Let's use this listener for viewing documents of the list
		listConfig.setOpenAction("actionEvent:EditDocument");
		listConfig.setRowsClickable(true);
		listConfig.setShowSum(true);
		listConfig.setShowCheckBox(false);
		listConfig.setShowIcon(false);
		listConfig.setEnableColumnHide(true);
		// Later setters win, so icons end up hidden and row checkboxes shown.
		listConfig.setShowCheckBox(true);
		
		// The per-row check action is added only when the ACL check for this menu entry passes; it
		// fires CheckDocument for the clicked row.
		if (application.getAcl().enabledOrNull(new MenuEntryKey("TravelListCheckTravel"), true)){
			RowAction rowAction = new RowAction("CheckDocument", "ok", new LocalizedString("Action", "SetCheckStatus"), "actionEvent:CheckDocument");
			listConfig.addRowAction(rowAction);
		}
		
		gridField.setListConfig(listConfig);
		gridField.setColumnConfig(generateColumnConfig());
		
		redisplay();	
		if (log != null && log.size() > 0) {
			showLog(log);
		}
		
		// Writes the Current* values the grid columns read onto the fetched documents; this runs
		// after redisplay().
		createDisplayDocuments(documents);
	}
	
	/**
	 * Each column shows a Current* value from createDisplayDocuments(); its caption and value
	 * format come from the template field that value is copied from.
	 */
	private ColumnConfig generateColumnConfig() {
		SimpleColumnConfig scc = new SimpleColumnConfig(application);
		
		List<String> columns = new ArrayList<String>();
		// Header rows show totals; single-travel rows show more detail, including summed distance,
		// meal reduction and cost centres.
		if (useTravelHeader) {
			columns.add("CurrentEmployee");
			columns.add("CurrentBegin");
			columns.add("CurrentEnd");
			columns.add("CurrentDailyAllowancesTotal");
			columns.add("CurrentDistanceAllowances");
			columns.add("CurrentTravelCostGrosTotal");
			columns.add("CurrentReceiptCostGros"); 
			columns.add("CurrentDestination");
		} else {
			columns.add("CurrentEmployee");
			columns.add("CurrentPurpose");
			columns.add("CurrentDestination");
			columns.add("CurrentFlatRate");
			columns.add("CurrentProject");
			columns.add("CurrentBegin");
			columns.add("CurrentEnd");
			columns.add("CurrentAllowances");
			columns.add("CurrentDriveCosts");
			columns.add("CurrentDistance");
			columns.add("CurrentTravelCosts");
			columns.add("CurrentTravelApplication");
			columns.add("CurrentTravelApplicationState");
			columns.add("CurrentMealReduction");
			columns.add("CurrentProjectCostCenter");
			columns.add("CurrentEmployeeCostCenter");
			columns.add("CurrentNumberOvernightStay");
		}
		DocumentTemplate template = application.getTemplate(documentType);
		// The Travel template supplies the header's Destination caption, because the header
		// destination is taken from its travels.
		DocumentTemplate travelTemplate = application.getTemplate("Travel");
		
		
		for (String column: columns) {
			DocumentTemplate valueFormatTemplate;
			
			if(column.equals("TravelApplicationState")) {
				valueFormatTemplate = application.getTemplate("TravelApplication");
				
			} else {
				valueFormatTemplate = template;
			}
			
			LocalizedString caption = null;
			String valueFormatField = null;
			
			if (column.equals("CurrentEmployee") || column.equals("CurrentPurpose") || column.equals("CurrentDestination") || column.equals("CurrentReceiptCostGros") 
					|| column.equals("CurrentFlatRate") || column.equals("CurrentProject") || column.equals("CurrentTravelApplication") || column.equals("CurrentNumberOvernightStay") 
					|| column.equals("CurrentDailyAllowancesTotal") || column.equals("CurrentDistanceAllowances") || column.equals("CurrentTravelCostGrosTotal") || column.equals("CurrentProjectCostCenter")) {

				// The source field is the column name without the Current prefix, e.g.
				// CurrentPurpose takes its caption from Purpose.
				valueFormatField = J.afterFirst(column, "Current");
				if(column.equals("CurrentDestination") && useTravelHeader) {
					caption = travelTemplate.getField(valueFormatField).getCaption();
				} else {
					caption = template.getField(valueFormatField).getCaption();
				}
			} else if (column.equals("CurrentMealReduction") || column.equals("CurrentEmployeeCostCenter")) {
				// These two use a localized name for the caption, while the format still names the
				// stripped field.
				valueFormatField = J.afterFirst(column, "Current");
				caption = Loc.name(valueFormatField);
			} else if (column.equals("CurrentBegin")) {
				valueFormatField = "TimeBegin";
				caption = template.getField(valueFormatField).getCaption();
			} else if (column.equals("CurrentEnd")) {
				valueFormatField = "TimeEnd";
				caption = template.getField(valueFormatField).getCaption();
			} else if (column.equals("CurrentAllowances")) {
				valueFormatField = "CateringExpenses";
				caption = template.getField(valueFormatField).getCaption();
			} else if (column.equals("CurrentDriveCosts")) {
				valueFormatField = "TravelExpenses";
				caption = template.getField(valueFormatField).getCaption();
			} else if (column.equals("CurrentDistance")) {
				valueFormatField = "Distance";
				caption = Loc.name("Distance total");
			} else if (column.equals("CurrentTravelCosts")) {
				valueFormatField = "AccommadionExpenses";
				caption = template.getField(valueFormatField).getCaption();
			} else if (column.equals("CurrentTravelApplicationState")) {
				valueFormatField = "TravelApplicationChecked";
				caption = Loc.name(valueFormatField);
			}
			
			// Every column starts unsorted, is a value column and is formatted through the chosen
			// template and field.
			ListColumn col = new ListColumn(column, caption, SortOrder.UNSORTED, new TemplateBasedValueFormat(valueFormatTemplate, valueFormatField), 
					null, ColumnType.VALUE, null, false, null, null);			
			scc.add(col);
		}
		return scc;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		// Edit and check first load the clicked row; the edit and single-check branches act only
		// when that load gives a document.
		String command = e.getActionCommand();
		Document document = null;
		Value documentValue = null;
		if (command.equals("EditDocument") || command.equals("CheckDocument")) {  
			documentValue = CurrentlyOpenedEntry.getValue(application);
			document = application.load(documentValue.documentLinkValue());
		}
		
		if (command.equals("ConfirmChartPeriod")) {
			// read data from parameter view 
			View parameterView = (View) e.getSource();
			// Start and End are written into the document of the event's source view from the
			// named period, before install() runs the query again.
			Document parameterData = parameterView.getDocument();
			
			String periodName = parameterData.stringValue("ChartPeriod");
			// Without a period name, Start and End stay as they are.
			if (periodName != null) {
				TimePeriod period = DateUtils.createPeriod(periodName);
				parameterData.setValue("Start", period.getStart());
				parameterData.setValue("End", period.getEnd());
			}
			
			// A fresh log and removing the shown one keep messages from the previous run from
			// piling up.
			log = new MemoryLog(application);
			removeLog();
			install();	
			redisplay();
		} else if (command.equals("Refresh") || command.equals("ConfirmEmployees")) {

			log = new MemoryLog(application);
			removeLog();
			
			install();
			redisplay();
		} else if (command.equals("Close")) {
			application.close(this);
		} else if (command.equals("EditDocument") && document != null) {
			application.show(document);
		} else if (command.equals("CheckDocument") || command.equals("ConfirmSelected")) {
			
			log = new MemoryLog(application);
			removeLog();
			
			ValueList documentList = viewDoc.collectionValue("DocumentList");
			// Only documents that reach the target status are gathered here, and they feed the
			// export report.
			CollectionDocument checkedDocuments = new CollectionDocument(application);
			
			if (command.equals("CheckDocument") && document != null) {
				checkDocument(document, checkedDocuments);
			} else if (command.equals("ConfirmSelected")) {
				
				// for each selected checkDocument
				ValueList selected = documentList.getSelected();
				// With nothing selected only an error is logged; exportLog stays empty, so
				// install() rebuilds the view and shows that error.
				if (selected.isEmpty()) {
					log.error(Phrase.pleaseSelect(Loc.name(documentType)));
				} else {
					for (Value v : selected) {
						// Selected rows that load as null are skipped.
						Document currentDocument = application.load(v.documentLinkValue());
						if (currentDocument != null) {
							checkDocument(currentDocument, checkedDocuments);
						}
					}
				}
			}
			
			// collect the checked travels whose export failed
			MemoryLog exportLog = new MemoryLog(application);
			// In header mode each checked header is reported with its own Travels; otherwise a
			// single report covers every checked document.
			if(useTravelHeader) {
				for(Document checkedDocument : checkedDocuments) { 
					createExportLog(checkedDocument, checkedDocument.collectionValue("Travels"), documentList, exportLog);
				}
			} else {
				createExportLog(null, checkedDocuments.getCollection(), documentList, exportLog);
			}
			// Only a clean export report rebuilds the list; otherwise the export errors are shown
			// and the list keeps its rows.
			if(exportLog.isEmpty()) {
				// update list
				install();
				redisplay();
			} else {
				showLog(exportLog);
			}
		} 
	}
	
	/**
	 * Names the travels whose export state equals the error state; travels that fail to load, lack
	 * the field or have another state are skipped.
	 */
	private void createExportLog(Document travelHeader, ValueList travelList, ValueList documentList, MemoryLog exportLog) {
		String messageString = "The following travels are not exported: $0 - please check the individual travel";
		
		StringList notExportedTravels = new StringList(", ");
		for(Value v : travelList) {
			Document travel = null;
			try {
				travel = application.load(v.documentLinkValue());
			} catch (DataNotFoundException e) {
				application.log(e);
			}
			
			if(travel == null || !travel.hasValue("DiamantExportState") || !J.equal(travel.stringValue("DiamantExportState"), DiamantUtils.DiamantExportState.ERROR.name())) {
				continue;
			}
			
			if(travelHeader != null) {
				// Header mode names each travel by its Travel value.
				notExportedTravels.add(travel.stringValue("Travel"));
			} else {
			 // Single-travel mode names a travel by its 1-based row in the list: getIndex is
			 // 0-based, so an index of 2 is shown as 3.
			 notExportedTravels.add("" + (documentList.getIndex(new Value(travel)) + 1));
			}
		}
		
		if(!notExportedTravels.isEmpty()) {
			// The collected names, joined by commas, fill the single $0 argument.
			LocalizedString message = Loc.error(messageString, new Object[] {notExportedTravels.toString()});
			if(travelHeader != null) {
				// In header mode the message is prefixed with the header's type name and its
				// 1-based row in the list.
				message.prepend(": ", Loc.name(travelHeader.getType()).append("" + (documentList.getIndex(new Value(travelHeader)) + 1)));
			}
			exportLog.error(message);			
		}
	}
	
	/**
	 * Sets the Current* fields on the documents in memory; no save is called here.
	 */
	private void createDisplayDocuments(CollectionDocument documents) {
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			Document document = documents.getDocument(i);
			if (document != null) {
				if(useTravelHeader) {
					// does every travel have same destination
					String destination = null;
					for(Value v : document.collectionValue("Travels")) {
						try {
							Document travel = application.load(v.documentLinkValue());
							
							if(destination == null) {
								destination = travel.getLocalizedValue("Destination");
							} else {
								if(!J.equal(destination, travel.getLocalizedValue("Destination"))) {
									destination = null;
									break;
								}
							}
							
						} catch (DataNotFoundException e) {
							application.log(e);
						}
					}
					
					document.setValue("CurrentEmployee", document.getValue("Employee"));
					document.setValue("CurrentBegin", document.getValue("TimeBegin"));
					document.setValue("CurrentEnd", document.getValue("TimeEnd"));
					document.setValue("CurrentDailyAllowancesTotal", document.getValue("DailyAllowancesTotal"));
					document.setValue("CurrentDistanceAllowances", document.getValue("DistanceAllowances"));
					document.setValue("CurrentTravelCostGrosTotal", document.getValue("TravelCostGrosTotal"));
					document.setValue("CurrentDestination", destination);
					// CurrentReceiptCostGros is only updated when the document holds a
					// ReceiptCostGros value.
					if (document.hasValue("ReceiptCostGros"))
						document.setValue("CurrentReceiptCostGros", document.getValue("ReceiptCostGros"));
					
				} else {
					// Defaults stay in place if loading fails; since one catch wraps the whole
					// block, sums gathered before a failure are kept.
					double distance = 0D;
					double mealReduction = 0D;
					Value travelApplicationState = new Value("");
					Value projectCostCenter = new Value("");
					Value employeeCostCenter = new Value("");
					Document employee = null;
					Document travelApplication = null;
					
					try {
						// The document is reloaded first so links and amounts match the stored
						// state; any exception here is logged and the copying below still runs.
						document.reload();
						
						if (document.hasValue("ProjectCostCenter")) {
							projectCostCenter = document.getValue("ProjectCostCenter");
						}
						employee = document.followLink("Employee", false);
						if (employee != null) {
							employeeCostCenter = employee.getValue("CostCenter");
						}
						if(document.hasValue("TravelApplication")) {
							travelApplication = document.followLink("TravelApplication", false);
							if(travelApplication != null) {
								travelApplicationState = travelApplication.getValue("TravelApplicationChecked");
							}
						} 
						
						ValueList drives = document.collectionValue("Drives");
						// Distance is the sum of Distance over the linked drives, loaded with
						// access control off; drives that fail to load add nothing, e.g. drives of
						// 12.5 and 30 give 42.5.
						for (int d = 0; d < drives.size(); d++) {
							DocumentLink dl = drives.get(d).documentLinkValue();
							dl.setAccessControl(false);
							try {
								Document drive = application.getDocument(dl);
								if (drive != null)
									distance = distance + drive.doubleValue("Distance");
							} catch (DatastoreException ex) {
								application.log(ex);
							}
						}
						
						// Meal reduction is the sum of Amount over the linked Foods entries,
						// loaded the same way.
						ValueList meals = document.collectionValue("Foods");
						for (int m = 0; m < meals.size(); m++) {
							DocumentLink ml = meals.get(m).documentLinkValue();
							ml.setAccessControl(false);
							try {
								Document meal = application.getDocument(ml);
								if (meal != null)
									mealReduction = mealReduction + meal.doubleValue("Amount");
							} catch (DatastoreException ex) {
								application.log(ex);
							}
						}
					} catch (Exception ex) {
						application.log(ex); 
					}
			
					document.setValue("CurrentEmployee", document.getValue("Employee"));
					document.setValue("CurrentPurpose", document.getValue("Purpose"));
					document.setValue("CurrentDestination", document.getValue("Destination"));
					document.setValue("CurrentFlatRate", document.getValue("FlatRate"));
					document.setValue("CurrentProject", document.getValue("Project"));
					document.setValue("CurrentBegin", document.getValue("TimeBegin"));
					document.setValue("CurrentEnd", document.getValue("TimeEnd"));
					document.setValue("CurrentAllowances", document.getValue("CateringExpenses"));
					document.setValue("CurrentDriveCosts", document.getValue("TravelExpenses"));
					document.setValue("CurrentDistance", distance);
					document.setValue("CurrentTravelCosts", document.getValue("AccommadionExpenses")); 
					document.setValue("CurrentTravelApplication", document.getValue("TravelApplication"));
					document.setValue("CurrentTravelApplicationState", travelApplicationState);
					document.setValue("CurrentMealReduction", mealReduction);
					document.setValue("CurrentProjectCostCenter", projectCostCenter);
					document.setValue("CurrentEmployeeCostCenter", employeeCostCenter);
					document.setValue("CurrentNumberOvernightStay", document.getValue("NumberOvernightStay"));
				}
			}
		}
	}
	
	/**
	 * Each linked drive, receipt and meal counts as one attachment, plus one when CateringExpenses
	 * is positive. Example: one drive and positive catering give 2, above the limit of 1, so an
	 * error asks for manual checking.
	 */
	private void checkDocument(Document document, CollectionDocument checkedDocuments) {
		if(J.equal(document.stringValue("TravelChecked"), targetStatus))
			return;
		
		int numberDocumentsAttached = 0;
		
		if(!useTravelHeader) {
			numberDocumentsAttached += document.collectionValue("Drives").size();
			numberDocumentsAttached += document.collectionValue("Receipts").size();
			numberDocumentsAttached += document.collectionValue("Foods").size();
			
			if(document.doubleValue("CateringExpenses") > 0)
				numberDocumentsAttached++;
			
			// ggf. noch Quittung auf der Reservierung berücksichtigen
		} else {
			// In header mode the count is summed over all travels; a travel whose load throws a
			// datastore exception is logged and adds nothing.
			for(Value link : document.collectionValue("Travels")) {
				try {
					Document travel = application.load(link.documentLinkValue());

					numberDocumentsAttached += travel.collectionValue("Drives").size();
					numberDocumentsAttached += travel.collectionValue("Receipts").size();
					numberDocumentsAttached += travel.collectionValue("Foods").size();

				if(travel.doubleValue("CateringExpenses") > 0)
						numberDocumentsAttached++;
					
					// ggf. noch Quittung auf der Einzelreise berücksichtigen
				} catch (DatastoreException ex) {
					application.log(ex);
				}
			}
		}
		
		if (numberDocumentsAttached <= MAX_DOCUMENTS) {

			Document employee = null;
			try {
				// The document is saved before its travels; an exception in the travel loop stops
				// the later travels from being updated, while the document keeps its new status.
				document.setValue("TravelChecked", targetStatus);
				document.save(true, false);

				if(useTravelHeader) {
					for(Value v : document.collectionValue("Travels")) {
						Document travel = application.load(v.documentLinkValue());
						travel.setValue("TravelChecked", targetStatus);
						travel.save(true, false);
					}
				}
				
				employee = document.followLink("Employee", false);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (ApplicationException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				// nop
			}
			// The status is read again to decide whether the document joins checkedDocuments and
			// the export report.
			if (J.equal(document.stringValue("TravelChecked"), targetStatus))
				checkedDocuments.addDocument(document);
			
			// notify the employee, mail() skips this if the employee could not be loaded
			if(useTravelHeader) {
				// Header mode sends one mail per travel, each referring to that travel.
				for(Value v : document.collectionValue("Travels")) {
					try {
						Document travel = application.load(v.documentLinkValue());
						mail(application, employee, travel, true);
					} catch (DataNotFoundException e) {
						application.log(e);
					}
				}
			} else {
				mail(application, employee, document, true);
			}
		} else
			log.error(new LocalizedString("TravelChecking", "$0 has $1 documents attached to it and must be checked manually", document.getDisplayName(true), "" + numberDocumentsAttached));
	}
	
	
	/**
	 * Sends an internal message about one travel to the employee, scheduled now and referring to
	 * the travel. When approved, the text gives the amount: SumGros, or 0 without it, printed to
	 * two decimals with the default currency constant. Otherwise the text asks the employee to
	 * reassess the reimbursements.
	 */
	public static void mail(Application application, Document employee, Document travel, boolean approved) {
		if (employee != null) {
			BsmMailer internalMailServer = (BsmMailer) Server.getServer().getComponentOfType(BsmMailer.class);
			
			Projectile projectile = application.getComponentOfType(Projectile.class);
			Currency currency = projectile.getDefaultCurrency();
			
			DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
			DateTime now = application.getLocalTime().now();
			String subject = new LocalizedString("TravelChecking", "Travel checked").toString(application);
			double amount = 0D;
			if (travel.hasValue("SumGros"))
				amount = amount + travel.doubleValue("SumGros");
			String subTitle = new LocalizedString("TravelChecking", "Travel $0 has been finally checked and confirmed. On the next occasion when reimbursements are due to be paid you will receive $1", travel.getDisplayName(false), StringUtils.printPrecision(amount, 2) + " " + currency.getPrintConstant()).toString(application);
			if (approved == false)
				subTitle = new LocalizedString("TravelChecking", "Travel $0 has been checked but rejected. Please reassess your travel reimbursements.", travel.getDisplayName(false)).toString(application);
			
			// The mail is created in DRAFTS and handed to the server mailer; send errors go into a
			// local log and are written to the application log, not thrown.
			PersistentMail mail = PersistentMail.createNew(application, (byte) 1, "DRAFTS");
			mail.addRecipient(new EntityBasedInternalRecipient(application.getClientId(), directoryService, application.getAccessManager(), employee.createDocumentLink()));
			mail.setSubject(subject);
			mail.setScheduled(now);
			mail.addPart(new SimpleMailPart(subTitle));
			mail.addReference(travel.createDocumentLink());
			MemoryLog log = new MemoryLog(application);
			internalMailServer.send(mail, log);
			if (log.hasErrors())
				application.log(log.toString(application));
		}
	}

}
