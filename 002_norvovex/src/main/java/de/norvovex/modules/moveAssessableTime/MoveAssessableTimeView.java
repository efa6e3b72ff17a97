/*
 * Lists the time bits of a source date range that have no invoice header, narrowed to the chosen
 * jobs or else to the chosen projects and their subprojects, in an editable grid. In the grid the
 * user picks a target time bit per row, and saving moves assessable time from the source bit onto
 * it. The constructors read the filter values from the passed document and then call install(),
 * which runs fillDocuments to rebuild the times list and the grid columns. actionPerformed
 * dispatches the grid commands and runs saveData followed by install() on Save. The times list and
 * manDayFactor are shared by filling, saving, the unsaved-data check and the row context of the
 * selection fields.
 */
package de.norvovex.modules.moveAssessableTime;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.calendar.Calendar;
import de.norvovex.modules.billingPreparation.BillingPreparationView;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the filter values taken from the opening document and the rows currently shown, and acts
 * as its own action listener for the grid commands.
 */
public class MoveAssessableTimeView<K> extends View
	implements ExtendedActionListener {

	/** GUI5 refName */
  public static final String MOVE_ASSESSABLE_TIME = "MoveAssesableTime";

  /**
   * Source bounds feed the Date conditions of the time bit query; target bounds are copied onto
   * every row. Each stays null when the document has no non-null value for it.
   */
  private DateTime startSource;
  private DateTime endSource;
  private DateTime startTarget;
  private DateTime endTarget;
  /**
   * Filter lists from the opening document; when jobs is non-empty, projects is not consulted at
   * all.
   */
  private ValueList projects;
  private ValueList jobs;
  /**
   * One entry per grid row, built by fillDocuments; its index equals the grid row index used by
   * CurrentRowContext and the row documents are read back by saveData.
   */
  private ValueList times;
  private BillingPreparationView billingPreparationView;
  private String editorGrid = "RowsTableGridMoveAssTimes";
  private boolean showManDays = false;
  /**
   * Multiplier from hours to displayed units: 1 shows hours; with ShowManDays it is 1 divided by
   * the working hours per day, so with 8 hours a 4 hour bit shows as 0.5.
   */
  private double manDayFactor = 1;

  /**
   * Registers under the GUI5 ref name with a fresh uid entity and keeps no billing preparation
   * view, so Save refreshes nothing else.
   */
  public MoveAssessableTimeView(Application application, Document document) {
    super(application, new Gui5Ref(MOVE_ASSESSABLE_TIME, View.createUidRef().getEntity()));
    if(document.hasValue("StartSource") && !document.getValue("StartSource").isNull()) {
    	startSource = document.dateValue("StartSource");
    }
    if(document.hasValue("EndSource") && !document.getValue("EndSource").isNull()) {
    	endSource = document.dateValue("EndSource");
    }
    if(document.hasValue("StartTarget") && !document.getValue("StartTarget").isNull()) {
    	startTarget = document.dateValue("StartTarget");
    }
    if(document.hasValue("EndTarget") && !document.getValue("EndTarget").isNull()) {
    	endTarget = document.dateValue("EndTarget");
    }
    projects = document.collectionValue("Projects");
    jobs = document.collectionValue("Jobs");
    times = new ValueList(application);
    showManDays = document.booleanValue("ShowManDays");
    // install() must come after all fields are set because fillDocuments reads the date range,
    // filters and showManDays.
    install();
    setActionListener(this);
  }

  /** constructor */
  public MoveAssessableTimeView(Application application, Document document, BillingPreparationView billingPreparationView) {
    super(application);
    if(document.hasValue("StartSource") && !document.getValue("StartSource").isNull()) {
    	startSource = document.dateValue("StartSource");
    }
    if(document.hasValue("EndSource") && !document.getValue("EndSource").isNull()) {
    	endSource = document.dateValue("EndSource");
    }
    if(document.hasValue("StartTarget") && !document.getValue("StartTarget").isNull()) {
    	startTarget = document.dateValue("StartTarget");
    }
    if(document.hasValue("EndTarget") && !document.getValue("EndTarget").isNull()) {
    	endTarget = document.dateValue("EndTarget");
    }
    projects = document.collectionValue("Projects");
    jobs = document.collectionValue("Jobs");
    times = new ValueList(application);
    showManDays = document.booleanValue("ShowManDays");
    this.billingPreparationView = billingPreparationView;
    install();
    setActionListener(this);
  }

  /**
   * Rebuilds the whole view: refills times, binds it to the grid field, loads the layout,
   * describes the columns through a template row and sets the list options. Runs at construction
   * and after each save, so the grid shows the stored values again.
   */
  private void install() {
    clear();
    document.clear();
    clear();

    // Created from times before fillDocuments clears and refills it; GUI5.updateGrid receives it
    // together with the new list.
    ValueList old = new ValueList(times);
    fillDocuments(startSource, endSource);

    document.addValue(editorGrid, (byte) 7, false);
    document.setValue(editorGrid, times);
    if(application.gui5()) {
    	GUI5.updateGrid((Gui5Application) application, this, editorGrid, old, times, true);
    	document.setProperty(editorGrid, "FullWidth", true);
    	document.setProperty("_Height", 175);
    }
    CollectionField collectionField = new CollectionField(document, editorGrid);
    collectionField.setStyle(ListStyle.EditorGrid);
    collectionField.hideAllTools();
    collectionField.setEnabled(true);

    RapidView rapidView = null;
    try {
      // The layout comes from the rav file; an I/O failure is logged and turned into a
      // RuntimeException, so no view is built without its layout.
      rapidView = new RapidView(application, this, "MoveAssessableTime.rav",
          new HashSet<String>());
    }
    catch(IOException ex) {
    	application.log(ex);
      throw new RuntimeException("Cannot load rav file: MoveAssessableTime.rav. Reason: " + ex.getMessage());
    }

     rapidView.install(this);

    // A template rather than data: its field names, types and order define the grid columns in
    // generateColumnConfig, and every field starts disabled here.
    RowDocument row = new RowDocument(application);
    row.setType("MoveAssesableTime");

    Value value = new Value(Value.TYPE_DOCUMENT_LINK);
    row.addValue("ProjectSource", value);
    row.setEnabled("ProjectSource", false);

    row.addValue("JobSource", value);
    row.setEnabled("JobSource", false);

    value = new Value(Value.TYPE_DATE);
    row.addValue("DateSource", value);
    row.setEnabled("DateSource", false);

    value = new Value(Value.TYPE_DOCUMENT_LINK);
    row.addValue("EmployeeSource", value);
    row.setEnabled("EmployeeSource", false);

    value = new Value(Value.TYPE_STRING);
    row.addValue("Note", value);
    row.setEnabled("Note", false);

    value = new Value(Value.TYPE_DOUBLE);
    row.addValue("AssessableTime", value);
    row.setEnabled("AssessableTime", false);

    value = new Value(Value.TYPE_DOCUMENT_LINK);
    row.addValue("ProjectTarget", value);
    row.setEnabled("ProjectTarget", false);

    row.addValue("JobTarget", value);
    row.setEnabled("JobTarget", false);

    // DateTarget is string typed, unlike DateSource; its choices come from the collection script
    // set in generateColumnConfig.
    value = new Value(Value.TYPE_STRING);
    row.addValue("DateTarget", value);
    row.setEnabled("DateTarget", false);

    value = new Value(Value.TYPE_DOCUMENT_LINK);
    row.addValue("TimeBitTarget", value);
    row.setEnabled("TimeBitTarget", false);

    FieldComponent gridField = (FieldComponent) getFromTab(null, editorGrid);

    ListConfig listConfig = new ListConfig();
    listConfig.setAllowAddRow(false);
    collectionField.setShowSort(true);
    listConfig.setRowsClickable(false);
    listConfig.setShowCheckBox(false);
    listConfig.setShowIcon(false);
    listConfig.setShowIndex(true);
    listConfig.setGroupSummary(false);
    // Each row gets a Clear action that fires ClearLine in actionPerformed.
    RowAction rowAction = new RowAction("Clear", "cancel", new LocalizedString("MoveTimes", "Clear line"), "actionEvent:ClearLine");
    listConfig.addRowAction(rowAction);

    // Height grows with the row count, 25 per row plus 70: for example 10 rows give 320. From 100
    // rows on the height is fixed at 2200.
    if(times.size() < 100) {
      listConfig.setHeight(times.size() * 25 + 70);
    }
    else {
      listConfig.setHeight(2200);
    }
    listConfig.setShowSum(true);
    gridField.setListConfig(listConfig);
    gridField.setColumnConfig(generateColumnConfig(row));
    redisplay();
  }

  /** Erzeugt Stunden bzw. sonstige Zeiteinträge du füllt das Grid */
  private void fillDocuments(DateTime startSource, DateTime endSource) {
    times.clear();

    Query query = Query.create(false, DocumentType.TIME_BIT); // Grundabfragen
    query.add("Date", ">=", new Value(startSource));
    query.add("Date", "<=", new Value(endSource));
    query.add(Query.exp(DocumentType.TIME_BIT + ".Job", "->", "Job"));
    // Compares against an empty document link value, so only time bits without an invoice header
    // are listed.
    query.add(Query.exp(DocumentType.TIME_BIT + ".InvoiceHeader", "=", new Value(Value.TYPE_DOCUMENT_LINK)));

    // One condition per selected job, placed in one nested expression; projects are then ignored.
    int jobSize = jobs.size();
    if(jobSize > 0) {
      QueryExpression[] qes1 = new QueryExpression[jobSize];
      for(int jobIndex = 0; jobIndex < jobSize; jobIndex++) {
        qes1[jobIndex] = Query.exp("Job", "=", jobs.get(jobIndex));
      }
      query.addQueryExpression(new QueryExpression(false, qes1));
    }
    else {
      int projSize = projects.size();
      Projectile projectile = application.getComponentOfType(Projectile.class);
      CollectionDocument projectsCD = new CollectionDocument(application);
      if(projSize > 0) {
        for(int p = 0; p < projSize; p++) {
        	try {
        		// Access control is turned off on the link before loading; a project that fails to
        		// load is logged and left out.
        		DocumentLink pl = this.projects.get(p).documentLinkValue();
        		pl.setAccessControl(false);
        		Document pd = application.getDocument(pl);
        		projectsCD.addDocument(pd, (byte)1);
        	}catch(Exception ex){
        		application.log(ex);
        	}
        }
        // The chosen projects are widened by their subprojects, and each one gives a Job.Project
        // condition. If neither jobs nor projects give a condition, only the date and invoice
        // conditions apply.
        CollectionDocument subsCD = projectile.addSubProjects(projectsCD);
        int max = subsCD.getDocumentCount();
        if(max > 0) {
          QueryExpression[] qes1 = new QueryExpression[max];
          for(int projIndex = 0; projIndex < subsCD.getDocumentCount(); projIndex++) {
            qes1[projIndex] = Query.exp("Job.Project", "=", new Value(subsCD.getDocument(projIndex).createDocumentLink()));
          }
          query.addQueryExpression(new QueryExpression(false, qes1));
        }
      }
    }
    query.sort("Date", true);
    query.sort("Start", true);
    CollectionDocument timesCD = application.performQuery(query);

    Collection<TimeTracking> timeTrackings = TimeTracking.getTimeTrackings(timesCD);

		// The hours per day come from the calendar of the configured branch. The value stays 8
		// when there is no calendar or the calendar gives zero or less; for example 7.5 hours give
		// a factor of about 0.1333. Without ShowManDays the factor keeps its value 1.
		if(showManDays) {
			double workingHoursDay = 8;
			Projectile projectile = application
					.getComponentOfType(Projectile.class);
			ConfigDocument configDoc = projectile.getConfig();
			String branch = configDoc.getFiliale();
			Calendar calendar = projectile.getCalendar(branch);
			if (calendar != null) {
				workingHoursDay = calendar.getWorkingHoursDay();
			}
			if (workingHoursDay <= 0) {
				workingHoursDay = 8;
			}
			manDayFactor = 1.0 / workingHoursDay;
		}

    // Running row index for the GUI5 links; it only counts rows that are actually added.
    int c = 0;
    for(TimeTracking timeTracking : timeTrackings) {

    	for(int p = 0; p < timeTracking.getPeriodCount(); p++) {
        Document timeDoc = timeTracking.getTimeBit(p);
        Document job = null;
        try {
          job = timeDoc.followLink("Job", false);
        }catch(Exception ex) {
        	application.log(ex);
        }
        if(job == null) {
          continue;
        }
        // The row document is numbered by autoNumber; a numbering failure is logged and the row is
        // still added.
        Document tb = application.create("MoveAssesableTime");

        try {
					tb.autoNumber("Id");
				} catch (Exception ex) {
					application.log(ex);
				}

        tb.setValue("EmployeeSource", timeDoc.getLinked("Job.Employee"));
        tb.setValue("DateSource", timeDoc.getValue("Date"));
        // Time bits whose job could not be loaded are skipped above, so job is set here.
        tb.setValue("JobSource", job.createDocumentLink());
        tb.setValue("ProjectSource", job.getValue("Project"));
        // Not a grid column, but saveData follows this link to find the bit to take time from.
        tb.setValue("TimeBitSource", timeDoc.createDocumentLink());

        // Shown in display units: 4 hours with factor 0.125 give 0.5.
        tb.setValue("AssessableTime", timeDoc.doubleValue("AssessableTime") * manDayFactor);
        tb.setValue("Note", timeDoc.getValue("Note"));
        tb.setValue("StartTarget", startTarget);
        tb.setValue("EndTarget", endTarget);
        if(application.gui5()) {
        	times.add(new NewDocumentLink(editorGrid, c++, getRef(), tb));
        }
        else {
        	times.add(new Value(tb.createDocumentLink()));
        }
      }
    }
  }

  /**
   * Handles the Close, ReallyCloseYes, Save and ClearLine commands from the toolbar, the dialog
   * and the row action.
   */
  public void actionPerformed(ActionEvent e) throws Exception {
    String command = e.getActionCommand();
    if(command.equals("Close")) {
      if(checkUnsavedData()) {
        application.close(this);
      }
      else {
        // The dialog answers through actionEvent:ReallyClose, and a yes arrives here as
        // ReallyCloseYes.
        showDialog(new ViewDialog(
            (byte) 4,
            application.getCaption("Mail", "There is unsaved data. Really close?"),
            "actionEvent:ReallyClose",
            ViewDialog.yesNoOptions(),
            ViewDialog.yesNoCaptions(application)));
      }
    }
    else if(command.equals("ReallyCloseYes")) {
      application.close(this);
    }
    else if(command.equals("Save")) {
      saveData();
      install();
      // The billing preparation view is refreshed in this order: times and then costs are reloaded
      // before it is reinstalled and redisplayed.
      if(billingPreparationView != null) {
        billingPreparationView.loadTimes(billingPreparationView.getProject(), true);
        billingPreparationView.loadCostsAndPaymentPlans(billingPreparationView.getProject());
        billingPreparationView.install();
        billingPreparationView.redisplay();
      }
    }
    else if(command.equals("ClearLine")) {
      // The row whose Clear action was clicked; every field whose name ends in Target is set to an
      // empty string, which includes StartTarget and EndTarget.
      Value displayDocument = CurrentlyOpenedEntry.getValue(application);
      Document document = displayDocument.documentLinkValue().getDocument();
      for(int f = 0; f < document.size(); f++) {
        DocumentField df = document.getField(f);
        if(df.getName().endsWith("Target")) {
          document.setValue(df.getName(), "");
        }
      }
    }
  }

  /** Buchungen durchführen */
  private void saveData() {
    /** Jobs, deren Zeitbuchungen geändert wurden */
    Set<Document> changedJobs = new HashSet<Document>();
    for(int i = 0; i < times.size(); i++) {
      Document editTimeDoc = times.get(i).documentLinkValue().getDocument();
      try {
        if(!editTimeDoc.getValue("TimeBitSource").isNull()
            && !editTimeDoc.getValue("TimeBitTarget").isNull()
            && !editTimeDoc.getValue("AssessableTime").isNull()) {
        	Document timeBitSource = editTimeDoc.followLink("TimeBitSource", false);
        	Document timeBitTarget = editTimeDoc.followLink("TimeBitTarget", false);
        	// Divides by the display factor and rounds to 4 places: 0.5 man days with factor 0.125
        	// become 4.0 hours.
        	double amount = editTimeDoc.doubleValue("AssessableTime") / manDayFactor;
        	amount = Value.round(amount, 4);
        	if(timeBitSource != null && timeBitTarget != null && amount != 0) {
        		/** ZeiBuchung darf Zielprojekt nicht überschreiten */
        		try {
        			Document jobTarget = timeBitTarget.followLink("Job", false);
        			if(jobTarget != null && jobTarget.hasValue("TimeCommissioned")
        					&& jobTarget.hasValue("LimitCommissionedEffort")
        					&& jobTarget.booleanValue("LimitCommissionedEffort")) {
        				// The sum is this amount plus all time already booked on the target job,
        				// not counting the source bit. For example, with 40 commissioned, 38
        				// booked and 5 to move, the sum is 43, so 3 is taken off and 2 moves. With
        				// 45 booked the amount goes negative and is set to 0.
        				double assessableTimeSum = amount;
        				Query query = Query.create(false, DocumentType.TIME_BIT);
        				query.add(Query.exp("Job", "=", new Value(jobTarget.createDocumentLink())));
        				query.add(Query.exp("Id", "!=", timeBitSource.getValue("Id")));
        				SQLDatastore.earlyLoad(query, "AssessableTime");
        				CollectionDocument otherTimeBits = application.performQuery(query);
        				for(Document timeBit : otherTimeBits) {
        					assessableTimeSum += timeBit.doubleValue("AssessableTime");
        				}
        				// The limit only applies when the commissioned time has a value.
        				Value timeCommissionedV = jobTarget.getValueForView(jobTarget.getIndex("TimeCommissioned"));
        				if(J.notNull(timeCommissionedV)) {
        					double timeCommissioned = timeCommissionedV.doubleValue();
        					if(assessableTimeSum > timeCommissioned) {
        						double diff = assessableTimeSum - timeCommissioned;
        						amount -= diff;
        						if(amount < 0) {
        							amount = 0;
        						}
        					}
        				}
        			}
        		}catch(Exception ex) {
        			application.log(ex);
        		}

          }

        	// Tested again after the limit: when it cut the amount to 0, nothing is saved and the
        	// row keeps its target fields.
        	if(amount != 0) {
        		Document jobSource = timeBitSource.followLink("Job", false);
        		if(jobSource != null && !changedJobs.contains(jobSource)) {
        			changedJobs.add(jobSource);
        		}
        		Document jobTarget = timeBitTarget.followLink("Job", false);
        		if(jobTarget != null && !changedJobs.contains(jobTarget)) {
        			changedJobs.add(jobTarget);
        		}

        		// The amount can be no more than the source bit holds: with 3 hours on the source
        		// and 4 requested, 3 move and the source is left at 0.
        		if(amount > timeBitSource.doubleValue("AssessableTime")) {
        			amount = timeBitSource.doubleValue("AssessableTime");
        		}
        		// The source value from before the move, kept so it can be restored if the target
        		// save fails.
        		double sourceTime = timeBitSource.doubleValue("AssessableTime");
        		timeBitSource.setValue("AssessableTime", timeBitSource.doubleValue("AssessableTime") - amount);
        		timeBitTarget.setValue("AssessableTime", timeBitTarget.doubleValue("AssessableTime") + amount);

        		try {
        			if(timeBitSource.doubleValue("AssessableTime") < 0) {
        				timeBitSource.setValue("AssessableTime", 0.0);
        			}
        			if(timeBitTarget.doubleValue("AssessableTime") < 0) {
        				timeBitTarget.setValue("AssessableTime", 0.0);
        			}
						// The source is saved first, so a failed target save can be undone by
						// saving the source again.
						timeBitSource.save(true, false);
						try {
							timeBitTarget.save(true, false);
						}catch(Exception ex) {
							// The target did not take the time, so the source gets it back and none is lost.
							timeBitSource.setValue("AssessableTime", sourceTime);
							timeBitSource.save(true, false);
							throw ex;
						}
						// The row now shows the time left on the source, and its target links are
						// emptied so checkUnsavedData counts it as saved.
						editTimeDoc.setValue("AssessableTime", timeBitSource.getValue("AssessableTime"));
						editTimeDoc.setValue("ProjectTarget", new Value(Value.TYPE_DOCUMENT_LINK));
						editTimeDoc.setValue("JobTarget", new Value(Value.TYPE_DOCUMENT_LINK));
						editTimeDoc.setValue("TimeBitTarget", new Value(Value.TYPE_DOCUMENT_LINK));
        		}catch(Exception ex) {
        			// Errors while moving time are shown to the user; other errors on a row are
        			// only logged and the loop moves on to the next row.
        			application.show(ex);
        		}
        	}
        }
      }
      catch(Exception ex) {
    	  application.log(ex);
      }
    }
    try {
    	// The set holds each source and target job once, so each changed job gets one workflow
    	// update.
    	for(Document jobDoc : changedJobs) {
				Job.updateWorkflowInformation(jobDoc);
    	}
    }catch(Exception ex) {
    	application.log(ex);
    }
  }

  /**
   * Returns false as soon as any row still holds a TimeBitTarget, meaning a move was chosen but
   * not saved; a row that throws is ignored, and an empty list gives true.
   */
  private boolean checkUnsavedData() {
    boolean allSaved = true;
    for(int i = 0; i < times.size(); i++) {
      Document editTimeDoc = times.get(i).documentLinkValue().getDocument();
      try {
        if(!editTimeDoc.getValue("TimeBitTarget").isNull()) {
          allSaved = false;
        }
      }
      catch(Exception ex) {
      }
    }
    return allSaved;
  }

  public ExtendedActionListener getActionListener() {
    return actionListener;
  }

  /**
   * Both constructors call this with the view itself.
   */
  public void setActionListener(ExtendedActionListener actionListener) {
    this.actionListener = actionListener;
  }


	/**
	 * Builds one column per template row field, in the order install added them. AssessableTime
	 * gets a unit suffix, the four target fields get selection editors, and only AssessableTime,
	 * JobTarget, DateTarget and TimeBitTarget are editable.
	 */
	@SuppressWarnings("rawtypes")
	private ColumnConfig generateColumnConfig(RowDocument row) {
    SimpleColumnConfig scc = new SimpleColumnConfig(application);

    // The stored column configuration of the grid is reloaded before the columns are rebuilt.
    reloadColumnConfiguration(editorGrid);

    boolean gui5 = application.gui5();
    for(DocumentField field : row.getFields()) {

      String name = field.getName();
      ValueFormat valueFormat = null;
      boolean editField = false;

      LocalizedString caption = new LocalizedString("Document", name);
      if(name.equals("AssessableTime")) {
      	caption = new LocalizedString("MoveTimes", name);
      	if(showManDays) {
          caption.append(" ["+application.getCaption("Application", "Pd")+"]");
      	}
        else {
          caption.append(" [" + application.getCaption("Application", "h") + "]");
        }
      }

      if(name.equals("AssessableTime") || name.equals("JobTarget") //
          || name.equals("DateTarget") || name.equals("TimeBitTarget")) {
      	editField = true;
      }

      boolean showSum = false;
      if(name.equals("Time")) {
        showSum = true;
      }

      ListColumn column;
      if(name.equals("ProjectTarget") || name.equals("JobTarget") //
          || name.equals("DateTarget") || name.equals("TimeBitTarget")) { //

        if(name.equals("ProjectTarget")) {
          // ProjectTarget draws its choices from a named query, while the other target fields use
          // bsh collection scripts.
          row.setProperty("ProjectTarget", "Query", new Value("MoveAssessableTimeProjects"));
        }
        else if(name.equals("JobTarget")) {
          row.setProperty("JobTarget", "Collection",
              new Value("bshclass:Collection_MoveAssessableTimeJobs.java"));
        }
        else if(name.equals("TimeBitTarget")) {
          row.setProperty("TimeBitTarget", "Collection",
              new Value("bshclass:Collection_MoveAssessableTimeBits.java"));
        }
        else if (name.equals("DateTarget")) {
        	row.setProperty("DateTarget", "Collection", new Value("bshclass:Collection_MoveAssessableTimeDates.java"));
        }
        // The loader gets a CurrentRowContext so that it can read the grid row being edited.
        ListLoader listLoader = ListMaster.createLoader(application,
            field, new CurrentRowContext("MoveAssesableTime"), true);

        column = new ListColumn(name, //
            caption, //
            SortOrder.UNSORTED, //
            valueFormat, //
            null, ColumnType.VALUE, //
            null, //
            showSum, //
            EditorType.Selectfield, listLoader);

        // Choices are reloaded each time the selector is opened, not cached from the first load.
        if(listLoader != null) {
        	column.setForceLoadOnExpand(true);
        }
      }
      else {
        // Without GUI5, only editable fields get an editor. In GUI5 every column gets the editor
        // for its field type but is enabled only when editable.
        column = new ListColumn(name, //
            caption, //
            SortOrder.UNSORTED, //
            valueFormat, //
            null, ColumnType.VALUE, //
            null, //
            showSum, //
            !gui5 && !editField ? null : EditorType.forField(field), //
            null);
        if(showSum) {
          column.setAlign(Align.Right);
        }
        if(gui5) {
          column.setEnabled(editField);
        }
      }
      // Set on every column before it is added.
      column.setServerSide(true);
      scc.add(column);
    }
    return scc;
  }

  /** Erzeugt Abhängigkeiten etwa zwischen Projekt und Job. */
  private class CurrentRowContext implements LoadContext {

    String documentType;

    public CurrentRowContext(String documentType) {
      this.documentType = documentType;
    }

    public Document getContextDocument(int gridRow) {
      if(gridRow >= 0 && documentType.equals("MoveAssesableTime")) {
        return times.get(gridRow).documentLinkValue().getDocument();
      }
      else {
        return null;
      }
    }

    /**
     * The context is never reported as null, so loaders always consult it.
     */
    public boolean isNull() {
      return false;
    }
  }
}
