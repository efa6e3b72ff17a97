/*
 * Builds and runs a parameter form for billing time entries. perform fills a Document with the
 * fields for period, dates, customer, billing basis, projects, confirmations, employees, external
 * flag, check state and sales contact. It registers the choice lists it needs in the collection
 * manager, then installs the "Select.rav" layout in a new view and makes this object its action
 * listener. actionPerformed handles the commands that view sends: the OnConfirm and OnChange
 * property values carry the same command names it checks for. Cancel closes the view, the confirm
 * commands rewrite dependent query properties and redisplay, and any other command reads the form
 * and opens a BillTimeView.
 */
package de.norvovex.modules.billTime;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.Projectile;
import de.norvovex.util.TrackAssessableTimeSettings;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Dialog to create a BillTimeView
 */
public class BillTimeViewStarter extends GeneralAction implements ExtendedActionListener {

	/**
	 * Selects all
	 */
	public static final String ALL = "all";

	/**
	 * Selects checked
	 */
	public static final String CHECKED = "checked";

	/**
	 * Selects unchecked
	 */
	public static final String UNCHECKED = "unchecked";

	/**
	 * Bill based on order confirmation
	 */
	public static final String BASED_ON_CONFORMATION = "Confirmation";

	/**
	 * Bill based on project and period
	 */
	public static final String BASED_ON_PROJECT = "Project";

	/**
	 * Yes
	 */
	public static final String YES = "yes";

	/**
	 * No
	 */
	public static final String NO = "no";

	/**
	 * Collection based on
	 */
	public static final String COLLECTION_BASED_ON = "BillingBasedOn";

	/**
	 * Collection name, external
	 */
	public static final String COLLECTION_EXTERNAL = "External";

	/**
	 * Collection name
	 */
	public static final String COLLECTION_REDUCE = "Reduce";

	/**
	 * Collection name, Assignment
	 */
	public static final String COLLECTION_ASSIGNMENT = "Assignment";

	/**
	 * direct assignment
	 */
	public static final String ASSIGN_DIRECT_ONLY = "direct";

	/**
	 * indirect assignment
	 */
	public static final String ASSIGN_INDIRECT = "indirect";

	/**
	 * Collects defaults from TrackAssessableTimeSettings, puts each field with its display
	 * properties into one Document, and only then creates and shows the view, so every property
	 * must be set before the view is installed.
	 */
	@Override
	public void perform(final Object source) {
		final TrackAssessableTimeSettings assessableTimeSettings = application
				.getComponentOfType(TrackAssessableTimeSettings.class);

		final CollectionManager cm = application.getCollectionManager();
		final Projectile projectile = application.getComponentOfType(Projectile.class);
		final Document data = new Document(application);
		// End defaults to the last day of the previous month: with today 15 March, setting the day
		// to 1 gives 1 March, and subtracting one day gives the last day of February.
		DateTime end = new DateTime();
		end.set(Calendar.DATE, 1);
		end.add(Calendar.DATE, -1);

		// Start defaults to the first day of the previous month: 15 March becomes 1 March, then 1
		// February, so start and end together cover the last full month.
		DateTime start = new DateTime();
		start.set(Calendar.DATE, 1);
		start.add(Calendar.MONTH, -1);
		// A configured default period replaces both month defaults; when it is null the
		// previous-month range stays.
		final String defaultPeriod = assessableTimeSettings.getDefaultPeriod();
		try {
			// ChartPeriod is added even when the default is null, so the field always exists for
			// the ConfirmChartPeriod handler.
			data.addValue("ChartPeriod", new Value(defaultPeriod), false);
			if (defaultPeriod != null) {
				// Create a time period object and set start and end accordingly
				TimePeriod period = DateUtils.createPeriod(defaultPeriod);
				// For the until-now period the Start field gets a null date, while End still comes
				// from the period.
				if (defaultPeriod.equals(NamedPeriod.UNTIL_NOW.toString())) {
					start = null;
				}
				else {
					start = period.getStart();
				}
				end = period.getEnd();

			}

			// Without configured chart periods the field uses the general "ChartPeriods"
			// collection; otherwise the configured list is registered under its own name and the
			// field points to that.
			ValueList chartPeriods = assessableTimeSettings.getChartPeriods();
			if (chartPeriods == null) {
				data.setProperty("ChartPeriod", "Collection", new Value("ChartPeriods"));
			}
			else {
				String collectionName = "ChartPeriodsReduced";
				application.getCollectionManager().setCollection(collectionName, chartPeriods);
				data.setProperty("ChartPeriod", "Collection", new Value(collectionName));
			}

			data.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));

			// Start and End are added only after the period is resolved, so they show the values
			// of the default period.
			data.addValue("Start", new Value(start, Value.TYPE_DATE), false);

			if (!assessableTimeSettings.getShowBeginDateField()) {
				data.setProperty("Start", "Visible", new Value("0"));
			}
			data.addValue("End", new Value(end, Value.TYPE_DATE), false);

			if (!assessableTimeSettings.getShowEndDateField()) {
				data.setProperty("End", "Visible", new Value("0"));
			}

			// Customer starts as an empty document link, and its OnConfirm command makes
			// actionPerformed narrow the project and confirmation queries.
			data.addValue("Customer", new Value(Value.TYPE_DOCUMENT_LINK), false);
			data.setProperty("Customer", "Query", new Value("Customers"));
			data.setProperty("Customer", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Customer", "ShowNew", new Value("0"));
			data.setProperty("Customer", "ShowRemove", new Value("0"));
			data.setProperty("Customer", "ShowPaste", new Value("0"));
			data.setProperty("Customer", "ShowFind", new Value("0"));
			data.setProperty("Customer", "OnConfirm", new Value("actionEvent:ConfirmCustomer"));

			// Based on
			final ValueList basedList = new ValueList(application);
			basedList.add(BASED_ON_CONFORMATION);
			basedList.add(BASED_ON_PROJECT);
			cm.put(COLLECTION_BASED_ON, basedList);
			data.addValue("BasedOn", new Value(BASED_ON_CONFORMATION), false);
			data.setProperty("BasedOn", "Collection", new Value(COLLECTION_BASED_ON));

			// Select values project
			data.addValue("Projects", new Value(new ValueListImpl(application)), false);
			data.setProperty("Projects", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Projects", "AllowedDocumentType", new Value("Project"));
			String customerClause = "";
			// The project query depends on the customer: with none chosen it uses the named
			// top-project query, otherwise it limits active top-level projects to that customer.
			if (data.getValue("Customer").isNull()) {
				data.setProperty("Projects", "Query", new Value("TopProjects_AssessableTime"));
			}
			else {
				DocumentLink cl = data.documentLinkValue("Customer");
				customerClause = "\" AND Customer = " + cl.toString() + "\"";
				data.setProperty("Projects", "Query", new Value(
						"idql:Project : ParentProject = \"\" AND Active = \"Active\"  " + customerClause));
			}
			data.setProperty("Projects", "IsSelectBox", new Value("1"));
			data.setProperty("Projects", "ShowNew", new Value("0"));
			data.setProperty("Projects", "ShowCut", new Value("0"));
			data.setProperty("Projects", "ShowCopy", new Value("0"));
			data.setProperty("Projects", "ShowReport", new Value("0"));
			// Both confirming and changing the project selection send commands that rebuild the
			// Confirmations query from the chosen projects.
			data.setProperty("Projects", "OnConfirm", new Value("actionEvent:ConfirmProjects"));
			data.setProperty("Projects", "OnChange", new Value("actionEvent:ChangeProjects"));

			// Select values Confirmations
			data.addValue("Confirmations", new Value(new ValueListImpl(application)), false);
			// Confirmation headers are always limited to the "Billed" status; with a customer set
			// they are also limited to projects of that customer, the same query ConfirmCustomer
			// sets later.
			if (data.getValue("Customer").isNull()) {
				data.setProperty("Confirmations", "Query", new Value(
						"idql:ConfirmationHeader : ConfirmationStatus = \"Billed\""));
			}
			else {
				DocumentLink cl = data.documentLinkValue("Customer");
				data.setProperty("Confirmations", "Query", new Value(
						"idql:ConfirmationHeader : ConfirmationStatus = \"Billed\" AND ConfirmationHeader.Project -> Project AND Project.Customer = \""
								+ cl.toString() + "\""));
			}
			data.setProperty("Confirmations", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Confirmations", "AllowedDocumentType", new Value("ConfirmationHeader"));
			data.setProperty("Confirmations", "IsSelectBox", new Value("1"));
			data.setProperty("Confirmations", "ShowNew", new Value("0"));
			data.setProperty("Confirmations", "ShowCut", new Value("0"));
			data.setProperty("Confirmations", "ShowCopy", new Value("0"));
			data.setProperty("Confirmations", "ShowReport", new Value("0"));

			// Projects SubProjects
			data.addValue("IncludeSubProjects", new Value(true), false);

			// Selects the assignment type
			final ValueList assignmentList = new ValueList(application);
			assignmentList.add(ASSIGN_DIRECT_ONLY);
			assignmentList.add(ASSIGN_INDIRECT);
			cm.put(COLLECTION_ASSIGNMENT, assignmentList);

			data.addValue("Assignment", new Value(ASSIGN_DIRECT_ONLY), false);
			data.setProperty("Assignment", "Collection", new Value(COLLECTION_ASSIGNMENT));

			// Employee states
			data.addValue("EmployeeStates", new Value(new ValueListImpl(application)), false);
			data.setProperty("EmployeeStates", "Collection", new Value("Employeestate"));
			data.setProperty("EmployeeStates", "DefaultType", new Value("STRING"));
			data.setProperty("EmployeeStates", "IsSelectBox", new Value("1"));
			data.setProperty("EmployeeStates", "CaptionsCategory", new Value("Value.Status"));
			data.setProperty("EmployeeStates", "ShowNew", new Value("0"));
			data.setProperty("EmployeeStates", "ShowCut", new Value("0"));
			data.setProperty("EmployeeStates", "ShowCopy", new Value("0"));
			data.setProperty("EmployeeStates", "ShowReport", new Value("0"));

			// Employers
			data.addValue("Employers", new Value(new ValueList(application)), false);
			data.setProperty("Employers", "Query", new Value("idql:Customer"));
			data.setProperty("Employers", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Employers", "AllowedDocumentType", new Value("Customer"));
			data.setProperty("Employers", "IsSelectBox", new Value("1"));
			data.setProperty("Employers", "ShowNew", new Value("0"));
			data.setProperty("Employers", "ShowCut", new Value("0"));
			data.setProperty("Employers", "ShowCopy", new Value("0"));
			data.setProperty("Employers", "ShowReport", new Value("0"));

			// Employees
			data.addValue("Employees", new Value(new ValueListImpl(application)), false);

			data.setProperty("Employees", "Query", new Value("Employees"));
			data.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
			data.setProperty("Employees", "IsSelectBox", new Value("1"));
			data.setProperty("Employees", "ShowNew", new Value("0"));
			data.setProperty("Employees", "ShowCut", new Value("0"));
			data.setProperty("Employees", "ShowCopy", new Value("0"));
			data.setProperty("Employees", "ShowReport", new Value("0"));

			// External offers yes, no and all and starts at yes, while the search step falls back
			// to all only when the field is null.
			final ValueList extList = new ValueList(application);
			extList.add(YES);
			extList.add(NO);
			extList.add(ALL);
			cm.put(COLLECTION_EXTERNAL, extList);
			data.addValue("External", new Value(YES), false);
			data.setProperty("External", "Collection", new Value(COLLECTION_EXTERNAL));
			data.setProperty("External", "Caption", new Value("Customer order"));
			data.setProperty("External", "CaptionsCategory", new Value("BillTimes"));

			// The check state is preset from the settings; unlike BasedOn, Assignment and
			// External, its collection is not registered in this method.
			data.addValue("TimeChecked", new Value(assessableTimeSettings.getPresetCheckMode()), false);
			data.setProperty("TimeChecked", "Collection", new Value("TimeCheckedOption"));
			data.setProperty("TimeChecked", "CaptionsCategory", new Value("TrackAssessableTimeView"));
			data.setProperty("TimeChecked", "Caption", new Value("Time Checked"));

			/**
			 * Sales Contact
			 */
			final ValueList list = new ValueListImpl(application);
			list.add(new Value(projectile.getUser().createDocumentLink()));
			data.addValue("SalesContact", new Value(list), false);
			data.setProperty("SalesContact", "Query", new Value("Employees_Sales"));
			data.setProperty("SalesContact", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("SalesContact", "AllowedDocumentType", new Value("Employee"));
			data.setProperty("SalesContact", "IsSelectBox", new Value("1"));
			data.setProperty("SalesContact", "ShowNew", new Value("0"));
			data.setProperty("SalesContact", "ShowRemove", new Value("0"));
			data.setProperty("SalesContact", "ShowPaste", new Value("0"));
			data.setProperty("SalesContact", "ShowCut", new Value("0"));
			data.setProperty("SalesContact", "ShowCopy", new Value("0"));
			data.setProperty("SalesContact", "ShowReport", new Value("0"));

		}
		catch (DuplicateValueException ex) {
			application.log(ex);
		}

		// The shared "AnzeigeOption" collection is emptied and refilled each time the dialog
		// opens, either with the two built-in display modes or with the modes from the settings.
		final ValueList actions = application.getCollectionManager().getCollection("AnzeigeOption");
		actions.clear();
		if (assessableTimeSettings.getTimeDataModes() == null) {
			actions.add(new Value("Summen"));
			actions.add(new Value("Zeitschnipsel"));
		}
		else {
			actions.add(assessableTimeSettings.getTimeDataModes(), true);
		}
		try {
			View view = application.getViewManager().createView();
			view.setDocument(data);
			// The "gui5" define is passed to the layout only when the application reports gui5, so
			// "Select.rav" can choose between its variants.
			Set<String> defines = new HashSet<String>();
			if (application.gui5()) {
				defines.add("gui5");
			}
			RapidView rapidView = new RapidView(application, this, "Select.rav", defines);
			rapidView.install(view);
			// The listener is set after the layout is installed, so the form's commands reach
			// actionPerformed.
			view.setActionListener(this);
			application.show(view);
		}
		catch (IOException ex) {
			application.log(ex);
		}
		catch (Exception ex) {
			application.log(ex);
		}
	}

	/**
	 * Dispatches on the action command of the event whose source is the parameter view; each
	 * branch reads and changes that view's document and redisplays it so new values or queries
	 * appear.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) throws Exception {
		View view = (View) e.getSource();
		String command = e.getActionCommand();
		Document data = view.getDocument();

		if (command.equals("Cancel")) {
			try {
				application.close(view);
			}
			catch (Exception ex) {
				application.log(ex);
			}
		}
		else if (command.equals("ConfirmChartPeriod")) {
			final View parameterView = (View) e.getSource();
			final Document parameterData = parameterView.getDocument();
			String periodName = parameterData.stringValue("ChartPeriod");

			if (periodName != null) {
				// Map "LastYear" to "LastCalendarYear"
				if (periodName.equals("LastYear")) {
					periodName = "LastCalendarYear";
				}
				// Create a time period object and set start and end accordingly
				TimePeriod period = DateUtils.createPeriod(periodName);
				// Choosing a period overwrites Start and End; a null period name leaves both as
				// they are and only redisplays.
				parameterData.setValue("Start", period.getStart());
				parameterData.setValue("End", period.getEnd());
			}
			parameterView.redisplay();

		}

		else if (command.equals("ConfirmCustomer")) {
			final View parameterView = (View) e.getSource();
			// The customer link is written in quotes into both queries, so later selections are
			// limited to that customer's projects and confirmations.
			DocumentLink cl = data.documentLinkValue("Customer");
			final String customerLink = "\"" + cl.toString() + "\"";
			data.setProperty("Projects", "Query", new Value(
					"idql:Project : ParentProject = \"\" AND Active = \"Active\" AND Customer = " + customerLink));
			data.setProperty("Confirmations", "Query", new Value(
					"idql:ConfirmationHeader : ConfirmationStatus = \"Billed\" AND ConfirmationHeader.Project -> Project AND Project.Customer = \""
							+ cl.toString() + "\""));
			parameterView.redisplay();
		}

		else if (command.equals("ConfirmProjects") || command.equals("ChangeProjects")) {
			final View parameterView = (View) e.getSource();
			String add = "";

			final ValueList projects = data.collectionValue("Projects");
			if (projects.size() > 0) {
				add = " AND ( ";
				// With projects A and B the loop builds ' AND (  Project = "A"  OR  Project = "B"
				// ) '; the OR goes between entries only, so the last entry needs no trailing OR.
				for (int p = 0; p < projects.size(); p++) {
					String projectClause = "\"" + projects.get(p).documentLinkValue() + "\" ";
					add = add + " Project = " + projectClause;
					if (p < (projects.size() - 1)) {
						add = add + " OR ";
					}

				}
				add = add + " ) ";
			}

			// With no project selected the addition stays empty and the query lists all billed
			// confirmation headers, without the customer limit that ConfirmCustomer sets.
			data.setProperty("Confirmations", "Query",
					new Value("idql:ConfirmationHeader : ConfirmationStatus = \"Billed\" " + add));
			parameterView.redisplay();
		}

		else {
			// Create search and open BillTimeView

			final DateTime start = data.dateValue("Start");
			final DateTime end = data.dateValue("End");

			// Customer stays null when the field is empty; otherwise the link is followed to the
			// customer document.
			Document customer = null;
			if (!data.getValue("Customer").isNull()) {
				customer = data.followLink("Customer", false);
			}

			// Null fields fall back to confirmation-based billing, direct assignment, and "all"
			// for the external and check filters.
			String basedOn = BASED_ON_CONFORMATION;
			if (!data.getValue("BasedOn").isNull()) {
				basedOn = data.stringValue("BasedOn");
			}

			// Each multi-select field becomes a CollectionDocument; an empty one is used when the
			// field has no value, so BillTimeView always gets a non-null collection.
			CollectionDocument projects = new CollectionDocument(application);
			if (data.hasValue("Projects")) {
				projects = new CollectionDocument(application, "", data.collectionValue("Projects"), false);
			}

			CollectionDocument confirmations = new CollectionDocument(application);
			if (data.hasValue("Confirmations")) {
				confirmations = new CollectionDocument(application, "", data.collectionValue("Confirmations"), false);
			}

			final boolean includeSubProjects = data.booleanValue("IncludeSubProjects");

			String assigment = ASSIGN_DIRECT_ONLY;
			if (!data.getValue("Assignment").isNull()) {
				assigment = data.stringValue("Assignment");
			}

			final ValueList employeeStates = data.collectionValue("EmployeeStates");

			CollectionDocument employers = new CollectionDocument(application);
			if (data.hasValue("Employers")) {
				employers = new CollectionDocument(application, "", data.collectionValue("Employers"), false);
			}

			CollectionDocument employees = new CollectionDocument(application);
			if (data.hasValue("Employees")) {
				employees = new CollectionDocument(application, "", data.collectionValue("Employees"), false);
			}

			String external = ALL;
			if (!data.getValue("External").isNull()) {
				external = data.stringValue("External");
			}

			// The type argument is fixed at 1 in this path.
			final int type = 1;

			String checked = ALL;
			if (!data.getValue("TimeChecked").isNull()) {
				checked = data.stringValue("TimeChecked");
			}

			CollectionDocument salesContacts = new CollectionDocument(application);
			if (data.hasValue("SalesContact")) {
				salesContacts = new CollectionDocument(application, "", data.collectionValue("SalesContact"), false);
			}

			// The new BillTimeView is shown alongside the parameter view, which is not closed here
			// and so stays open for further searches.
			application.show(new BillTimeView(application, start, end, customer, basedOn, projects, confirmations,
					includeSubProjects, assigment, employeeStates, employers, employees, external, type, checked,
					salesContacts, true));
		}
	}

}
