/*
 * Builds an editable screen of per-project completion estimates for one estimation date, and books
 * the confirmed estimates through an export module. The constructor reads the current booking
 * period, loads earlier saved State values into a map, fetches the State history, and builds one
 * new State document per project from the periodic report line, then installs two grids: an
 * editable estimate grid and a read-only history. calculateStateFields turns edited remaining
 * hours or days into completion, overrun and revenue figures on reload, save and confirm. Save
 * asks for confirmation; confirm saves each State and calls export, which cancels an earlier
 * booked State of the same project before numbering and exporting the new one.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Find;
import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.datastore.IteratorControl;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.charts.assessmentCharts.ProjectCompletionAndBudget_Periodic;
import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexGuiSelectionImpl;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.billex.DocumentBasedBillexConfig;
import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportException;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View that holds one new State document per project in an editor grid and the saved State history
 * in a second list. It handles its own toolbar and dialog action commands.
 */
public class CompletionEstimationView extends View 
				  implements ExtendedActionListener, NewDocumentCreator {

	// if this property is set (value 1), the gui3 style is used. Property can
	// also be set on the command line. Example:
	// -Dprojectile.CompletionEstimationView.gui3=1
	// this property overrides the gui4 setting
	private static final String WORK_IN_GUI3_PROPERTY =
			"projectile.CompletionEstimationView.gui3";
		
	/**
	 * Estimation date given to the constructor. It is copied into each new State line, and
	 * saveAction compares it against bookingDate.
	 */
	private DateTime date;
	/**
	 * Last day of the month that holds the booking period's DateEnd, written to each line as
	 * ValidEndDate. It stays null when no booking period is found or the lookup throws.
	 */
	private DateTime endDate;
	/**
	 * DateEnd of the current booking period. saveAction moves it to the first day of its month,
	 * and that change stays in the field for later calls.
	 */
	private DateTime bookingDate;
	/**
	 * New State documents built in the constructor, one for each project whose report query
	 * returned exactly one line. install copies them into the editor grid.
	 */
	private CollectionDocument lines;
	/**
	 * Saved State documents for the selected projects, shown read-only in the history list.
	 */
	private CollectionDocument history;
	/**
	 * Maps each grid row's document link back to its State document, so calculateStateFields and
	 * confirmExport can reach the document behind a grid entry.
	 */
	private Map<DocumentLink, Document> lineMap = new HashMap<DocumentLink, Document>();
	/**
	 * Hours per person-day, used to convert between RemainingEffortEstimatedH and
	 * RemainingEffortEstimatedPT. For example, 5 days become 40 hours.
	 */
	private double workingHoursDay = 8;	
	/**
	 * Name of the document field that holds the editable estimate grid. It is also used to look up
	 * its component on the tab.
	 */
	private String editorGrid = "ProjectList";
	/**
	 * Name of the document field that holds the read-only history list.
	 */
	private String historyList = "StateList";
	/**
	 * Latest saved percent, hours and days per project, read from the datastore by
	 * StateFieldIterator. If several rows share a project, the row the iterator visits last wins.
	 */
	public Map<Value, StateObj> states = new HashMap<Value, StateObj>();
	/**
	 * Percent, hours and days per project as the view last computed them. calculateStateFields
	 * compares current cell values against these to tell which column the user edited.
	 */
	public Map<Value, StateObj> viewStates = new HashMap<Value, StateObj>();

	/**
	 * True when the editable list style is used instead of the editor grid. It is set when the
	 * application is not in gui4 mode or when the system property is "1".
	 */
	private boolean gui3Mode;


	/**
	 * Builds the whole view eagerly. The steps run in order because install copies lines and
	 * history into the grids, and calculateStateFields needs the grid rows and lineMap that
	 * install and setStateDoucmentFields fill.
	 */
	public CompletionEstimationView(Application application,
							DateTime date, ValueList projects) {

		super(application);
		this.date = date;

		// The system property can only switch gui3 on; it never turns it off when gui4 is absent.
		gui3Mode = !application.gui4();
		if ( System.getProperty(WORK_IN_GUI3_PROPERTY, "0").equals("1")) {
			gui3Mode = true;
		}

		// If the period lookup throws, bookingDate and endDate stay null. The view still opens,
		// and saveAction then skips its booking-date check.
		try {
			DateTime[] dates = CompletionEstimationView.calculateEndDates(application, date);
			bookingDate = dates[0];
			endDate = dates[1];

		} catch (DataNotFoundException e1) {
			application.log(e1);
		} catch (AccessException e1) {
			application.log(e1);
		}


		// The periodic report template must exist before getLineForProject builds lines from it
		// further down.
		ProjectCompletionAndBudget_Periodic.createTemplate(
					application,
					"Report_ProjectCompletionAndBudget_Periodic",
					"Report_ProjectCompletionAndBudget_Header");


		lines = new CollectionDocument(application);
		history = new CollectionDocument(application);

		// Filled only during datastore.find below, which writes into the outer states map.
		StateFieldIterator sfi = new StateFieldIterator();

		Datastore datastore = application.getDefaultDatastore();
		FindFields fields = new FindFields();
		fields.add((byte) 8, "Project");
		fields.add((byte) 2, "RemainingEffortEstimatedH");
		fields.add((byte) 2, "RemainingEffortEstimatedPT");
		fields.add((byte) 2, "PLCompletionPER");

		SingleQuery q = new SingleQuery("State");
		
		// One equality test per project, joined with OR, so a single query covers every selected
		// project.
		QueryExpression[] projectExpression = new QueryExpression[projects.size()];

		for (int i = 0; i < projects.size(); i++) {
			projectExpression[i] = Query.exp("Project", "=", projects.get(i));
		}
		q.add(Query.or(projectExpression));

		// The sort keys are added after this find, so the iterator sees rows in unsorted datastore
		// order. Only the history query below uses the sort.
		datastore.find(q, fields, sfi);

		// Sorts history by EstimationDate, then Number, both with the false flag, and reuses the
		// same project filter.
		q.sort("EstimationDate", false);
		q.sort("Number", false);
		history = application.perform(q);

		for (Value project : projects) {
			Document projectDoc = null;

			try {
				projectDoc = application.getDocument(project.documentLinkValue());

				CollectionDocument lineCollection = ProjectCompletionAndBudget_Periodic.getLineForProject(
						projectDoc,
						date,
						workingHoursDay,
						bookingDate);

				// A State line is created only when the report gives exactly one row for the
				// project; any other count is logged, and that project gets no line.
				if (lineCollection.getDocumentCount() == 1) {
					Document state = createStateLine(application,
							lineCollection.getDocument(0),
							this.date,
							endDate);

					// Applies the last saved percent and registers the line in lineMap before it
					// joins lines, so the first calculation can find it.
					setStateDoucmentFields(state);
					lines.addDocument(state);

				} else {
					application.log("wrong amount of lines" + lineCollection.toString());
				}

			} catch (DataNotFoundException e) {
				application.log(e);
			} catch (AccessException e) {
				application.log(e);
			}

		}

		install();
		try {
			// Initial calculation over the freshly installed grid. Any exception it throws is
			// dropped, so the view still opens.
			this.calculateStateFields(document);

		} catch (Exception ex) { }

		setActionListener(this);

	}

	/**
	 * Returns a two-element array: [0] is the DateEnd of the first booking period in the sorted
	 * result whose DateEnd is on or after the given date, and [1] is the last day of that
	 * DateEnd's month. Both are null when no period matches. Access control is disabled on the
	 * query.
	 */
	public static DateTime[] calculateEndDates(Application application,
												DateTime date)
								throws DataNotFoundException, AccessException {

		DateTime endDate = null;

		SingleQuery q = new SingleQuery("BookingPeriod");
		q.setAccessControl(false);
		// get current booking period
		q.add(Query.exp("DateEnd", ">=", new Value(date)));

		Sorting sorting = new Sorting();
		sorting.sort("DateEnd", false);
		q.setSorting(sorting);

		DateTime[] dates = new DateTime[2];

		CollectionDocument bps = application.performQuery(q);
		Document bookingPeriod = null;
		if (bps.getDocumentCount() > 0) {
			bookingPeriod = bps.getDocument(0);
		}

		if (bookingPeriod != null) {
			// the booking date is the DateEnd of this booking period
			endDate = new DateTime (bookingPeriod.dateTimeValue("DateEnd"));
			// The booking date gets its own copy, so the month arithmetic below does not change
			// it.
			dates[0] = new DateTime(endDate);

			// end date is the last day of the month of DateEnd:
			// set to 1st day of month, add a month and go back one day
			endDate.set(Calendar.DAY_OF_MONTH, 1);
			// Worked example: DateEnd 15 March becomes 1 March, then 1 April, then 31 March. Going
			// through the first of the month avoids overflow from adding a month to the 31st.
			endDate.add(Calendar.MONTH, 1);
			endDate.add(Calendar.DAY_OF_YEAR, -1);
			// Passes false to setMidnight on the end date before it is copied into the result.
			endDate.setMidnight(false);

			dates[1] = new DateTime(endDate);
		}

		return dates;
	}

	/**
	 * Creates an unsaved State document from one report line. It copies the report's effort and
	 * completion fields, reads revenue and surcharge figures from the linked project, and sets the
	 * current user as Employee. Lookup failures propagate as DataNotFoundException or
	 * AccessException.
	 */
	public static Document createStateLine(Application application,
										   Document document,
										   DateTime date,
										   DateTime endDate) throws DataNotFoundException, AccessException {

		Document state = application.createDocument("State");

		Document project = document.followLink("Project");

		state.setValue("Project", document.getValue("Project"));
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Value user = new Value(projectile.getUser());
		state.setValue("Employee", user);
		state.setValue("ReportDate", document.getValue("ReportDate"));
		state.setValue("DateLastEstimation", document.getValue("DateLastEstimation"));
		state.setValue("CreationDate", document.getValue("CreationDate"));
		state.setValue("ValidEndDate", new Value(endDate));

		state.setValue("RevenuePrim", project.getValue("RevenuePrim"));
		// Secondary revenue is derived as total minus primary. For example, RevenueTotal 12000 and
		// RevenuePrim 9000 give RevenueSec 3000.
		state.setValue("RevenueSec", project.doubleValue("RevenueTotal") - project.doubleValue("RevenuePrim"));
		state.setValue("RevenueTotal", project.getValue("RevenueTotal"));
		state.setValue("SurchargeFixedPriceAbs", project.getValue("SurchargeFixedPriceAbs"));
		state.setValue("SurchargeRiskAbs", project.getValue("SurchargeRiskAbs"));
		state.setValue("SurchargeManagementAbs", project.getValue("SurchargeManagementAbs"));
		state.setValue("CurrentOfferAmountNetto", project.getValue("CurrentOfferAmountNetto"));

		state.setValue("DateName",
				document.getValue("DateName"));
		state.setValue("EstimationDate", document.getValue("EstimationDate"));
		state.setValue("TargetEffortContractual",
				document.getValue("TargetEffortContractual"));
		state.setValue("SpentEffortSinceLastEstimation",
				document.getValue("SpentEffortSinceLastEstimation"));
		state.setValue("SpentEffortCumulated",
				document.getValue("SpentEffortCumulated"));
		state.setValue("RemainingEffortEstimated",
				document.getValue("RemainingEffortEstimated"));
		state.setValue("RemainingEffortEstimatedH",
				document.getValue("RemainingEffortEstimatedH"));
		state.setValue("RemainingEffortEstimatedPT",
				document.getValue("RemainingEffortEstimatedPT"));
		state.setValue("MACompletionPER",
				document.getValue("MACompletionPER"));
		state.setValue("PLCompletionPER",
				document.getValue("PLCompletionPER"));
		state.setValue("TotalEffortSpentAndRest",
				document.getValue("TotalEffortSpentAndRest"));
		state.setValue("OverrunFactor",
				document.getValue("OverrunFactor"));
		state.setValue("CompletionPercent",
				document.getValue("CompletionPercent"));
		state.setValue("CompletionProgress",
				document.getValue("CompletionProgress"));
		state.setValue("CompletionPercentLinear",
				document.getValue("CompletionPercentLinear"));
		state.setValue("RevenueSinceLastEstimation",
				document.getValue("RevenueSinceLastEstimation"));
		state.setValue("RemainingQuota",
				document.getValue("RemainingQuota"));
		state.setValue("PreviousCompletionPercent",
				document.getValue("PreviousCompletionPercent"));
		state.setValue("RevenueCumulated", 
				document.getValue("RevenueCumulated"));
		// PreviousRevenueCumulated is copied only when the new State already has a value under
		// that name.
		if (state.hasValue("PreviousRevenueCumulated"))
			state.setValue("PreviousRevenueCumulated", 
					document.getValue("PreviousRevenueCumulated"));

		return state;
	}

	/**
	 * Overrides the report's PLCompletionPER with the last saved percent for the project and seeds
	 * viewStates with the saved hours and days. Without this seed, the first calculation would
	 * treat any non-null hours as a fresh edit. The State field mirrors the percent, and the line
	 * is registered in lineMap under a new link.
	 */
	private void setStateDoucmentFields(Document state) {

		// resets values if previous states for this project exists
		StateObj so = states.get(state.getValue("Project"));

		if (so != null) {
			state.setValue("PLCompletionPER", so.getPercent());
			viewStates.put(state.getValue("Project"), so);
		}

		state.setValue("State", state.getValue("PLCompletionPER"));
		lineMap.put(state.createDocumentLink(), state);
	}

	private void calculateStateFields(Document document) throws DataNotFoundException, AccessException {

		// Iterates the grid rows, not the lines field, so the calculation covers exactly what the
		// grid currently holds.
		ValueList lines = document.collectionValue(editorGrid);

		for (int i=0; i < lines.size(); i++) {

			Document state = lineMap.get(lines.get(i).documentLinkValue());

			// Projects without a saved State get an empty StateObj. Their first non-null hours
			// value then counts as changed, since equals against a null reference is false.
			StateObj so = viewStates.get(state.getValue("Project"));
			if (so==null) {
				so = new StateObj(null,null,null);
				viewStates.put(state.getValue("Project"),so);
			}

	        //determine which field was changed, if so, perform calculations

			Value remainingHours = state.getValue("RemainingEffortEstimatedH");
			Value days = state.getValue("RemainingEffortEstimatedPT");

			double trackedTimeAccumulated = state.doubleValue("SpentEffortCumulated");
			double plannedTime = state.doubleValue("TargetEffortContractual");  

			// Hours are checked first: if both hours and days changed, the hours edit wins and
			// days are recalculated from it. Example: 60 hours spent and 40 remaining give 60 /
			// 100 × 100 = 60 percent, with days set to 40 / 8 = 5.
			if (J.notNull(remainingHours) && !remainingHours.equals (so.getHours())) {

				double remainPercent = 100.0d;
				// Zero or negative remaining hours leave the percent at 100, and the hours value
				// is set to zero.
				if (remainingHours.doubleValue() > 0.0d ) {
					remainPercent = (trackedTimeAccumulated / (trackedTimeAccumulated + remainingHours.doubleValue())) * 100.0d;

				} else {
					remainingHours.setValue(0.0);
				}

				state.setValue("PLCompletionPER", new Value(remainPercent));
				state.setValue("RemainingEffortEstimatedPT", new Value(remainingHours.doubleValue() / workingHoursDay));
				state.setValue("RemainingEffortEstimated", new Value(remainingHours.doubleValue()));

			} else if (J.notNull(days) && !days.equals(so.getDays())) {

				double effort = state.doubleValue("SpentEffortCumulated");
				double remainPercent = 100.0d;
				if (days.doubleValue() > 0.0d ) {
					remainPercent = (effort / (effort + days.doubleValue() * workingHoursDay)) * 100.0d;

				} else {
					days.setValue(0.0);
				}

				state.setValue("PLCompletionPER", new Value(remainPercent));
				state.setValue("RemainingEffortEstimatedH", new Value(days.doubleValue() * workingHoursDay));
				// Re-reads hours so the completion calculation below uses the value derived from
				// days, not the old cell value.
				remainingHours = state.getValue("RemainingEffortEstimatedH");
				state.setValue("RemainingEffortEstimated", new Value(days.doubleValue() * workingHoursDay));
			}

			// Records the values now in the document as the baseline. The next pass then treats
			// only later edits as changes.
			so.setHours(new Value (state.getValue("RemainingEffortEstimatedH")));
			so.setDays(new Value (state.getValue("RemainingEffortEstimatedPT")));

			state.setValue("State", state.getValue("PLCompletionPER"));
			// Example: 60 spent plus 40 remaining gives TotalEffortSpentAndRest 100; with 80
			// contractual hours, OverrunFactor is 100 / 80 = 1.25.
			double totalEffort = state.doubleValue("SpentEffortCumulated") +
								 state.doubleValue("RemainingEffortEstimatedH");

			state.setValue("TotalEffortSpentAndRest", totalEffort);
			double overrun = (totalEffort / plannedTime);
			state.setValue("OverrunFactor", overrun);
			state.setValue("CompletionPercentLinear", new Value(state.getValue("PLCompletionPER")));

			// Completion is zero unless one of the two branches applies; they are exclusive,
			// because one needs total above planned and the other needs total at or below it.
			double completion = 0.0d;
			// Over budget: progress is spent over spent-plus-remaining. Example: 60 / (60 + 40) =
			// 0.6 when planned is 80.
			if (remainingHours.doubleValue() + trackedTimeAccumulated > plannedTime &&
					trackedTimeAccumulated + remainingHours.doubleValue() != 0.0d) {
				completion = trackedTimeAccumulated / (trackedTimeAccumulated + remainingHours.doubleValue());

			}

			// Within budget: progress is spent over planned. Example: planned 120 with 60 spent
			// and 40 remaining gives 60 / 120 = 0.5.
			if (remainingHours.doubleValue() + trackedTimeAccumulated <= plannedTime &&
					plannedTime != 0.0d) {
				completion = trackedTimeAccumulated / plannedTime;
			}

			// Scales to percent and rounds to two decimals, so 0.6 becomes 60.00.
			completion = Value.round(completion * 100.0d, 2);

			state.setValue("CompletionPercent", completion);

			// Example: an offer of 10000 net at 60 percent completion gives RevenueCumulated
			// 6000.00.
			double revenueCumulated = state.doubleValue("CurrentOfferAmountNetto") *
									  (completion / 100.0d);
			// completion is a percentage, so divide by 100.0d for multiplication

			revenueCumulated = Value.round(revenueCumulated, 2);
			state.setValue("RevenueCumulated", revenueCumulated);

			// Revenue since the last estimation is recalculated only when the State has a previous
			// completion percent. It is the cumulated revenue minus PreviousRevenueCumulated,
			// rounded to two decimals.
			if (state.getValue("PreviousCompletionPercent") != null) {
				double rsle = state.doubleValue("RevenueCumulated") -
						  state.doubleValue("PreviousRevenueCumulated");
				Value revenueSinceLastEstimation = new Value(Value.round(rsle, 2));
				state.setValue("RevenueSinceLastEstimation", revenueSinceLastEstimation);
			}
		}

	}

	/**
	 * Loads the layout from CompletionEstimation.rav, then adds and fills both collection fields
	 * and configures their list display. A missing or unreadable layout file aborts construction
	 * with a RuntimeException.
	 */
	private void install() {
		Document document = getDocument();

		ListStyle listStyle =
				gui3Mode ? ListStyle.Editable : ListStyle.EditorGrid;

				RapidView rapidView = null;
		try {
			rapidView = new RapidView(application, this, "CompletionEstimation.rav");

		} catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException("Cannot load rav file: CompletionEstimation.rav. Reason: " + ex.getMessage());
		}
		
		rapidView.install(this);

		setCaption(Loc.menu("CompletionEstimation"));

		// The grid field is created on the document before the CollectionField wrapper and the tab
		// component lookup, which both refer to it by name.
		document.addValue(editorGrid, (byte) 7, false);
		CollectionField collectionField = new CollectionField(document, editorGrid);
		collectionField.setAllowedDocumentType("State");
		collectionField.hideAllTools();
		collectionField.setStyle (listStyle);

		Value eg = document.getValue(editorGrid);

		// Adds the prebuilt State lines to the grid field. The links used here are the keys
		// calculateStateFields later looks up in lineMap.
		for (Document line : lines) {
			eg.collectionValue().add(line);
		}

		FieldComponent gridField = (FieldComponent)getFromTab(null, editorGrid);

		gridField.setListStyle(listStyle);

		ListConfig listConfig = new ListConfig();

		listConfig = new ListConfig();
		// A row open in the estimate grid fires the EditCompletion action event. Rows are not
		// clickable here, unlike in the history list.
		listConfig.setOpenAction("actionEvent:EditCompletion");
		listConfig.setRowsClickable(false);
		listConfig.setShowSum(true);
		listConfig.setShowCheckBox(true);
		listConfig.setShowIcon(false);
		listConfig.setEnableColumnHide(true);

		gridField.setListConfig(listConfig);


		// The estimate grid gets the editable column set, and the history list gets the read-only
		// one.
		gridField.setColumnConfig(generateColumnConfig(false));

		document.addValue(historyList, (byte) 7, false);
		CollectionField collectionFieldHistory = new CollectionField(document, historyList);
		collectionFieldHistory.setAllowedDocumentType("State");
		collectionFieldHistory.hideAllTools();
		collectionFieldHistory.setStyle (listStyle);

		Value hl = document.getValue(historyList);

		for (Document state : history) {
			hl.collectionValue().add(state);
		}

		FieldComponent gridFieldHistory = (FieldComponent)getFromTab(null, historyList);

		gridFieldHistory.setListStyle(listStyle);

		listConfig = new ListConfig();

		listConfig = new ListConfig();
		listConfig.setRowsClickable(true);
		listConfig.setShowSum(true);
		listConfig.setShowCheckBox(true);
		listConfig.setShowIcon(false);
		listConfig.setEnableColumnHide(true);

		gridFieldHistory.setListConfig(listConfig);
		gridFieldHistory.setColumnConfig(generateColumnConfig(true));

		redisplay();
	}

	/**
	 * Builds the column list shared by both grids. isHistory switches three things: the Project
	 * column's sort, ReportDate versus DateLastEstimation as the second column, and whether the
	 * two remaining-effort columns accept number input. Columns are added in a fixed sequence.
	 */
	private ColumnConfig generateColumnConfig(boolean isHistory) {

		// configure columns
		SimpleColumnConfig scc = new SimpleColumnConfig(application);
		ListColumn col;
		ValueFormat doubleFormat = new DoubleFormat();

		// Left null, so the Project column is created without a value format.
		ValueFormat projectName = null;

		col = new ListColumn("Project",
				new LocalizedString("Document", "TopProject"),
				(isHistory ? SortOrder.UNSORTED : SortOrder.ASCENDING),
						projectName,
						null,
						ColumnType.VALUE,
						null, false, EditorType.None, null);

		scc.add(col);

		if (isHistory) {
			col = new ListColumn("ReportDate",
					new LocalizedString("Document", "ReportDate"),
					SortOrder.DESCENDING,
					null,
					null,
					ColumnType.VALUE, null, false, EditorType.None, null);

			scc.add(col);

		} else {
			col = new ListColumn("DateLastEstimation",
					new LocalizedString("Document", "DateLastEstimation"),
					SortOrder.UNSORTED,
					null,
					null,
					ColumnType.VALUE,
					null, false, EditorType.None, null);

			scc.add(col);
		}

		col = new ListColumn("Employee",
				new LocalizedString("Document", "StateCreatedBy"),
				SortOrder.UNSORTED,
				null,
				null,
				ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("PLCompletionPER",
				new LocalizedString("CompletionEstimation", "PLCompletionPER"),
				SortOrder.UNSORTED,
				doubleFormat,
				null,
				ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("MACompletionPER",
				new LocalizedString("CompletionEstimation", "MACompletionPER"),
				SortOrder.UNSORTED,
				doubleFormat,
				null,
				ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		// editable in editorGrid, not editable in history list
		col = new ListColumn("RemainingEffortEstimatedH",
				new LocalizedString("CompletionEstimation","RemainingEffortEstimatedH"),
				SortOrder.UNSORTED,
				null,
				null,
				ColumnType.VALUE, null, false,
				(isHistory ? EditorType.None : EditorType.Number), null);
		scc.add(col);

		// editable in editorGrid, not editable in history list
		col = new ListColumn("RemainingEffortEstimatedPT",
				new LocalizedString("CompletionEstimation","RemainingEffortEstimatedPT"),
				SortOrder.UNSORTED,
				null,
				null,
				ColumnType.VALUE, null, false,
				(isHistory ? EditorType.None : EditorType.Number), null);
		scc.add(col);

		col = new ListColumn("RemainingQuota",
				new LocalizedString("CompletionEstimation", "RemainingQuota"),
				SortOrder.UNSORTED,
				null,
				null,
				ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("OverrunFactor",
				new LocalizedString("CompletionEstimation", "OverrunFactor"),
				SortOrder.UNSORTED,
				doubleFormat,
				null,
				ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("TargetEffortContractual",
				new LocalizedString("CompletionEstimation",
						"TargetEffortContractual"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("SpentEffortSinceLastEstimation",
				new LocalizedString("CompletionEstimation",
						"SpentEffortSinceLastEstimation"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("SpentEffortCumulated",
				new LocalizedString("CompletionEstimation",
						"SpentEffortCumulated"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("TotalEffortSpentAndRest",
				new LocalizedString("CompletionEstimation",
						"TotalEffortSpentAndRest"),
						SortOrder.UNSORTED,
						null,
						null, ColumnType.VALUE, null, false, EditorType.None, null);

		scc.add(col);

		col = new ListColumn("EstimationDate",
				new LocalizedString("CompletionEstimation",
						"EstimationDate"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("CompletionPercent",
				new LocalizedString("CompletionEstimation",
						"CompletionPercent"),
						SortOrder.UNSORTED,
						doubleFormat,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("CompletionProgress",
				new LocalizedString("CompletionEstimation",
						"CompletionProgress"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("CompletionPercentLinear",
				new LocalizedString("CompletionEstimation",
						"CompletionPercentLinear"),
						SortOrder.UNSORTED,
						doubleFormat,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("RevenueSinceLastEstimation",
				new LocalizedString("CompletionEstimation",
						"RevenueSinceLastEstimation"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("RevenueCumulated",
				new LocalizedString("CompletionEstimation",
						"RevenueCumulated"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);
		
		col = new ListColumn("ValidEndDate",
				new LocalizedString("CompletionEstimation",
						"ValidEndDate"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);
		
		col = new ListColumn("RevenuePrim",
				new LocalizedString("CompletionEstimation",
						"Primary revenue"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("RevenueSec",
				new LocalizedString("CompletionEstimation",
						"Secondary revenue"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("RevenueTotal",
				new LocalizedString("CompletionEstimation",
						"Total revenue"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("SurchargeFixedPriceAbs",
				new LocalizedString("CompletionEstimation",
						"SurchargeFixedPrice"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("SurchargeRiskAbs",
				new LocalizedString("CompletionEstimation",
						"SurchargeRisk"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("SurchargeManagementAbs",
				new LocalizedString("CompletionEstimation",
						"SurchargeManagement"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		col = new ListColumn("CurrentOfferAmountNetto",
				new LocalizedString("CompletionEstimation",
						"OfferAmount"),
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE, null, false, EditorType.None, null);
		scc.add(col);

		return scc;
	}

	/**
	 * Routes toolbar and dialog commands to their handlers. The document comes from the view that
	 * raised the event. Commands not listed, such as CancelExport from the save dialog, do
	 * nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) throws Exception {

		String command = actionEvent.getActionCommand();
		Document document = ((View)actionEvent.getSource()).getDocument();


		if (command.equals("Close")) {

		application.close (this);

		} else if (command.equals("Reload")) {
			reloadAction(document);

		} else if (command.equals("Save")) {
			saveAction(document);

		} else if (command.equals("ConfirmExport")) {
			confirmExport(document);

		}

	}

	/**
	 * Checks the booking period, recalculates all lines, then asks for confirmation. Nothing is
	 * saved here; the dialog's yes option sends ConfirmExport back to actionPerformed.
	 */
	private void saveAction(Document document) throws AccessException, DatastoreException, ApplicationException {

		// Example: a booking date of 31 March becomes 1 March, so an estimation dated 20 February
		// is rejected but one dated 5 March passes. The change stays in the field.
		if (bookingDate != null)
			bookingDate.set(Calendar.DAY_OF_MONTH, 1);

		// no save if the estimation date lies before the month of the booking date
		if (bookingDate != null && date.compare(bookingDate) < 0) {
			showMessage (
						new LocalizedString("CompletionEstimation",
						"No further estimations allowed before last booking date"));
			return;
		}

		// Recalculates before the dialog, so the grid shows the final values the user is
		// confirming.
		calculateStateFields(document);


		String msg = application.getCaption("CompletionEstimation",
				"You are going to create a booking in SAP. This process can not be undone.");

		String question = application.getCaption("CompletionEstimation",
				"Create booking in SAP?");

		String[] options = null;

		options = new String [2];

		options[0] = "actionEvent:ConfirmExport";
		options[1] = "actionEvent:CancelExport";

		ViewDialog dialog = new ViewDialog(
					(byte) 4,
					msg + "\n\n" + question + "\n\n",
					null,
					options,
					ViewDialog.yesNoCaptions(application),
					true);

		showDialog(dialog);

	}

	/**
	 * Recalculates, then saves and exports every grid line. Export failures are logged and mark
	 * the line with CreditEntryReceived false. The view closes only when every save reported
	 * success; otherwise it reloads so the user can correct the lines.
	 */
	private void confirmExport(Document document)
						throws Exception {

		calculateStateFields(document);

		ValueList lines = document.collectionValue(editorGrid);
		boolean ok = true;

		// set Document fields, create State documents in datastore, generate number and export
		for (int i = 0; i < lines.size(); i++) {

			// Each grid row must have a lineMap entry, which install and setStateDoucmentFields
			// provide for every prebuilt line.
			Document state = lineMap.get(lines.get(i).documentLinkValue());

			// set auto values
			Projectile projectile = application.getComponentOfType(Projectile.class);
			state.setValue("Employee", new Value(projectile.getUser()));

			// Report and creation dates are set to the moment of confirmation, overwriting the
			// values copied from the report line.
			Value date = new Value(new Date(System.currentTimeMillis()));

			state.setValue("ReportDate", date);
			state.setValue("CreationDate", date);

			// The result is kept and checked after the export, so an export is attempted even for
			// a line whose save returned false.
			boolean lineOk = state.save(false);

			// A fresh map per line keeps one line's failures from being logged again under the
			// next line.
			Map<Document, List<LocalizeableObject>> failures = new HashMap<Document, List<LocalizeableObject>>();

			// The map passed here is not null, so export adds its failures to this map rather than
			// replacing it.
			CompletionEstimationView.export(application, state, failures);

			if (failures != null && failures.size() > 0) {

				for (List<LocalizeableObject> messages : failures.values()) {
					for (LocalizeableObject message : messages) {
						this.addLogMessage( new SimpleLogMessage(LogLevel.ERROR, message), false, true);
					}
				}
				// if the export failed, set CreditEntryReceived to false
				state.setValue("CreditEntryReceived", new Value(false));
				// re-save this state document after failed SAP export
				state.save(true, false);
			}

			if (!lineOk) {
				ok = false;
				state.getValidity();
			}
		}

		if (ok) {

			application.close (this);

		} else {

			reloadAction(document);
		}

	}

	/**
	 * Exports one State through a BillexModule configured from the config document
	 * "Billex"/"IM3_State". The cancel flag and shared context go into the selection. The module's
	 * failed-document map is returned and may be null. On any failure, the State is marked
	 * CreditEntryReceived false and saved again.
	 */
	public static Map<Document, List<LocalizeableObject>> exportStateToSAP(
										Document state,
										boolean cancel,
										ExportContext context)
								throws DatastoreException, ApplicationException, ExportException {

		Application application = state.getApplication();

		BillexGuiSelection exp;

		ConfigDatastore configDatastore =
				application.getComponentOfType(ConfigDatastore.class);

		exp = new BillexGuiSelectionImpl (state, cancel, context);

		// Export state to SAP
		// Load export configuration from datastore
		Document configDocument = configDatastore.getConfigDocument("Billex", "IM3_State");

		// Create module
		BillexModule module =
			new BillexModule (
					application,
					new DocumentBasedBillexConfig (configDocument)
				);

		try {
			// and export
			module.export(exp);

		} catch (BillexException e) {
			// Module errors are rethrown as ExportException with only the message, so callers deal
			// with a single export exception type.
			throw new ExportException (e.getMessage());
		}

		Map<Document, List<LocalizeableObject>> failures = module.getFailedDocuments();

		// if export failed, reset CreditEntryReceived field
		if (failures != null && failures.size() > 0) {
			
			state.setValue("CreditEntryReceived", new Value(false));
			// re-save this state document after failed SAP export
			state.save(true, false);
		}

		return failures;

	}

	/**
	 * Recalculates from the current grid values and redraws, without saving anything.
	 */
	private void reloadAction(Document document)
					throws DataNotFoundException, AccessException {

		calculateStateFields(document);
		redisplay ();

	}

	/**
	 * Receives each row of the constructor's State find and stores its percent, hours and days in
	 * states under the row's Project value, continuing through all rows.
	 */
	private class StateFieldIterator implements FindIterator {

		public IteratorControl iterate(FindRow row) {
			states.put(row.get("Project"),
					new StateObj (
						row.get("PLCompletionPER"),
						row.get("RemainingEffortEstimatedH"),
						row.get("RemainingEffortEstimatedPT")
					)
				);
			return IteratorControl.CONTINUE;
		}
	}

	/**
	 * Mutable holder for one project's completion percent, remaining hours and remaining days. It
	 * is used both for saved values in states and for view baselines in viewStates.
	 */
	private class StateObj {

		private Value percent;
		private Value hours;
		private Value days;

		StateObj (Value percent, Value hours, Value days) {
			this.percent = percent;
			this.hours = hours;
			this.days = days;
		}

		public void setPercent(Value percent) {
			this.percent = percent;
		}

		public void setHours(Value hours) {
			this.hours = hours;
		}

		public void setDays(Value days) {
			this.days = days;
		}

		public Value getPercent() {
			return this.percent;
		}

		public Value getHours() {
			return this.hours;
		}

		public Value getDays() {
			return this.days;
		}

	}

	/**
	 * Supplies new rows for the grid by calling createStateLine with the view's lines, date and
	 * endDate. It returns null when that call throws DataNotFoundException or AccessException.
	 */
	public Document createNewDocument() {
		try {
			return createStateLine(application, lines, date, endDate);
		} catch (DataNotFoundException ex) {
			application.log(ex);
		} catch (AccessException ex) {
			application.log(ex);
		}

		return null;
	}



	/**
	 * Books one saved State. It first looks for another State of the same project, without access
	 * control, and cancels it by auto-numbering SACancelNumber, copying this State's
	 * EstimationDate as CancelDate, saving, and exporting it with the cancel flag. The new State
	 * gets its SANumber and is exported only when no failures have been collected by then.
	 * Failures reach the caller only through putAll on the map it passed in.
	 */
	public static void export(Application application, Document state, Map failures) 
					throws DatastoreException, 
						   NumberExceededException, 
						   AutoNumberException, 
						   ApplicationException, 
						   ExportException {
		
		// One export context is shared by the cancellation export and the new State's export.
		ExportContext context = new ExportContext();
		
		// hier prüfen, ob älteres State document mit demselben project existiert
		// ggf. erzeugte Nummer stornieren
		
		SingleQuery oldStateQuery = new SingleQuery("State");
		oldStateQuery.setAccessControl(false);
		// Filters out this State by ID. SANumber and SACancelNumber are each compared with a fresh
		// string-typed Value.
		oldStateQuery.add( Query.exp("Project", "=", state.getValue("Project")));
		oldStateQuery.add( Query.exp("ID", "!=", state.getValue("ID")));			
		oldStateQuery.add( Query.exp("SANumber", "!=", new Value (Value.TYPE_STRING)));
		oldStateQuery.add( Query.exp("SACancelNumber", "=", new Value (Value.TYPE_STRING)));
		
		Datastore datastore = application.getDefaultDatastore();
		
		DocumentLink found = Find.findFirst ( datastore, oldStateQuery );
		
		if (found != null) {
			found.setAccessControl(false);

			// Loads the found State through the link that had access control switched off above.
			Document oldState = application.load(found);
			oldState.autoNumber("SACancelNumber");
			// Wert von EstimationDate aus dem neuen State übernehmen
			oldState.setValue("CancelDate", state.getValue("EstimationDate"));
			oldState.save(true, false);

			// und exportieren mit Storno-Merker
			// und in failures eintragen
			Map cancelFailures =
				CompletionEstimationView.exportStateToSAP(oldState, true, context);
			// When the caller passed a map, the cancellation failures are merged into it. This is
			// why a failed cancellation stops the new State from being numbered below.
			if (failures == null) {
				failures = cancelFailures;
			} else if (cancelFailures != null) {
				failures.putAll (cancelFailures);
			}

			if ( failures != null && failures.size() == 0 ) {
			}
		}
		
		// nur weitermachen, wenn vorheriger State-Export ok
		if (failures == null || failures.size() == 0) {
			
			// The new number is generated and saved before the export, so the State keeps its
			// SANumber even if the export then fails.
			state.autoNumber("SANumber");
			state.save(true, false);

			if (failures != null) {
				Map stateFailures = CompletionEstimationView.exportStateToSAP(state, false, context);
				if (stateFailures != null)
					failures.putAll (stateFailures);

			} else {
				failures = CompletionEstimationView.exportStateToSAP(state, false, context);
			}

		}
		
		
	}

}
