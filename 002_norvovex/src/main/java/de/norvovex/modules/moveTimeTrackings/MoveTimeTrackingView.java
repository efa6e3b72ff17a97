/*
 * Lets a user move tracked time bits to other jobs, or edit their notes, within a date range shown
 * in a grid. The constructors read the range and the employee, job and project filters, then
 * install runs fillDocuments. fillDocuments queries the time bits and turns each dependent period
 * into a row whose PeriodIndex keys periodMap. On Save, saveData compares each row with its period
 * and writes changes through a one-day time tracker. Around these writes it lifts the employees'
 * tracking restrictions and then restores them, and it may start confirmation workflows for the
 * employees involved. install then rebuilds the grid, and an attached billing preparation view is
 * reloaded.
 */
package de.norvovex.modules.moveTimeTrackings;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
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
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.modules.billingPreparation.BillingPreparationView;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.TimeBitCheckState;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.Day;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * View with an editable grid of time bits; it registers itself as its own action listener, so the
 * Close, ReallyCloseYes and Save commands reach actionPerformed.
 */
public class MoveTimeTrackingView extends View implements ExtendedActionListener
{
  /**
   * Document type given to the grid's row documents; CurrentRowContext also checks it before
   * returning a row.
   */
  public static final String MOVE_TIMEBIT = "MoveTimeBit";
  
  /**
   * Inclusive date range of the time bits shown; each stays null when the input document has no
   * value, and the same range is used for the workflows started on save.
   */
  private DateTime          start;
  private DateTime          end;
  /**
   * Filters from the input document: employees and either jobs or projects narrow the time-bit
   * query, and a non-empty job list makes the project list unused.
   */
  private ValueList         projects;
  private ValueList         jobs;
  private ValueList         employees;
  /**
   * Row values of the grid; in GUI 5 each entry wraps its row document in a NewDocumentLink,
   * otherwise it holds the row document directly.
   */
  private ValueList         times;
  private String            editorGrid = "RowsTableGridMoveTimes";
  /**
   * Maps a row's PeriodIndex to the dependent period it was built from; saveData and
   * checkUnsavedData use it to compare edits with stored data, and install replaces it on every
   * run.
   */
  private HashMap<Integer, DependentTimePeriod> periodMap;
  /**
   * Employees whose time bits were changed during a save; the workflow step at the end of saveData
   * iterates over them.
   */
  private Set<DocumentLink> employeeInvolved;
  /**
   * First TrackingRestriction date seen for each employee whose restriction falls on or after the
   * view start; saveData empties these before writing and restores them afterwards, and install
   * does not reset it.
   */
  private HashMap<DocumentLink, DateTime> employeeRestrictionDateMap =
    new HashMap<DocumentLink, DateTime>();
  /**
   * When false, saveData starts no confirmation workflows; only the three-argument constructor can
   * change it, from the StartWorkFlow value.
   */
  private boolean           startWorkFlow              = true; 
  /**
   * Optional calling view; when set, it reloads its times, costs and payment plans after each
   * save.
   */
  private BillingPreparationView billingPreparationView; 
  
  /**
   * Takes Start, End and the filter collections from the given document and builds the grid at
   * once; workflows stay enabled and no billing view is refreshed.
   */
  public MoveTimeTrackingView(Application application, Document data)
  {
    super(application);
    if (data.hasValue("Start") && !data.getValue("Start").isNull())
    {
      start = data.dateValue("Start");
    }
    if (data.hasValue("End") && !data.getValue("End").isNull())
    {
      end = data.dateValue("End");
    }
    projects = data.collectionValue("Projects");
    jobs = data.collectionValue("Jobs");
    employees = data.collectionValue("Employees");
    // times must exist before install runs, because install copies it as the old grid content for
    // the GUI 5 update.
    times = new ValueList(this.application);
    install();
    setActionListener(this);
  }

  /**
   * Same as the other constructor, plus the StartWorkFlow flag and the billing preparation view to
   * refresh after a save.
   */
  public MoveTimeTrackingView(Application application, Document data, BillingPreparationView bpv)
  {
    super(application);
    if (data.hasValue("Start") && !data.getValue("Start").isNull())
    {
      start = data.dateValue("Start");
    }
    if (data.hasValue("End") && !data.getValue("End").isNull())
    {
      end = data.dateValue("End");
    }
    projects = data.collectionValue("Projects");
    
    if (data.hasValue("StartWorkFlow"))
      startWorkFlow = data.booleanValue("StartWorkFlow");
    
    jobs = data.collectionValue("Jobs");
    employees = data.collectionValue("Employees");
    times = new ValueList(this.application);
    billingPreparationView = bpv; 
    install();
    setActionListener(this);
  }
  
  /**
   * This method installs the View in "GUI 4" and "GUI 5".
   */
  private void install()
  {
    clear();
    document.clear();
    clear();

    // Fresh maps on each run, because PeriodIndex values restart at zero in fillDocuments.
    periodMap = new HashMap<Integer, DependentTimePeriod>();
    employeeInvolved = new HashSet<DocumentLink>();
    
    // Snapshot of the previous rows, taken before fillDocuments clears times, so GUI5.updateGrid
    // can compare old and new content.
    ValueList old = new ValueList(times);
    
    fillDocuments(start, end);
    
    // The grid is registered under editorGrid with the freshly filled rows; the CollectionField
    // and getFromTab below look it up by that name.
    document.addValue(editorGrid, (byte) 7, false);
    document.setValue(editorGrid, times);

    if (application.gui5())
    {
      GUI5.updateGrid(
          (Gui5Application) application,
          this,
          editorGrid,
          old,
          times,
          true);
      document.setProperty("_Height", 75);
      document.setProperty(editorGrid, "FullWidth", true);
    }

    CollectionField collectionField = new CollectionField(document, editorGrid);
    collectionField.setStyle(ListStyle.EditorGrid);
    collectionField.hideAllTools();
    collectionField.setEnabled(true);
    
    RapidView rapidView = null;
    try
    {
      // The layout comes from MoveTimeTracking.rav; a read failure is logged and rethrown as a
      // RuntimeException, so the view is not built without it.
      rapidView = new RapidView(application, this, "MoveTimeTracking.rav", new HashSet<String>());
    }
    catch (IOException ex)
    {
      application.log(ex);
      throw new RuntimeException(
          "Cannot load rav file: MoveTimeTracking.rav. Reason: " + ex.getMessage());
    }
    rapidView.install(this);
    
    // Template row that defines the grid columns through generateColumnConfig and holds no data;
    // only NewJob is enabled on it.
    RowDocument row = new RowDocument(application);
    row.setType(MOVE_TIMEBIT);

    Value value = new Value(Value.TYPE_DOCUMENT_LINK);
    row.addValue("Employee", value);
    row.setEnabled("Employee", false);
    value = new Value(Value.TYPE_DATE);
    row.addValue("Date", value);
    row.setEnabled("Date", false);
    value = new Value(Value.TYPE_DOUBLE);
    row.addValue("Time", value);
    row.setEnabled("Time", false);
    value = new Value(Value.TYPE_DOCUMENT_LINK);
    row.addValue("Job", value);
    row.setEnabled("Job", false);
    value = new Value(Value.TYPE_STRING);
    row.addValue("Note", value);
    row.setEnabled("Note", false);
    value = new Value(Value.TYPE_DOCUMENT_LINK);
    row.addValue("NewJob", value);
    row.setEnabled("NewJob", true);

    FieldComponent gridField = (FieldComponent) getFromTab(null, editorGrid);
    ListConfig listConfig = new ListConfig();
    listConfig.setAllowAddRow(false);
    collectionField.setShowSort(true);
    listConfig.setRowsClickable(false);
    listConfig.setShowCheckBox(false);
    listConfig.setShowIcon(false);
    listConfig.setShowIndex(true); 
    listConfig.setGroupSummary(false);
    listConfig.setShowSum(true);
    listConfig.setShowPagingControls(false);
    listConfig.setShowQuicksearch(false);
    // Height grows by 25 per row: 4 rows give 4*25+120 = 220, 40 rows give 40*25+70 = 1070, and
    // from 100 rows on it is fixed at 2200.
    if (times.size() < 10)
      listConfig.setHeight(times.size() * 25 + 120); // automatic height depending on number of lines
    else if (times.size() < 100)
      listConfig.setHeight(times.size() * 25 + 70); // automatic height depending on number of lines
    else
      listConfig.setHeight(2200);
    gridField.setListConfig(listConfig);
    // Columns are derived from the template row's fields, so a field added to the row also adds a
    // column.
    gridField.setColumnConfig(generateColumnConfig(row));
    
    redisplay();
  }

  /**
   * This method fills the time document to be moved.
   * 
   * @param start first day of consideration.
   * @param end Last day of consideration.
   */
  private void fillDocuments(DateTime start, DateTime end)
  {
    times.clear();
    // Selects time bits in the inclusive date range with more than zero hours, joined to their Job
    // so Job.Employee and Job.TopProject can be filtered.
    Query query = Query.create(
        false, 
        DocumentType.TIME_BIT);
    query.add("Date", ">=", new  Value(start));
    query.add("Date", "<=", new  Value(end));
    query.add(Query.exp(DocumentType.TIME_BIT + ".Time", ">", new Value(0.0d)));
    query.add(Query.exp(DocumentType.TIME_BIT + ".Job", "->", "Job"));
    
    // Each non-empty filter list becomes one QueryExpression built from one equality per entry and
    // added as a single group; an empty list adds no condition.
    int empSize = employees.size();
    if (empSize > 0)
    {
      QueryExpression[] employeeExpressions = new QueryExpression[empSize];
      for (int empIndex = 0; empIndex < empSize; empIndex++)
      {
        employeeExpressions[empIndex] = Query.exp(
            "Job.Employee",
            "=",
            employees.get(empIndex));
      }
      query.addQueryExpression(new QueryExpression(false, employeeExpressions));
    }

    // Jobs take precedence: the project filter is applied only when no jobs were given.
    int jobSize = jobs.size();
    if (jobSize > 0)
    {
      QueryExpression[] jobExpressions = new QueryExpression[jobSize];
      for (int jobIndex = 0; jobIndex < jobSize; jobIndex++)
      {
        jobExpressions[jobIndex] = Query.exp("Job", "=", jobs.get(jobIndex));
      }
      query.addQueryExpression(new QueryExpression(false, jobExpressions));
    } else
    {
      int projSize = projects.size();
      if (projSize > 0)
      {
        QueryExpression[] projectExpressions = new QueryExpression[projSize];
        for (int projIndex = 0; projIndex < projSize; projIndex++)
        {
          projectExpressions[projIndex] = Query.exp(
              "Job.TopProject",
              "=",
              projects.get(projIndex));
        }
        query.addQueryExpression(new QueryExpression(false, projectExpressions));
      }
    }
    // Results are sorted by date, then start time, before being grouped into time trackings.
    query.sort("Date", true);
    query.sort("Start", true);

    CollectionDocument timesCD = application.performQuery(query);

    TimeTracker ttConfig = application.getComponentOfType(TTConfigAdapter.class).getConfig();

    // Grouped into TimeTracking objects; each period of each tracking becomes one grid row.
    Collection<TimeTracking> timeTrackings = TimeTracking.getTimeTrackings(timesCD);
    
    // Running row index across all trackings, stored as PeriodIndex and used both as the periodMap
    // key and as the GUI 5 row index.
    int lineIndex=0;
    for (TimeTracking timeTracking : timeTrackings)
    {
      for (int p=0; p<timeTracking.getPeriodCount(); p++)
      {
        Document timeDoc = timeTracking.getTimeBit(p);
        boolean disabled = false;
        Document job = null;
        // A job link that cannot be followed is logged and job stays null; the row is still built.
        try {
          job = timeDoc.followLink("Job",false);
        }
        catch (Exception ex)
        {
          application.log(ex);
        }
        // Note and NewJob become read-only when the time bit is already invoiced, or when its job
        // was closed before the tracked date, e.g. closed on day 10 with a bit dated day 12.
        if (!timeDoc.getValue("InvoiceHeader").isNull())
        {
          disabled = true;
        } else if (job != null && !job.getValue("Closed").isNull()) {
          DateTime closedDate = job.dateValue("Closed");
          DateTime trackDate = timeDoc.dateValue("Date");
          if (closedDate.compareTo(trackDate) < 0) {
            disabled = true;
          }
        } 
        
        Document tb = application.create(MOVE_TIMEBIT);
        
        /* try: Is there a locking date for the employee */
        try
        {
          // Any failure here, including one caused by a null job, is only logged, so the row is
          // still built.
          Document employeeDoc = job.followLink("Employee", false);  
          if (employeeDoc != null 
              && !employeeDoc.getValue("TrackingRestriction").isNull())
          {
            DateTime trackingRestriction = employeeDoc.dateValue("TrackingRestriction");
            // Only restrictions falling on or after the view start are recorded; for an employee
            // seen again, the first date stays.
            if (start.compareTo(trackingRestriction) <= 0) 
            {
              DocumentLink link = new DocumentLink(employeeDoc); 
              if (!employeeRestrictionDateMap.containsKey(link))
              {
                employeeRestrictionDateMap.put(link, trackingRestriction);
              }
            }
          }
        } catch (Exception ex)
        {
          application.log(ex);
        }
        tb.setValue("Employee", timeDoc.getLinked("Job.Employee"));
        tb.setValue("Start", timeDoc.getValue("Start"));
        tb.setValue("End", timeDoc.getValue("End"));
        tb.setValue("Date", timeDoc.getValue("Date"));
        // The job link gets the caption the time tracker would show, built from the followed job
        // document.
        DocumentLink jobLink = timeDoc.documentLinkValue("Job");
        String caption = TimeTrackerBase.createJobCaption(
            ttConfig, 
            application, 
            job,
            null);
        jobLink.setCaption(caption);
        
        tb.setValue("Job", jobLink);
        String jobKey = null;
        try
        {
          // Key stored on the row; if the link cannot be resolved, the exception is logged and Key
          // stays null.
          jobKey = Links.getFirstKey(application, timeDoc.getValue("Job").documentLinkValue());
        }
        catch (DataNotFoundException ex)
        {
          application.log(ex);
        }
        tb.setValue("Key", jobKey);
        tb.setValue("Time", timeDoc.getValue("Time"));
        tb.setValue("Note", timeDoc.getValue("Note"));
        // Disabling works per row through properties, so the other rows stay editable.
        if (disabled)
        {
          tb.setProperty("Note", "Enabled", false); 
          tb.setProperty("NewJob", "Enabled", false);
        } 
        // PeriodIndex and TimeBit tie the row back to its source; NewJob stays empty until the
        // user picks a job.
        tb.setValue("PeriodIndex", lineIndex);
        tb.setValue("TimeBit", timeDoc.createDocumentLink());

        if (application.gui5())
        {
          times.add(
              new Value(new NewDocumentLink(editorGrid, lineIndex, getRef(), tb)));
        } else
        {
          times.add(new Value(tb));
        }
        // Same index as PeriodIndex, so on save each row is matched with its period.
        periodMap.put(lineIndex, timeTracking.getDependentPeriod(p));
        lineIndex++;
      }
    }
  }

  /**
   * This method gets the ActionListener for this view.
   */
  @Override
  public ExtendedActionListener getActionListener()
  {
    return actionListener;
  }

  /**
   * This method sets the ActionListener for this view.
   * 
   * @param actionListener
   */
  @Override
  public void setActionListener(ExtendedActionListener actionListener)
  {
    this.actionListener = actionListener;
  }

  /**
   * Commands other than Close, ReallyCloseYes and Save are ignored.
   */
  @Override
  public void actionPerformed(ActionEvent e)
      throws Exception
  {
    String command = e.getActionCommand();
    if (command.equals("Close"))
    {
      // checkUnsavedData returns true when nothing is pending; otherwise a yes/no dialog asks
      // before closing.
      if (checkUnsavedData())
        application.close(this);
      else
        showDialog(
            new ViewDialog(
                (byte) 4,
                application.getCaption(
                    "Mail",
                    "There is unsaved data. Really close?"),
                "actionEvent:ReallyClose",
                ViewDialog.yesNoOptions(),
                ViewDialog.yesNoCaptions(application)));
    } else if (command.equals("ReallyCloseYes"))
    {
      // Closes without checking for pending edits.
      application.close(this);
    } else if (command.equals("Save"))
    {
      // After saving, install reloads the rows, so the grid and periodMap show the stored state;
      // the billing view then reloads for its project and is redrawn.
      saveData();
      install();
      if (billingPreparationView != null)
      {
        billingPreparationView.loadTimes(billingPreparationView.getProject(), true);
        billingPreparationView.loadCostsAndPaymentPlans(billingPreparationView.getProject());
        billingPreparationView.install();
        billingPreparationView.redisplay();
      }
    }
  }

  /**
   * This method saves changed notes and jobs of the edited time bits and
   * starts the confirmation workflows for the employees involved.
   */
  private void saveData()
  {
    // First pass, with datastore actions off, empties TrackingRestriction on every employee in
    // employeeRestrictionDateMap and skips any failure silently; the second pass below writes the
    // stored dates back after the time bits are saved.
    application.getDatastore("Default").activateActions(false);
    for (DocumentLink link : employeeRestrictionDateMap.keySet())
    {
      try
      {
        Document employee = application.load(link);
        employee.setValue("TrackingRestriction", new Value(Value.TYPE_DATE));
        employee.save(true, false);
      } catch (Exception ex)
      {
        // Do nothing; if employee doesn't exist, so what...
      }
    }
    application.getDatastore("Default").activateActions(true);

    // Customization flag: when set, the workflows are skipped if the save changed notes only.
    Projectile projectile = application.getComponentOfType(Projectile.class);
    Document projectileDefault = projectile.getCustomization("Projectile");
    // changesOnlyNote ends true only when some row changed its note and no row changed its job: a
    // job change clears it and sets jobIsChange, which stops later note changes from setting it
    // again. Rows changing note, then job, then note end with false.
    boolean changesOnlyNote = false;
    boolean jobIsChange = false;
    boolean noWorkFlowIfOnlyNoteChanges = false;
    if (projectileDefault.hasValue("MoveTimesNoWorkFlowNoteChanges"))
      noWorkFlowIfOnlyNoteChanges = projectileDefault.booleanValue("MoveTimesNoWorkFlowNoteChanges");
    
    for (int i = 0; i < times.size(); i++)
    {
      // The row document is taken from its link, and its PeriodIndex finds the period it was built
      // from; rows without a period are skipped.
      Document editTimeDoc = times.get(i).documentLinkValue().checkDocument();
      try
      {
        boolean changesNote = false;
        boolean changesJob  = false;
        
        DependentTimePeriod dtp = periodMap.get(editTimeDoc.intValue("PeriodIndex"));
        if (dtp != null)
        {
          Value newNote = editTimeDoc.getValue("Note");
          Value oldNote = new  Value(dtp.getNote());
          Document oldJobDoc = null;
          try
          {
            // The old job is loaded without access control, using the period's name as the Job
            // key; if loading fails, oldJobDoc stays null.
            DocumentLink oldJobLink = new DocumentLink("Default", "Job", new Value(dtp.getName()));
            oldJobLink.setAccessControl(false);
            oldJobDoc = application.getDocument(oldJobLink);
          } catch (Exception ex)
          {
          }
          
          
          // A true result of compareTo is treated as a changed note.
          if (oldNote.compareTo((byte) 1, newNote))
          {
            changesNote = true;
            if (!jobIsChange)
              changesOnlyNote = true; 
          }
          // A picked NewJob counts as a change only when compareTo finds it different from the old
          // job's link, so picking the same job again changes nothing.
          if (!editTimeDoc.getValue("NewJob").isNull())
          {
            Value newJob = editTimeDoc.getValue("NewJob");
            Value oldJob = new  Value(oldJobDoc.createDocumentLink());
            if (oldJob.compareTo((byte) 1, newJob))
            {
              changesJob = true;
              jobIsChange = true;
              changesOnlyNote = false;
            }
          }
          
          if (changesNote || changesJob)
          {
            // The employee comes from the old job and is recorded for the workflow step at the
            // end.
            Document employee = oldJobDoc.followLink("Employee", false);
     
            if (employee != null && !employeeInvolved.contains(employee.createDocumentLink()))
              employeeInvolved.add(employee.createDocumentLink());
            
            DateTime date = editTimeDoc.dateValue("Date");
            
            try
            {
              TimeTrackerBase tt = null;
              try
              {
                // Time tracker for that employee on the single date of the row, with start equal
                // to end and job-time overlap turned off in its config; a failure is passed to the
                // application and leaves tt null, so the row is not written.
                tt =
                  new TimeTrackerBase(application,
                     employee,
                     date,
                     date,
                     false,
                     application.getComponentOfType(TTConfigAdapter.class),
                     projectile);
                tt.getConfig().setJobTimesOverlap(false);
              } catch (Exception ex)
              {
                application.handleException(ex);
              }
              // There is one day
              if (tt != null)
              {
                Day day = tt.getDay(0);
                if (changesNote)
                {
                  // An emptied note is stored as an empty string.
                  String string = "";
                  if (!newNote.isNull()) 
                    string = newNote.stringValue();
                  dtp.setNote(string);
                }
                if (changesJob)
                {
                  DocumentLink newJobLink = editTimeDoc.documentLinkValue("NewJob");  
                  newJobLink.setAccessControl(false);
                  String newJobKey = null;
                  try
                  {
                    // The period stores its job by first key; if no key is found, the failure is
                    // logged and the name becomes null.
                    newJobKey = Links.getFirstKey(application, newJobLink);
                    
                  }
                  catch (DataNotFoundException ex)
                  {
                    application.log(ex);
                  }
                  dtp.setName(newJobKey);
                  Document newJobDoc = application.getDocument(newJobLink);
                  // Assessable time follows the External flag: moving from an external to an
                  // internal job sets it to an empty double value, while moving from internal to
                  // external sets it to the period's hours, e.g. 2.5 for a 2.5-hour period;
                  // otherwise it is kept.
                  if (!newJobDoc.booleanValue("External") 
                      && oldJobDoc.booleanValue("External"))
                  {
                    dtp.setAssessableTime(new Value(Value.TYPE_DOUBLE));
                  } else if (newJobDoc.booleanValue("External") 
                      && !oldJobDoc.booleanValue("External"))
                  {
                    dtp.setAssessableTime(new Value(dtp.getHours())); 
                  }
                }
                // The period is removed and then passed to updatePeriod with its changed values
                // before the tracker saves the day.
                day.remove(dtp);
                day.updatePeriod(dtp);
               
                tt.save(false);
              }
            } catch (Exception ex)
            {
              application.log(ex);
            }
          }
        }
      } catch (Exception ex)
      {
        application.log(ex);
      }
    }

    // Second pass, again with datastore actions off, writes back each employee's recorded
    // TrackingRestriction and logs any failure.
    application.getDatastore("Default").activateActions(false);
    for (DocumentLink link : employeeRestrictionDateMap.keySet())
    {
      try
      {
        DateTime previousRestrictionDate = employeeRestrictionDateMap.get(link);
        Document employee = application.load(link);
        employee.setValue("TrackingRestriction", previousRestrictionDate);
        employee.save(true, false);
      } catch (Exception ex)
      {
        // The restriction date could not be put back, so the error is logged.
        application.log(ex);
      }
    }
    application.getDatastore("Default").activateActions(true);

    // Reduces to: workflows are enabled and either the note-only setting is off or some job
    // changed. With the setting on and only notes edited, no workflow starts.
    if ((!noWorkFlowIfOnlyNoteChanges || (!changesOnlyNote && noWorkFlowIfOnlyNoteChanges))
        && startWorkFlow)
    {
      for (DocumentLink employeeLink : employeeInvolved)
      {
        try
        {
          employeeLink.setAccessControl(false);
          DateTime previousRestrictionDate = employeeRestrictionDateMap.get(employeeLink);
          // The workflow range is the view range, with its end moved to the employee's previous
          // restriction date when that is later, e.g. end on day 20 and restriction on day 25 give
          // day 25.
          DateTime workflowEnd = new DateTime(end); 
          if (previousRestrictionDate != null 
              && workflowEnd.compareTo(previousRestrictionDate) < 0)
          {
            workflowEnd = new DateTime(previousRestrictionDate);
          }
          startWorkflow(application.getDocument(employeeLink), start, workflowEnd);
        }
        catch (Exception ex)
        {
          application.log(ex);
        }
      }
    }
  }

  /**
   * This method check if there are unsaved data.
   * 
   * @return True if all saved, false if not.
   */
  private boolean checkUnsavedData()
  {
    boolean allSaved = true;
    for (int i = 0; i < times.size(); i++)
    {
      Document editTimeDoc = times.get(i).documentLinkValue().checkDocument();
      try
      {
        int lineIndex = editTimeDoc.intValue("PeriodIndex");
        DependentTimePeriod dtp = periodMap.get(lineIndex);
        if (dtp != null)
        {
          Value newNote = editTimeDoc.getValue("Note");
          Value oldNote = new  Value(dtp.getNote());
          // A note difference marks the view as unsaved; the job is checked only when the note
          // matches.
          if (oldNote.compareTo((byte) 1, newNote))
          {
            allSaved = false;
          } else if (!editTimeDoc.getValue("NewJob").isNull())
          {
            String newJob = null;
            try
            {
              // The picked job's first key is compared with the period's job name; a failed key
              // lookup leaves newJob null, which counts as a difference.
              newJob = Links.getFirstKey(application, editTimeDoc.documentLinkValue("NewJob"));
            }
            catch (DataNotFoundException ex)
            {
              application.log(ex);
            }
            String oldJob = dtp.getName();
            if (!oldJob.equals(newJob))
              allSaved = false;
          }
        }
      } catch (Exception ex)
      {
        // do nothing
      }
    }
    return allSaved;
  }
  
  /**
   * Renders NewJob values as the time tracker's job caption; user input is parsed back as the raw
   * string.
   */
  private class JobValueFormat implements ValueFormat
  {

    @Override
    public boolean showDocumentTypes()
    {
      return false;
    }

    @Override
    public Value parse(Translator translator, String userInput, int rowIndex)
    {
      return new Value(userInput);
    }

    @Override
    public String format(Translator translator, Value value)
    {
      String jc = "";
      if (!value.isNull())
      {
        TimeTracker ttConfig = application
            .getComponentOfType(TTConfigAdapter.class).getConfig();
        try
        {
          // The value's string form is read as a document link; if the job cannot be loaded, the
          // failure is logged and an empty caption is shown.
          DocumentLink jl = new DocumentLink(value.stringValue());
          Document job = application.getDocument(jl);
          return TimeTrackerBase.createJobCaption(ttConfig, application, job, null);
        } catch (Exception ex)
        {
          application.log(ex);
        }
      }
      return jc;
    }
    
  }

  /**
   * Builds one server-side column per field of the template row: only Note and NewJob are enabled,
   * Time shows a sum and is right-aligned, and the other columns get an editor only in GUI 5.
   */
  private ColumnConfig generateColumnConfig(RowDocument row)
  {
    SimpleColumnConfig scc = new SimpleColumnConfig(application);   
    reloadColumnConfiguration(editorGrid);
    boolean gui5 = application.gui5();
    
       for (DocumentField field : row.getFields())
    {
      String name = field.getName();
      ValueFormat valueFormat = null;
      ListColumn column;

      boolean editField = false;
      LocalizedString caption = new LocalizedString("Document", name);
      if (name.equals("Note")
          || name.equals("NewJob"))
        editField = true; 
      boolean showSum = false;
      if (name.equals("Time"))
        showSum = true; 
      if (!name.equals("NewJob"))
      {
        column =
          new ListColumn(
              name,
              caption,
              SortOrder.UNSORTED,
              valueFormat,
              null,
              ColumnType.VALUE,
              null,
              showSum,
              gui5 || editField ? EditorType.forField(
                  field,
                  gui5) : null,
                      null);
        if (showSum)
          column.setAlign(Align.Right); 
      } else {
        // NewJob takes its choices from the Collection_MoveTimeEmployeeJobs script, and the loader
        // receives the current grid row as context for them.
        row.setProperty(
            "NewJob",
            "Collection",
            new Value("bshclass:Collection_MoveTimeEmployeeJobs.java"));
        ListLoader listLoader = ListMaster.createLoader(application,
            field, new CurrentRowContext(MOVE_TIMEBIT), true);
        valueFormat = new JobValueFormat();
        column =
              new ListColumn(
                  name,
                  caption,
                  SortOrder.UNSORTED,
                  valueFormat,
                  null,
                  ColumnType.VALUE,
                  null,
                  showSum,
                  EditorType.Selectfield,
                  listLoader);
        if (listLoader != null)
        {
          // With a loader, the choices are loaded again each time the select field is expanded.
          column.setForceLoadOnExpand(true);
        }
      }
      column.setServerSide(true); 
      column.setEnabled(editField);
     scc.add(column);
    }
    return scc;
  }
  
  /**
   * Gives the list loader the row document of the grid row being edited; negative rows or another
   * document type yield null.
   */
  private class CurrentRowContext implements LoadContext
  {
    String documentType;

    public CurrentRowContext(String documentType)
    {
      this.documentType = documentType;
    }

    @Override
    public Document getContextDocument(int gridRow)
    {
      if (gridRow >= 0)
      {
        if (documentType.equals(MOVE_TIMEBIT))
          return times.get(gridRow).documentLinkValue().checkDocument();
      }
      return null;
    }

    @Override
    public boolean isNull()
    {
      return false;
    }
  }

  /**
   * <p>
   * Triggers a workflow for checking the activities of a given employee.
   * </p>
   * 
   * @param employee
   *          The employee for which we shall look for unchecked activities in
   *          the given date range.
   * @param start
   *          The starting point of processing. No time bit with a date before
   *          start will be included in processing.
   * @param end
   *          The end point in time. No time bit with a date after end will be included in processing.
   * 
   */
  private void startWorkflow(Document employee, DateTime start, DateTime end)
  {
    DocumentTemplate timeTrackingTemplate = application.getTemplate(application.getDefaultDatastore(), DocumentType.TIME_BIT);

    // Nothing happens unless time bits have a CheckState field.
    if (timeTrackingTemplate.hasValue("CheckState"))
    {
      User workflowUser = null;
      Projectile projectile = application.getComponentOfType(Projectile.class);
      // When the target employee is not the current user's employee, that employee's directory
      // user is looked up; if one is found and differs from the current user, the workflows run in
      // an application created for that user.
      if (!StringUtils.equal(projectile.getUser().stringValue("Employee"), employee.stringValue("Employee"), true, true, false))
      {
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
        workflowUser = directoryService.getUser(application.getClientId(), employee);
      }
      
      Application workflowApplication = application;
      if (workflowUser != null && ! workflowUser.equals(application.getUser()))
      {
        ApplicationFactory applicationFactory =
          application.getComponentOfType(ApplicationFactory.class);
        workflowApplication = applicationFactory.create(workflowUser);
      }
      
      // Arguments shared by all starts: the employee link plus the date range as begin and end.
      Map<String, Object> args = new HashMap<String, Object>();

      // employeeLink
      args.put("employeeLink", employee.createDocumentLink());
      args.put("begin", start);
      args.put("end", end);

      WorkflowStarting workflowStarting = workflowApplication.getComponentOfType(WorkflowStarting.class);
      WorkflowConfigRealm workflowConfigRealm = workflowApplication.getComponentOfType(WorkflowConfigRealm.class);
      WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(application.
        getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.TimetrackingConfirmation.name());
      WorkflowConfig projectWorkflowConfig = (WorkflowConfig) workflowConfigRealm.find(application.
        getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.ProjectTimetrackingConfirmation.name());

      // Only with a project confirmation workflow configured: the employee's unchecked time bits
      // in the range are queried and mapped to their projects, with one cache shared across the
      // loop.
      if (projectWorkflowConfig != null)
      {
        Query query = Query.create(
            false,
            de.norvovex.pmkernel.DocumentType.TIME_BIT);
        query.add(Query.exp(DocumentType.TIME_BIT + ".Job", "->", "Job"));
        query.add(Query.exp("Job.Employee", "=", new Value(employee)));
        query.add(Query.exp("Date", ">=", new Value(start)));
        query.add(Query.exp("Date", "<=", new Value(end)));
        query.add(Query.exp("CheckState", "=", new Value(TimeBitCheckState.UNCHECKED)));

        CollectionDocument queryResult = application.perform(query);
        CollectionDocument projects = new CollectionDocument(application);
        Map projectTTCache = new HashMap<DocumentLink, Collection<TimeTracking>>();
        for (Document ttDoc : queryResult)
        {
          Document project = TimeTracking.getProject(ttDoc, projectTTCache);
          if (project != null)
            projects.addDocument(project, (byte) 1);
        }
       
        if (projects.getDocumentCount() > 0)
        {
          boolean plainWorkflowStarted = false;
          for (Document project : projects)
          {
            // Projects marked IgnoreInTimetrackingConfirmation start the general confirmation
            // workflow once instead, without a project argument.
            if (project.hasValue("IgnoreInTimetrackingConfirmation") &&
                project.booleanValue("IgnoreInTimetrackingConfirmation"))
            {
              if (!plainWorkflowStarted)
              {
                // args may already hold a project from an earlier loop step, so the copy drops it.
                Map<String, Object> plainArgs = new HashMap<String, Object>(args);
                plainArgs.remove("project");
                workflowStarting.startWorkflowNoDialog(workflowConfig, plainArgs,
                  AfterWorkflowStart.NO_ACTION);
                plainWorkflowStarted = true;
              }
            } else {
              // The project entry is overwritten on each step, so each project start receives its
              // own project.
              args.put("project", project.createDocumentLink());
              workflowStarting.startWorkflow(application, projectWorkflowConfig, args, AfterWorkflowStart.NO_ACTION);
            }
          }
        }
      }
    }
  }
}
