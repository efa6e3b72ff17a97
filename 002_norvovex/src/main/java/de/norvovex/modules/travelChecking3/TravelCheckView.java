/*
 * Lists Travel documents that still await checking for a chosen period and set of employees, and
 * lets the user check them one at a time or in bulk. The constructor and every action that changes
 * the filters run install, which seeds the form fields, queries through findTravels, fills the
 * list, loads the layout and shows the MemoryLog. checkTravel first runs a trial pass of
 * DatevExport bookings, then books for real and marks the booked documents INCLUDED. Only when
 * nothing failed does it confirm the travel and mail its employee. Errors from the handlers and
 * from checkTravel collect in the shared log field, which the following install call displays.
 */
package de.norvovex.modules.travelChecking3;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.Rows;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;

/**
 * Acts as its own action listener, so commands named in the form fields and list configuration
 * come back to actionPerformed in this class.
 */
public class TravelCheckView extends View implements ExtendedActionListener {


    ////// Data fields ////////////////

    RapidView rapidView = null;

	/**
	 * Result of the most recent findTravels call; install replaces it on every rebuild and hands
	 * it to createDisplayDocuments.
	 */
	private CollectionDocument travels;
	
	
	/**
	 * Collects warnings and errors for the user; install shows it when it holds entries, and the
	 * action handlers swap in a fresh log before a new round of work.
	 */
	MemoryLog log;

	////// Constructor //////////////////////////////

	public TravelCheckView(Application application) {
		super (application);
		// The log must exist before install runs, because install writes the empty-result warning
		// into it and then checks its size.
		log = new MemoryLog(application);	// new log to hold error message
		install();
		// Registered after install so the fields and list actions created there report their
		// commands to actionPerformed.
		setActionListener(this);
	}

	/**
	 * Builds and runs one Query for Travel documents from the Start, End and Employees values of
	 * the given form document. It reads those values itself, so it can be called with any document
	 * carrying those fields.
	 */
	public static CollectionDocument findTravels(final Application application, final Document data) {

		CollectionDocument travels = new CollectionDocument(application);
		DateTime start = null;
		// An empty Start leaves start as null, and the query below still receives a Value built
		// from that null.
		if (!data.getValue("Start").isNull()) start = data.dateValue("Start");

		DateTime end = null;
		if (!data.getValue("End").isNull()) end = data.dateValue("End");

		final Query q = new Query();
		q.setDocumentType("Travel");
		// The range is tested on TimeEnd with inclusive bounds, so a travel is chosen by the day
		// it ended, not the day it began.
		q.add("TimeEnd", ">=", new Value(start));
		q.add("TimeEnd", "<=", new Value(end));

		// selected Employees
		CollectionDocument employees = new CollectionDocument(application);
		ValueList dl = data.collectionValue("Employees");
		if (dl.size() > 0) {
			for (int p=0; p<dl.size(); p++) {
				DocumentLink link = dl.get(p).documentLinkValue();
				// Access control is switched off on each link before loading, so employees are
				// resolved no matter the current user's rights on them.
				link.setAccessControl(false);
				Document d = null;
				try {
					d = application.getDocument(link);
					if (d!=null) employees.addDocument(d);
				} catch (DatastoreException ex) {
					// An employee that cannot be loaded is logged and skipped. An AccessException
					// skips it with no log entry, and a null result is skipped as well.
					application.log(ex);
				} catch (AccessException ex) {}
			}
		}

		// only selected employees
		int max = employees.getDocumentCount();
		// If no selected employee could be resolved, max is 0 and no employee condition is added,
		// so travels of every employee match.
		if (max > 0) {
			// A single employee gets a plain equality test on the Employee link.
			if (max == 1) q.add(Query.exp("Employee", "=", new Value(employees.getDocument(0).createDocumentLink())));
			else {
				// For several employees, one equality per employee is built; for example, three
				// selections give an array of three expressions.
				QueryExpression[] exp = new QueryExpression[max];
				for (int p=0; p<max; p++) {
					Document employee = employees.getDocument(p);
					exp[p] = Query.exp("Employee", "=", new Value(employee.createDocumentLink()));
				}
				// The per-employee tests are combined into one QueryExpression and added as a
				// single condition.
				q.add(new QueryExpression(false,exp));
			}
		}

		//only unchecked travels
		q.add(Query.exp("TravelChecked", "=", new Value(TravelStatus.CHECKING.toString())));
		
		//no travel with export status INCLUDED
		q.add(Query.exp("Status", "!=", new Value(ExportedDocumentStatus.INCLUDED.toString())));
		
		// The TravelChecked and Status conditions above mean a travel disappears from the next
		// result once checkTravel sets it to CHECKED_AND_CONFIRMED or marks it INCLUDED.
		travels = application.perform(q);
		return travels;
	}


	////////////////////////////////////////////
	/// Install handling
	////////////////////////////////////////////
	public void install() {

		// Rebuilds the whole view and is safe to call repeatedly. Every form field is created only
		// when it is missing, so the user's period, dates and employee choices survive each
		// rebuild, while the query, list rows, layout and list configuration are redone from
		// scratch each time.
		Document document = getDocument();

     	// first and last day of the previous month
     	DateTime begin = new DateTime();
     	// The day of month is set to 1 before stepping back one month. Run on any day of month M,
     	// begin becomes day 1 of M−1, and end becomes day 1 of M minus one day, which is the last
     	// day of M−1 whatever its length.
     	begin.set(Calendar.DAY_OF_MONTH, 1);
     	begin.add(Calendar.MONTH, -1);
     	DateTime end = new DateTime(begin);
     	end.add(Calendar.MONTH, 1);
     	end.add(Calendar.DAY_OF_MONTH, -1);

     	// View header of new page
		if (!document.hasValue("ChartPeriod")) {
			// The period selector defaults to the last calendar month, matching the Start and End
			// defaults computed above.
			document.addValue("ChartPeriod", new Value(NamedPeriod.LAST_CALENDAR_MONTH.toString()), false);
			document.setProperty("ChartPeriod", "Caption", new Value(application.getCaption("TravelChecking", "Travel time frame")));
			document.setProperty("ChartPeriod", "Collection", new Value("ChartPeriods"));
			// Confirming the selector raises ConfirmChartPeriod, which actionPerformed turns into
			// new Start and End values before rebuilding.
			document.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));
			document.setProperty("ChartPeriod", "ConfirmButton", new Value(true));
		}
		// Start and End are set only on the first install. Later they change only through
		// ConfirmChartPeriod or the user, so a rebuild keeps the chosen range.
		if (!document.hasValue("Start"))
			document.addValue("Start", new Value(begin, Value.TYPE_DATE), false);
		if (!document.hasValue("End"))
			document.addValue("End", new Value(end, Value.TYPE_DATE), false);

		// selected Employees
		if (!document.hasValue("Employees"))
		{
			// Employees starts as an empty list, and an empty list means no employee filter in
			// findTravels.
			document.addValue("Employees", new Value(new ValueListImpl(application)), false);
			document.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
			document.setProperty("Employees", "Query", new Value("Employees"));
			document.setProperty("Employees", "IsSelectBox", new Value(true));
			document.setProperty("Employees", "AllowDuplicates", new Value(false));
			document.setProperty("Employees", "ShowNew", new Value(false));
			document.setProperty("Employees", "AutoTranslate", new Value(false));
			document.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
			// Confirming the employee selection raises ConfirmEmployees, which rebuilds the view
			// with the new filter.
			document.setProperty("Employees", "OnConfirm", new Value("actionEvent:ConfirmEmployees"));
			document.setProperty("Employees", "ConfirmButton", new Value(true));
		}

		// List with all found Travels
		if (!document.hasValue("TravelList")) {
			// The list field is configured as a Travel collection with editing, cut, paste, find
			// and invert controls switched off, so rows can only be opened or checked through the
			// actions set up below.
			document.addValue("TravelList", (byte) 7, false);
			document.setProperty("TravelList", "Type", new Value("COLLECTION"));
			document.setProperty("TravelList", "ShowSort", new Value("1"));
			document.setProperty("TravelList", "ShowListTag", new Value("1"));
			document.setProperty("TravelList", "AllowedDocumentType", new Value("Travel"));
			document.setProperty("TravelList", "ShowCut", new Value("0")); //false
			document.setProperty("TravelList", "ShowRemove", new Value("0")); //false
			document.setProperty("TravelList", "ShowDelete", new Value("0")); //false
			document.setProperty("TravelList", "ShowPaste", new Value("0")); //false
			document.setProperty("TravelList", "ShowNew", new Value("0")); //false
			document.setProperty("TravelList", "ShowFind", new Value("0")); //false
			document.setProperty("TravelList", "ShowInvert", new Value("0")); //false
		}

		// perform query
		travels = TravelCheckView.findTravels(application, document);

		// create Rows and put them into the CollectionDocument -> List
		ValueList travelsList = new ValueList();
		// The GUI5 client needs Rows bound to this view's reference and the TravelList field; the
		// other client takes the collection of found travels directly.
		boolean gui5 = application.gui5();
		if (gui5) {
			Rows rows = new Rows(getRef(), "TravelList", true);
			for (Document travel: travels) {
				rows.addRow(travel);
			}
			travelsList = rows.getList();
		}
		else travelsList = travels.getCollection();

		// insert into form (RAV)
		document.setValue("TravelList", new Value(travelsList));

		// load the layout
		try {
			// The layout file depends on the client type, and it is loaded only after TravelList
			// has been filled.
			if (!gui5) rapidView = new RapidView(application, this, "CheckTravels.rav");
			else rapidView = new RapidView(application, this, "CheckTravels2.rav");
		} catch (IOException ex) {
			application.log(ex);
			// A missing or unreadable layout leaves the view unusable, so the error is logged and
			// rethrown unchecked, ending install.
			throw new RuntimeException("Cannot load rav file: CheckTravels.rav. Reason: " + ex.getMessage());
		}

		// The layout is installed before the caption, warning and list setup, because the
		// TravelList component looked up below comes from it.
		rapidView.install(this);

		setCaption(application.getCaption("TravelChecking", "Travel checking"));

		// warn if nothing was found
		if (travels.getDocumentCount() < 1) log.log(LogLevel.WARNING, new LocalizedString("TravelChecking","No unchecked travels found matching time frame"));

		// Configure the List field
		// FieldComponent by name
		FieldComponent f = (FieldComponent) getFromTab("0", "TravelList");
		// Opening a row raises EditTravel, and rows are clickable with sums and checkboxes; the
		// checkboxes feed the isSelected test in the ConfirmSelected handler.
		ListConfig lc = new ListConfig();
		lc = new ListConfig();
		lc.setShowIcon(true);
		lc.setOpenAction("actionEvent:EditTravel");
		lc.setRowsClickable(true);
		lc.setShowSum(true);
		lc.setShowCheckBox(false);
		lc.setShowIcon(false);
		lc.setEnableColumnHide(true);
		lc.setShowCheckBox(true);
		
		// The per-row Check travel action is offered only when the access check on the
		// TravelListCheckTravel menu key passes; without it travels can still be checked through
		// ConfirmSelected.
		if (application.getAcl().enabledOrNull(new MenuEntryKey("TravelListCheckTravel"),true)) {
			RowAction rowAction = new RowAction("CheckTravel", "ok", new LocalizedString("TravelChecking","Check travel"), ("actionEvent:CheckTravel"));
			lc.addRowAction(rowAction);
		}
		
		f.setListConfig(lc);
		
		// configure column style
		f.setColumnConfig(generateColumnConfig());
		
		// refresh View!
		redisplay();

		// The log is shown after redisplay. After that, createDisplayDocuments fills the Current*
		// fields the columns read, and for GUI5 the grid is updated with the same rows.
		if (log != null && log.size() > 0) {
			showLog(log);
		}
		
		// create Documents for Grid!
		createDisplayDocuments(travels);

		// gui5
		if (gui5) GUI5.updateGrid((Gui5Application) application, this, "TravelList",  new ValueList(travelsList), travelsList, true);
	}
	
	
	/**
	 * Defines the fourteen list columns. Each reads a Current* field that createDisplayDocuments
	 * writes on the travel and formats it with the Travel template's format for the matching
	 * source field.
	 */
	private ColumnConfig generateColumnConfig() {
		SimpleColumnConfig scc = new SimpleColumnConfig(application);
		
		ListColumn col;
		
		DocumentTemplate travelTemplate = application.getTemplate("Travel");
		
		// column travel nr
	    col = new ListColumn(
	            "CurrentNumber",
	            new LocalizedString("Document", "Number"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "Travel"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column employee
	    col = new ListColumn(
	            "CurrentEmployee",
	            new LocalizedString("Document", "Employee"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "Employee"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column purpose
	    col = new ListColumn(
	            "CurrentPurpose",
	            new LocalizedString("Document", "Purpose"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "Purpose"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column Destination
	    col = new ListColumn(
	            "CurrentDestination",
	            new LocalizedString("Document", "Destination"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "Destination"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column FlatRate
	    col = new ListColumn(
	            "CurrentFlatRate",
	            new LocalizedString("Document", "FlatRate"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "FlatRate"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column Project
	    col = new ListColumn(
	            "CurrentProject",
	            new LocalizedString("Document", "Project"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "Project"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column Begin
	    col = new ListColumn(
	            "CurrentBegin",
	            new LocalizedString("Document", "TimeBegin"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "TimeBegin"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column End
	    col = new ListColumn(
	            "CurrentEnd",
	            new LocalizedString("Document", "TimeEnd"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "TimeEnd"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    // column CateringExpenses
	    col = new ListColumn(
	            "CurrentAllowances",
	            new LocalizedString("Document", "CateringExpenses"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "CateringExpenses"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    // CurrentAllowances holds the copied CateringExpenses value, because the column key and
	    // the source field have different names.
	    scc.add(col);
	    
	    // column TravelExpenses
	    col = new ListColumn(
	            "CurrentDriveCosts",
	            new LocalizedString("Document", "TravelExpenses"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "TravelExpenses"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    // CurrentDriveCosts holds the copied TravelExpenses value.
	    scc.add(col);
	    
	    // column Distance
	    col = new ListColumn(
	            "CurrentDistance",
	            new LocalizedString("Document", "Distance total"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "Distance"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    // CurrentDistance is not copied: it is the sum of the Distance values of the travel's
	    // Drives, formatted like the Travel field Distance.
	    scc.add(col);
	    
	    //column AccommadionExpenses
	    col = new ListColumn(
	            "CurrentTravelCosts",
	            new LocalizedString("Document", "AccommadionExpenses"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "AccommadionExpenses"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    // CurrentTravelCosts holds the copied AccommadionExpenses value.
	    scc.add(col);
	    
	    //column MealReduction
	    col = new ListColumn(
	            "CurrentMealReduction",
	            new LocalizedString("Document", "MealReduction"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "MealReduction"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    // CurrentMealReduction is the sum of the Amount values of the travel's Foods, not the
	    // Travel field MealReduction whose format it borrows.
	    scc.add(col);
	    
	    //column PaymentInKind
	    col = new ListColumn(
	            "CurrentPaymentInKind",
	            new LocalizedString("Document", "PaymentInKind"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "PaymentInKind"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
	    
	    //column NumberOvernightStay
	    col = new ListColumn(
	            "CurrentNumberOvernightStay",
	            new LocalizedString("Document", "NumberOvernightStay"),
	            SortOrder.UNSORTED,
	            new TemplateBasedValueFormat(travelTemplate, "NumberOvernightStay"),
	            null,
	            ColumnType.VALUE,
	            null,
	            false,
	            null,
	            null);
	    scc.add(col);
		// Returned to install, which attaches it to the TravelList component after the ListConfig.
		return scc;
	}

	////////////////////////////////////////////
	/// Listener
	////////////////////////////////////////////
	@Override
	public void actionPerformed(ActionEvent e) throws Exception{

		// The command text decides the branch; only the EditTravel and CheckTravel prefixes need a
		// travel resolved first. Exceptions from loading documents here are not caught and leave
		// through the throws clause.
		String action = e.getActionCommand();
		Value displayDocument = null;

		Document travel = null;
		
		// Both row commands start with a fresh log and a cleared display, so messages from an
		// earlier action are not shown again.
		if (action.startsWith("EditTravel") || action.startsWith("CheckTravel")) {
			log = new MemoryLog(application);	// new Log
			removeLog();						// reset error log

			// clicking a gui5 element gives a command string like "CheckTravel_1~36"
			if (!application.gui5() || action.startsWith("EditTravel")) {
				// With the classic client, and for EditTravel in either client, the travel is the
				// list entry that is currently open.
				displayDocument = CurrentlyOpenedEntry.getValue(application);
				travel = application.getDocument(displayDocument.documentLinkValue());
			} else {
				// For a GUI5 check command such as CheckTravel_1~36, the part after the first
				// underscore, 1~36, names the clicked row in the commit buffer.
				String context = StringUtils.afterFirst(action, "_");
				Gui5Ref clickedRef = new Gui5Ref(context);
				Gui5EnabledView displayDoc = ((Gui5Application) application).getCommitBuffer().find(clickedRef);
				// If the row is not found, travel stays null and the CheckTravel branch below is
				// skipped, so nothing is checked and the view is not rebuilt.
				if (displayDoc != null) travel = displayDoc.getDocument();
			}
		}

		// hier config parameter ändern (Datum von bis)
		if (action.equals("ConfirmChartPeriod")) {

			// The period is read from the view that raised the event and written back to Start and
			// End there before install rebuilds from them.
			View parameterView = (View) e.getSource();
			Document parameterData = parameterView.getDocument();
			String timeSelector = parameterData.stringValue("ChartPeriod");
			if (timeSelector != null) {	
				// A null selector leaves Start and End unchanged, so install reruns with the
				// previous range.
				TimePeriod p = DateUtils.createPeriod(timeSelector);
				parameterData.setValue("Start", p.getStart());
				parameterData.setValue("End", p.getEnd());
			}

			log = new MemoryLog(application);	// new Log
			removeLog();						// reset error log
			// Rebuilding reruns findTravels with the new range.
			install();
		} else if (action.equals("Refresh") || action.equals("ConfirmEmployees")) {

			log = new MemoryLog(application);	// new Log
			removeLog();						// reset error log
			// Refresh and a changed employee selection need only a fresh query, since the filter
			// values already sit in the form document.
			install();
		} else if (action.equals("Close")) {
			// Closing needs no reset of the log or the travels field.
			application.close(this);
		} else if (action.startsWith("EditTravel") && travel!=null) {
			// Opens the travel in its own view; this list is not rebuilt.
			application.show(travel);
		} else if (action.startsWith("CheckTravel") && travel!=null) {

			log = new MemoryLog(application);	// new Log
			removeLog();						// reset error log

			// checkTravel reports problems only through log, which install shows on the rebuild
			// that follows.
			this.checkTravel(travel);

			// Rebuilding drops a confirmed travel from the list because findTravels keeps only
			// those still in CHECKING.
			install();
		} else if (action.equals("ConfirmSelected")) {
			// get all selected travels
			ValueList selectedTravels = this.getDocument().collectionValue("TravelList");
			// Tracks whether any row was ticked, so an empty selection gives a warning instead of
			// a silent rebuild.
			boolean didSelect = false;
			for (int t = 0; t<selectedTravels.size(); t++) {
				if (selectedTravels.isSelected(t)) {
					didSelect = true;
					DocumentLink tl = selectedTravels.get(t).documentLinkValue();
					// Access control is switched off on each selected link before loading, as in
					// findTravels.
					tl.setAccessControl(false);
					Document currentTravel = application.getDocument(tl);
					// Each selected travel is checked on its own; a failure in one is logged and
					// the loop moves on to the next.
					if (currentTravel != null) this.checkTravel(currentTravel);
				}
			}
			// The log is not replaced in this branch, so the warning and any errors from all
			// checked travels are shown together by the next install.
			if (!didSelect) log.log(LogLevel.WARNING, new LocalizedString("TravelChecking","No travel selected"));
			// Rebuilds once after the whole selection has been processed.
			install();
		}
	}
	
	/**
	 * Writes the Current* fields that the list columns display onto each found travel, after
	 * summing drive distances and meal amounts from the linked documents.
	 */
	private void createDisplayDocuments(CollectionDocument travels) {
		for (int i = 0; i < travels.getDocumentCount(); i++) {
			Document travel = travels.getDocument(i);
			if (travel != null) {	
				double distance = 0d;
				double mealReduction = 0d;
				
				try {
					// The travel is reloaded before reading its Drives and Foods links, so the
					// sums use its stored state.
					travel.reload();
					ValueList drives = travel.collectionValue("Drives");
					// Distances add up across drives; for example, drives of 120 and 35.5 give a
					// CurrentDistance of 155.5.
					for (int d = 0; d<drives.size(); d++) {
						DocumentLink dl = drives.get(d).documentLinkValue();
						dl.setAccessControl(false);
						Document drive = null;
						try {
							drive = application.getDocument(dl);
							if (drive!=null) {
								// A drive that loads as null adds nothing.
								distance = distance + drive.doubleValue("Distance");
							}
						} catch (DatastoreException ex) {
							// A drive that cannot be loaded is logged and left out of the sum, and
							// the remaining drives still count.
							application.log(ex);}
					}
					// Meal amounts are summed the same way; any other exception in this block is
					// logged and the sums reached so far are used.
					ValueList meals = travel.collectionValue("Foods");
					for (int m = 0; m<meals.size(); m++) {
						DocumentLink ml = meals.get(m).documentLinkValue();
						ml.setAccessControl(false);
						Document meal = null;
						try {
							meal = application.getDocument(ml);
							if (meal!=null) {
								mealReduction = mealReduction + meal.doubleValue("Amount");
							}
						} catch (DatastoreException ex) {
							application.log(ex);}
					}
				} 
				catch (Exception ex) {application.log(ex);}
	
				// calculate payment in kind
				travel.recalculateFigure("PaymentInKind", new FigureAgeDefinition(0.0), false, true, true);
				
				// The Current* values below are copied one to one from the travel's own fields.
				travel.setValue("CurrentNumber", travel.getValue("Travel"));
				travel.setValue("CurrentEmployee", travel.getValue("Employee"));
				travel.setValue("CurrentPurpose", travel.getValue("Purpose"));
				travel.setValue("CurrentDestination", travel.getValue("Destination"));
				travel.setValue("CurrentFlatRate", travel.getValue("FlatRate"));
				travel.setValue("CurrentProject", travel.getValue("Project"));
				travel.setValue("CurrentBegin", travel.getValue("TimeBegin"));
				travel.setValue("CurrentEnd", travel.getValue("TimeEnd"));
				travel.setValue("CurrentAllowances", travel.getValue("CateringExpenses"));
				travel.setValue("CurrentDriveCosts", travel.getValue("TravelExpenses"));
				// The computed sum is written here instead of a copied field.
				travel.setValue("CurrentDistance", distance);
				travel.setValue("CurrentTravelCosts", travel.getValue("AccommadionExpenses"));
				// The computed Foods sum is written here instead of the MealReduction field.
				travel.setValue("CurrentMealReduction", mealReduction);
				travel.setValue("CurrentPaymentInKind", travel.getValue("PaymentInKind"));
				travel.setValue("CurrentNumberOvernightStay", travel.getValue("NumberOvernightStay"));
			}
		}
	}

	/**
	 * Checks one travel in three stages: a trial pass of DatevExport bookings for the travel, its
	 * drives and its receipts; the real bookings; then confirmation and mail. Any error stops the
	 * process at the next stage boundary. With no Datev customization, both booking passes are
	 * skipped and the travel is confirmed directly.
	 */
	private void checkTravel(Document travel) {
		Document employee;
		final Projectile projectile;

		try {
			// The Projectile component supplies both the Datev customization and the user named in
			// the mail.
			projectile = application.getComponentOfType(Projectile.class);
			boolean exportOK = false;

			// A travel with no Sum or a Sum of zero or less is rejected before any booking; for
			// example, Sum 0 yields only an error entry.
			if (travel.getValue("Sum").isNull() || travel.doubleValue("Sum") <= 0d) {
				String exportError = application.getCaption("Error","Export of travels without any amount not possible");
				log.log(LogLevel.ERROR,new LocalizedString("Error",exportError));
				return;
			}

			// DATEV configuration
			Document datevConfig = projectile.getCustomization("Datev");

			// store processed documents
			CollectionDocument driveDocs = new CollectionDocument(application);
			// Drives and receipts loaded in the trial pass are kept here, so the booking pass uses
			// the same document objects without loading them again.
			CollectionDocument receiptDocs = new CollectionDocument(application);
			// Every error text is appended here; an empty message after a pass is the only signal
			// that the pass succeeded.
			String message = "";

			final SimpleMailPart mailPart;

			// dry run of the DATEV bookings to collect errors
			if (datevConfig != null){

				// The travel itself is booked only when CateringExpenses is above zero. The trial
				// calls differ from the real ones only in the last argument, which is true here
				// and false in the booking pass.
				try {
					// Expenses
					if (travel.doubleValue("CateringExpenses") > 0) DatevExport.dokumentBuchen(travel, false, true, true);
				} catch (DatevException ex) {
					message = message + ex.toString(application);
					log.log(LogLevel.ERROR,new LocalizedString("",
							travel.getDisplayName() + ": " + (new LocalizedString("Error", message)).toString(application)));	// log Errors without separate Document link
				}

				// Drive
				ValueList drives = travel.collectionValue("Drives");
				// Each drive is loaded with access control off, remembered for the booking pass,
				// and then tried.
				for (int d = 0; d < drives.size(); d++) {
					DocumentLink dl = drives.get(d).documentLinkValue();
					dl.setAccessControl(false);
					Document drive = null;
					try {
						drive = application.getDocument(dl);
						if (drive!=null) {
							// A drive is added before its trial booking, so it is booked again in
							// the real pass even if its trial fails; a failed trial stops the
							// process anyway.
							driveDocs.addDocument(drive);

							try {
								DatevExport.dokumentBuchen(drive, false, true, true);
							} catch (DatevException ex) {
								String result = ex.toString(application);
								message = message + result;
								log.log(LogLevel.ERROR,new LocalizedString("",
										drive.getDisplayName() + ": " + (new LocalizedString("Error", result)).toString(application)));	// log Errors without separate Document link
							}
						}
					} catch (DatastoreException ex) {
						// A load failure counts as an error too, so one unreadable drive blocks
						// the whole travel.
						application.log(ex);
						message = message + ex.toString();
						log.log(LogLevel.ERROR,new LocalizedString("", travel.getDisplayName() + ": " + ex.toString()));
					}
				}

				// Receipts
				ValueList receipts = travel.collectionValue("Receipts");
				// Receipts go through the same load, remember and try steps as the drives.
				for (int r = 0; r < receipts.size(); r++) {
					DocumentLink rl = receipts.get(r).documentLinkValue();
					rl.setAccessControl(false);
					Document receipt = null;
					try {
						receipt = application.getDocument(rl);
						if (receipt!=null) {
							receiptDocs.addDocument(receipt);

							try {
								DatevExport.dokumentBuchen(receipt, false, true, true);
							} catch (DatevException ex) {
								String result = ex.toString(application);
								message = message + result;
								log.log(LogLevel.ERROR,new LocalizedString("",
										receipt.getDisplayName() + ": " + (new LocalizedString("Error", result)).toString(application)));	// log Errors without separate Document link
							}
						}
					} catch (DatastoreException ex) {
						application.log(ex);
						message = message + ex.toString();
						log.log(LogLevel.ERROR,new LocalizedString("", travel.getDisplayName() + ": " + ex.toString()));
					}
				}

			}// end if datevConfig... DATEV check

			// stop on any DATEV error
			if (message.equals("")) exportOK = true;
			else return;

			// real bookings, only when the dry run succeeded
			if (datevConfig != null){

				// This pass is reached only when the trial produced no message, so its errors come
				// from the real bookings alone.
				try {
					// Expenses
					if (travel.doubleValue("CateringExpenses") > 0) {
						DatevExport.dokumentBuchen(travel, false, true, false);
						// The travel gets Status INCLUDED but is saved only further down, either
						// on the error path or when it is confirmed.
						travel.setValue("Status", new Value(ExportedDocumentStatus.INCLUDED.toString()));
						// save done further below
					}
				} catch (DatevException ex) {
					message = message + ex.toString(application);
					log.log(LogLevel.ERROR,new LocalizedString("",
							travel.getDisplayName() + ": " + (new LocalizedString("Error", ex.toString(application))).toString(application)));
				}

				// Drive
				for (int d = 0; d < driveDocs.getDocumentCount(); d++) {
					Document drive = driveDocs.getDocument(d);
					try {
						DatevExport.dokumentBuchen(drive, false, true, false);
						drive.setValue("Status", new Value(ExportedDocumentStatus.INCLUDED.toString()));
						// Each booked drive is saved at once with its new status, so it stays
						// marked even if a later booking fails.
						drive.save(true, false);
					} catch (DatevException ex) {
						message = message + ex.toString(application);
						log.log(LogLevel.ERROR,new LocalizedString("",
								drive.getDisplayName() + ": " + (new LocalizedString("Error", ex.toString(application))).toString(application)));
					}
				}

				// Receipts
				for (int r = 0; r < receiptDocs.getDocumentCount(); r++) {
					Document receipt = receiptDocs.getDocument(r);
					try {
						DatevExport.dokumentBuchen(receipt, false, true, false);
						receipt.setValue("Status", new Value(ExportedDocumentStatus.INCLUDED.toString()));
						// Receipts are marked and saved per document in the same way.
						receipt.save(true, false);
					} catch (DatevException ex) {
						message = message + ex.toString(application);
						log.log(LogLevel.ERROR,new LocalizedString("",
								receipt.getDisplayName() + ": " + (new LocalizedString("Error", ex.toString(application))).toString(application)));
					}
				}

			}// end if datevConfig... Booking creation

			// keep the travel unconfirmed if any booking failed
			if (!message.equals("")) {
				// The travel is saved with any INCLUDED status it received, but TravelChecked
				// stays unchanged. A travel whose own booking went through still leaves the list,
				// because findTravels excludes Status INCLUDED.
				travel.save(true, false);
				return;
			}

			// everything ok!

			travel.setValue("TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.toString());
			// Confirmation is written only after every booking succeeded or when there is no Datev
			// customization.
			travel.save(true, false);

			// send E-Mail
			employee = travel.followLink("Employee", false);
			// No mail is sent when the travel has no linked employee.
			if (employee != null) {
				final BsmMailer internalMailServer = (BsmMailer) Server.getServer().getComponentOfType(BsmMailer.class);
				final PersistentMail mail;
				final Document user = projectile.getUser();
				final DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
				final DateTime now = application.getLocalTime().now();
				final String subject = (new LocalizedString("TravelChecking","Travel checked")).toString(application);
				// The body names the travel, the current user and the current local time, filling
				// $0, $1 and $2 in that order.
				String messageContent = (new LocalizedString("TravelChecking","Travel $0 has been finally checked and confirmed by $1 on $2", travel.getDisplayName(false), user.getDisplayName(false), now.getDateTimeString())).toString(application);
				// The mail is created as a persistent draft, addressed to the employee entity,
				// scheduled for now and given a reference back to the travel.
				mail = PersistentMail.createNew(application, (byte) 1, "DRAFTS");
				mail.addRecipient(new EntityBasedInternalRecipient(application.getClientId(), directoryService, application.getAccessManager(), employee.createDocumentLink()));
				mail.setSubject(subject);
				mail.setScheduled(now);
				mailPart = new SimpleMailPart(messageContent);
				mail.addPart(mailPart);

				mail.addReference(travel.createDocumentLink());
				// This local log hides the field of the same name, so mail errors go to the
				// application log and are not shown to the user.
				MemoryLog log = new MemoryLog(application);
				internalMailServer.send(mail, log);
				if (!log.hasErrors()) {
					// all ok
				} else {
					// A failed mail does not undo the confirmation saved above.
					application.log(log.toString(application));
				}
			}

		} catch (DatastoreException ex) {application.log(ex);}
		catch (ApplicationException ex) {application.log(ex);}
		catch (AccessException ex) {
		}

	}// end checkTravel()
}// end class
