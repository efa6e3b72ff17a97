/*
 * Lists free jobs, meaning jobs whose "Free" field is set, and lets the current employee claim
 * them, copy them or take them over. The job list comes from base.getFreeJobs, driven by filter
 * flags and an optional text-filter expression. install builds the whole view: a filter table,
 * then either an editor grid of temporary row documents or a plain table sorted by project and job
 * caption. In gui5, filter changes arrive through setFieldValue and only refill the grid through
 * updateGrid; other modes rebuild everything with install. The claim, copy and take-over handlers
 * pass the real work to FreeJobsManager and report through dialogs or a MemoryLog. selectedJobs
 * carries jobs from getAllJobs into copyAllFreeJobs and takeOverAllJobs.
 */
package de.norvovex.tracking_2;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.DurationFormat;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.Rows;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.access.TimeTrackerAcl;
import de.norvovex.tracking_2.freejobs.FreeJobsManager;
import de.norvovex.tracking_2.freejobs.FreeJobsReply;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * List of free jobs, grabbing free jobs for own employee
 * Start: List of free jobs matching with own filters, plus default filters for occupation and unit
 */
public class FreeJobsView extends View {

  /**
   * Supplies the config flags, the current employee, the getFreeJobs query and the reload that
   * runs after a job changes hands.
   */
  private TimeTrackerBase base;
  /**
   * Filter flags are passed to getFreeJobs in field order, occupation through released. The
   * constructor seeds them from config, but install may overwrite several of them from the
   * customization presets.
   */
  private boolean filterOccupation;
  private boolean filterUnit;
  private boolean filterProject;
  private boolean filterAbstract;
  private boolean filterReleased;
  /**
   * True when the Project template has an InnerOrderId2 field. It turns on the five text-filter
   * rows, the taller grid and getExtraFilterExpression.
   */
  private boolean extraFilters;
  /**
   * Set only from the FreeJobsNewButtons customization. It is reset to false at the start of every
   * install.
   */
  private boolean newButtons;
  /**
   * When set, a click on a grid row fires OpenJob, which shows the underlying job.
   */
  private boolean openFreeJobRow;
  /**
   * Read from the VisibleFreeJobsOccupation and VisibleFreeJobsUnit config values; when a value is
   * absent, the filter row is shown.
   */
  private boolean visibleOccupations;
  private boolean visibleUnits;
  /**
   * These empty string values only seed the gui5 filter fields at install. The typed filter text
   * is then read back from the view document, not from these fields.
   */
  private Value filterInnerOrderId;
  private Value filterProjectNumber;
  private Value filterProjectDescription;
  private Value filterJobDescription;
  private Value filterJobNumber;
  /**
   * Name of the collection field in the view document that holds the grid rows. updateGrid
   * replaces its value, and the bulk handlers read the checked rows from it.
   */
  private String editorGrid = "RowsTableGridFreeJobs";
  /**
   * Rows built by the latest createRows call. In gui5, getJob and copyFreeJob map a row link's
   * index back to a job through it. It stays null until createRows has run, which only happens in
   * grid mode.
   */
  private Rows rows;
  /**
   * Serves both as the name of the template checked for InnerOrderId2 and as the name of the row
   * field that holds the job's project.
   */
  private static final String PROJECT_FIELD = "Project";
  /**
   * The one grid column that gets a duration format in generateColumnConfig.
   */
  private static final String PLANNED_TIME_FIELD = "EstimatedTime";

  /**
   * Jobs that getAllJobs left for the user to choose copy or take-over. copyAllFreeJobs prefers
   * them over the checked grid rows, and takeOverAllJobs reads only them.
   */
  private CollectionDocument selectedJobs;

  private ActionListenerHelper actions = new ActionListenerHelper( this );

  /**
   * All flags and filter values must be set before the final install call, because install reads
   * them to build the layout and run the first query.
   */
  public FreeJobsView(TimeTrackerBase base) {
    super(base.getApplication(), new Gui5Ref(FreeJobsView.class));
    this.base = base;
    setActionListener(actions);
    ClientsDatastore clientsDatastore = application.getComponentOfType(ClientsDatastore.class);
    ConfigDatastore configDatastore = application.getComponentOfType(ConfigDatastore.class);
    // The TimeTracker Default document is looked up in the config datastore first and in the
    // clients datastore only when the first lookup returns null.
    Document timeTrackerDefault = configDatastore.getConfigDocument("TimeTracker", "Default");
    if (timeTrackerDefault == null) timeTrackerDefault = clientsDatastore.getConfigDocument("TimeTracker", "Default");
    filterOccupation = base.getConfig().getFilterFreeJobsOccupation();
    filterUnit = base.getConfig().getFilterFreeJobsUnit();
    filterProject = base.getConfig().getFilterFreeJobsProject();
    filterAbstract = base.getConfig().getFilterFreeJobsAbstract();
    filterReleased = base.getConfig().getFilterFreeJobsOnlyReleased();
    openFreeJobRow = base.getConfig().getOpenFreeJobRow();
    // A missing visibility value counts as true, so both filter rows are shown unless the config
    // turns them off.
    if (timeTrackerDefault.hasValue("VisibleFreeJobsOccupation")) visibleOccupations = timeTrackerDefault.booleanValue("VisibleFreeJobsOccupation");
    else visibleOccupations = true;
    if (timeTrackerDefault.hasValue("VisibleFreeJobsUnit")) visibleUnits = timeTrackerDefault.booleanValue("VisibleFreeJobsUnit");
    else visibleUnits = true;
    DocumentTemplate projectTemplate = application.getTemplate(PROJECT_FIELD);
    // Checks the project template, not the job template, because the InnerOrderId2 filter is
    // queried as Project.InnerOrderId2.
    extraFilters = projectTemplate.hasValue("InnerOrderId2");
    filterInnerOrderId = new Value(Value.TYPE_STRING);
    filterProjectNumber = new Value(Value.TYPE_STRING);
    filterProjectDescription = new Value(Value.TYPE_STRING);
    filterJobDescription = new Value(Value.TYPE_STRING);
    filterJobNumber = new Value(Value.TYPE_STRING);
    setCaption(application.getCaption("TimeTracker", "Take over free job"));
    // Starts empty, so copyAllFreeJobs falls back to the checked grid rows until getAllJobs fills
    // this.
    selectedJobs = new CollectionDocument(application);
    install();
  }

  /**
   * Rebuilds the view from nothing: it applies the customization presets to the filter flags, runs
   * the query, lays out the help label and the filter table, then shows either the grid or the
   * plain table, and redisplays. The toggle handlers, the non-gui5 refreshes and the failure paths
   * all call it again.
   */
  private void install() {
    Document document = this.getDocument();
    // Both the components and the view document are cleared, so fields and components from an
    // earlier install are not added a second time.
    clear();
    document.clear();
    Projectile projectile = application.getComponentOfType( Projectile.class );
    Document defaultConfig = projectile.getCustomization( "Projectile" );
    boolean gui5 = application.gui5();
    // The ACL decides whether the unit and abstract filters may be changed by the user; these
    // results choose between an editable control and a fixed one below.
    boolean enableUnitButton = application.getAcl().enabledOrNull( TimeTrackerAcl.TOGGLE_UNIT_FILTER, true );
    boolean enableAbstractButton = application.getAcl().enabledOrNull( TimeTrackerAcl.TOGGLE_ABSTRACT_FILTER, true );
    newButtons = false;
    // The toggle is turned on here before any preset is read. If the unit toggle is not permitted,
    // the unit filter is forced on, and forced on again after the FreeJobsFilterPresetFalse and
    // FreeJobsOccupationUnitPreset presets below, so they cannot clear it. The abstract filter is
    // reset to on at every install, so a value changed through setFieldValue lasts only until the
    // next install.
    if (!enableUnitButton) filterUnit = true;
    filterAbstract = true;
    // When both presets are set, the later one wins for occupation and unit.
    // FreeJobsFilterPresetFalse gives occupation true, unit false and abstract false, then
    // FreeJobsOccupationUnitPreset sets occupation false, leaving all three false unless the unit
    // toggle is forbidden.
    if (defaultConfig.hasValue("FreeJobsFilterPresetFalse") && defaultConfig.getValue("FreeJobsFilterPresetFalse").booleanValue()) {
      filterOccupation = true;
      filterUnit = false;
      filterAbstract = false;
    }
    if (defaultConfig.hasValue("FreeJobsNewButtons") && defaultConfig.getValue("FreeJobsNewButtons").booleanValue()) {
      newButtons = true;
    }
    if (defaultConfig.hasValue("FreeJobsOccupationUnitPreset") && defaultConfig.getValue("FreeJobsOccupationUnitPreset").booleanValue()) {
      filterOccupation = false;
      filterUnit = false;
    }
    if (!enableUnitButton) filterUnit = true;
    // Stays empty when the query is skipped, and the grid then shows no rows.
    ValueList freeJobs = new ValueList();
    // With extra filters configured, no query runs until at least one of the text filters holds a
    // value, so the list starts empty rather than loading every free job. Without extra filters,
    // or outside gui5, which has no text filter fields, the query always runs.
    if (!extraFilters || !gui5 || hasActiveExtraFilters())
      freeJobs = base.getFreeJobs(filterOccupation, filterUnit, filterProject, filterAbstract, filterReleased, getExtraFilterExpression());
    ViewComponent c = null;
    VisualConfig visualConfig = application.getComponentOfType(VisualConfig.class);
    Color shaded2 = visualConfig.getThemeDark();

    // Help text
    Geometry g = new Geometry();
    // The help text changes when the copy button replaces the claim button, so it matches the
    // action offered per job.
    String title = "FreeJobsViewHelp";
    if (base.getConfig().getButton_DirectlyCopyFreeJob())
      title = "FreeJobsViewHelpDirectlyCopy";

    c = addLabel(g.scale(2, 1), application.getCaption("TimeTracker", title));
    c.setBackgroundColor(shaded2);
    g = g.newLine().newLine();

    // Reload, the filter rows and their buttons go into this table with their own geometry, gf.
    // The outer geometry g only moves past the table.
    TableComponent table = addTable("FilterTable", g);
    table.setComponentSpacing(2);
    g = g.newLine();
    Geometry gf = new Geometry();
    String caption = application.getCaption("Document", "Reload");
    ButtonComponent reload = null;
    // With the new buttons, Reload shows a search icon and caption. Both variants fire the same
    // Reload event.
    if (newButtons) {
      String captionFind = application.getCaption("Tooltip", "search");
      reload = addButton(gf, null, "find_i1_16.gif", captionFind, "actionEvent:Reload", table);
      reload.setToolTip(captionFind);
    }
    else {
      reload = addButton(gf, null, "reload_i1_16.gif", caption, "actionEvent:Reload", table);
      reload.setToolTip(application.getCaption("TimeTracker", caption));
    }
    gf = gf.newLine();
    if (visibleOccupations) {
      addLabel(gf, application.getCaption("TimeTracker", "Filter Occupations"), table);
      gf = gf.next();
      // In gui5 the filter is a field in the view document, so a change reaches setFieldValue.
      // Elsewhere it is a button whose event calls toggleFilterOccupations, which rebuilds the
      // view.
      if (gui5) {
        getDocument().addValue("FilterOccupation", new Value(filterOccupation));
        addField(gf, "FilterOccupation", table);
      }
      else {
        addButton(gf, null, filterOccupation ? "checked_b1_lightgray_22.gif" : "unchecked_b1_lightgray_22.gif", //$NON-NLS-1$ //$NON-NLS-2$
            application.getCaption("TimeTracker", "Toggle Filter Occupations"), "actionEvent:ToggleFilterOccupations", table); //$NON-NLS-1$ //$NON-NLS-2$
      }
      gf = gf.newLine();
    }
    if (visibleUnits) {
      addLabel(gf, application.getCaption("TimeTracker", "Filter Units"), table);
      gf = gf.next();
      if (enableUnitButton) {
        if (gui5) {
          getDocument().addValue("FilterUnit", new Value(filterUnit));
          addField(gf, "FilterUnit", table);
        }
        else {
          addButton(gf, null, filterUnit ? "checked_b1_lightgray_22.gif" : "unchecked_b1_lightgray_22.gif", //$NON-NLS-1$ //$NON-NLS-2$
              application.getCaption("TimeTracker", "Toggle Filter Units"), "actionEvent:ToggleFilterUnits", table); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      else { // no button -> filter must always be on true
        if (gui5) {
          // The value is forced to true and the field disabled, matching filterUnit, which install
          // forced on when the toggle is not permitted.
          getDocument().addValue("FilterUnit", new Value(true));
          getDocument().setProperty("FilterUnit", "Enabled", false);
          addField(gf, "FilterUnit", table);
        }
        else {
          addLabel(gf, " ", "checked_b1_lightgray_22.gif", "FilterTable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
    }
    // The abstract-employee row appears only when a TeamAssignment template exists. Outside gui5
    // it is always a fixed checked label, because no toggle event exists for this filter.
    DocumentTemplate teamAssignment = application.getTemplate("TeamAssignment");
    if (teamAssignment != null) {
      gf = gf.newLine();
      addLabel(gf, application.getCaption("TimeTracker", "Filter abstract employee"), table);
      gf = gf.next();
      if (enableAbstractButton) {
        if (gui5) {
          getDocument().addValue("FilterAbstract", new Value(filterAbstract));
          // The Enabled property is set explicitly in both branches, so the field's state follows
          // the ACL on every install.
          getDocument().setProperty("FilterAbstract", "Enabled", true);
          addField(gf, "FilterAbstract", table);
        }
        else {
          addLabel(gf, " ", "checked_b1_lightgray_22.gif", "FilterTable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
      else { // no button -> filter can't be changed
        if (gui5) {
          getDocument().addValue("FilterAbstract", new Value(filterAbstract));
          getDocument().setProperty("FilterAbstract", "Enabled", false);
          addField(gf, "FilterAbstract", table);
        }
        else {
          addLabel(gf, " ", "checked_b1_lightgray_22.gif", "FilterTable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
      gf = gf.next();
    }
    gf = gf.newLine();
    // The project filter row is left out when getNull_FilterFreeJobsProject is true; filterProject
    // is still passed to the query.
    if (!base.getConfig().getNull_FilterFreeJobsProject()) {
      addLabel(gf, application.getCaption("TimeTracker", "Filter Projects"), table);
      gf = gf.next();
      if (gui5) {
        getDocument().addValue("FilterProject", new Value(filterProject));
        addField(gf, "FilterProject", table);
      }
      else {
        addButton(gf, null, filterProject ? "checked_b1_lightgray_22.gif" : "unchecked_b1_lightgray_22.gif", //$NON-NLS-1$ //$NON-NLS-2$
            application.getCaption("TimeTracker", "Toggle Filter Projects"), "actionEvent:ToggleFilterProjects", table); //$NON-NLS-1$ //$NON-NLS-2$
      }
      gf = gf.newLine();
    }
    // Outside gui5 only the labels of the five text filters are added, with no input fields.
    // hasActiveExtraFilters then finds no fields and the text filters have no effect.
    if (extraFilters) {
      addLabel(gf, application.getCaption("TimeTracker", "Filter inner order Id"), table);
      gf = gf.next();
      if (gui5) {
        getDocument().addValue("FilterInnerOrderId", new Value(filterInnerOrderId));
        addField(gf, "FilterInnerOrderId", table);
        if (newButtons) {
          gf = gf.next();
          // caption still holds the Reload caption read above. Each optional OK button fires the
          // same Reload event as the main button.
          ButtonComponent b = addButton(gf, null, "ok_i1_16.gif", application.getCaption("TimeTracker", caption), "actionEvent:Reload", table);
          b.setToolTip(caption);
        }
      }
      gf = gf.newLine();
      addLabel(gf, application.getCaption("TimeTracker", "Filter project number"), table);
      gf = gf.next();
      if (gui5) {
        getDocument().addValue("FilterProjectNumber", new Value(filterProjectNumber));
        addField(gf, "FilterProjectNumber", table);
        if (newButtons) {
          gf = gf.next();
          ButtonComponent b = addButton(gf, null, "ok_i1_16.gif", application.getCaption("TimeTracker", caption), "actionEvent:Reload", table);
          b.setToolTip(caption);
        }
      }
      gf = gf.newLine();
      addLabel(gf, application.getCaption("TimeTracker", "Filter project description"), table);
      gf = gf.next();
      if (gui5) {
        getDocument().addValue("FilterProjectDescription", new Value(filterProjectDescription));
        addField(gf, "FilterProjectDescription", table);
        if (newButtons) {
          gf = gf.next();
          ButtonComponent b = addButton(gf, null, "ok_i1_16.gif", application.getCaption("TimeTracker", caption), "actionEvent:Reload", table);
          b.setToolTip(caption);
        }
      }
      gf = gf.newLine();
      addLabel(gf, application.getCaption("TimeTracker", "Filter job description"), table);
      gf = gf.next();
      if (gui5) {
        getDocument().addValue("FilterJobDescription", new Value(filterJobDescription));
        addField(gf, "FilterJobDescription", table);
        if (newButtons) {
          gf = gf.next();
          ButtonComponent b = addButton(gf, null, "ok_i1_16.gif", application.getCaption("TimeTracker", caption), "actionEvent:Reload", table);
          b.setToolTip(caption);
        }
      }
      gf = gf.newLine();
      addLabel(gf, application.getCaption("TimeTracker", "Filter job number"), table);
      gf = gf.next();
      if (gui5) {
        getDocument().addValue("FilterJobNumber", new Value(filterJobNumber));
        addField(gf, "FilterJobNumber", table);
        if (newButtons) {
          gf = gf.next();
          ButtonComponent b = addButton(gf, null, "ok_i1_16.gif", application.getCaption("TimeTracker", caption), "actionEvent:Reload", table);
          b.setToolTip(caption);
        }
      }
      gf = gf.newLine();
    }

    // Four empty lines separate the filter table from the job list below it.
    gf = gf.newLine();
    gf = gf.newLine();
    gf = gf.newLine();
    gf = gf.newLine();

    // The event prefix is completed per job: in the plain table the job's Job value is appended,
    // and in the grid the row action supplies the key that getJob or copyFreeJob decodes.
    String buttonCaption = "GetJob";
    String buttonActionEvent = "actionEvent:GetJob_";
    if (base.getConfig().getButton_DirectlyCopyFreeJob()) {
      buttonCaption = "Create copy";
      buttonActionEvent = "actionEvent:CopyFreeJob_";
    }
    // The editor grid is used when gui4 is on and the old free-jobs GUI is not configured;
    // otherwise the plain table branch builds fixed labels and buttons.
    if (application.gui4() && !base.getConfig().getOldGUIFreeJobs()) {

      // Editor grid of the free jobs, grouped by project

      for (int i = 0; i < freeJobs.size(); i++) {
        // Access control is turned off on the link before the job is loaded, as createRows also
        // does, so jobs the user may not open can still be listed.
        DocumentLink link = freeJobs.get(i).documentLinkValue();
        link.setAccessControl(false);
        Document job = link.checkDocument();
        // TopProject and Customer are recalculated for each listed job before createRows copies
        // field values into the rows.
        if (job.hasValue("TopProject")) job.recalculateFigure("TopProject", new FigureAgeDefinition(0.0), false, true, true);
        if (job.hasValue("Customer")) job.recalculateFigure("Customer", new FigureAgeDefinition(0.0), false, true, true);
      }
      document.addValue(editorGrid, (byte) 7, false);
      // The taller height leaves room for the five extra text-filter rows.
      if (extraFilters) document.setProperty("_Height", 285); else document.setProperty("_Height", 185);
      document.setProperty(editorGrid, "ImportantList", true); //$NON-NLS-1$
      document.setProperty(editorGrid, "FullWidth", true); //$NON-NLS-1$
      document.setProperty(editorGrid, FieldProperty.ForceReadOnlyList, true);
      String gridCaption = application.getCaption("TimeTracker", "Take over free job");
      document.setProperty(editorGrid, FieldProperty.Caption, gridCaption);

      // createRows also replaces the rows field, so the row indexes used by getJob match what the
      // grid shows.
      document.setValue(editorGrid, createRows(freeJobs));
      CollectionField collectionField = new CollectionField(document, editorGrid);
      collectionField.setStyle(ListStyle.EditorGrid);
      collectionField.hideAllTools();
      // Outside gui5 the grid is shown disabled.
      if (!gui5) collectionField.setEnabled(false);
      FieldComponent gridField = addField(gf, editorGrid);
      ListConfig listConfig = new ListConfig();
      listConfig.setAllowAddRow(false);
      listConfig.setRowsClickable(true);
      listConfig.setShowCheckBox(true);
      listConfig.setShowIcon(false);
      listConfig.setShowIndex(true);
      // Rows are grouped by their Project field, which createRows copied from each job.
      listConfig.setGroupField("Project");
      listConfig.setGroupSummary(false);
      if (openFreeJobRow) listConfig.setOpenAction("actionEvent:OpenJob");

      // Grid height grows by 25px per row
      if (freeJobs.size() < 10) {
        // Example: 4 jobs give 4 * 25 + 100 = 200 px.
        listConfig.setHeight( freeJobs.size() * 25 + 100 );
      }
      else if (freeJobs.size() < 100) {
        // Example: 40 jobs give 40 * 25 + 70 = 1070 px; 99 jobs give 2545 px.
        listConfig.setHeight( freeJobs.size() * 25 + 70 );
      }
      else {
        // Fixed height for long lists
        listConfig.setHeight(2200);
      }
      listConfig.setShowSum(false);

      // Every row gets the same action; it fires the claim or copy event chosen above.
      RowAction rowAction = new RowAction(buttonCaption, "ok", new LocalizedString("TimeTracker", buttonCaption), buttonActionEvent);
      listConfig.addRowAction(rowAction);
      gridField.setListConfig(listConfig);
      // Columns are built from the same row template that createRows fills, so field names and
      // columns line up.
      gridField.setColumnConfig(generateColumnConfig(getRowTemplate()));

      // The bulk button appears only when the query returned at least one job; it acts on the
      // checked rows.
      if (freeJobs.size() > 0) {
        gf = gf.newLine();
        TableComponent table2 = addTable("ButtonTable", gf);
        table2.setComponentSpacing(2);
        gf = gf.newLine();
        String buttonCaptionAll = "GetAllJobs";
        String buttonActionEventAll = "actionEvent:GetAllJobs";
        if (base.getConfig().getButton_DirectlyCopyFreeJob()) {
          buttonCaptionAll = "CopyAllJobs";
          buttonActionEventAll = "actionEvent:CopyAllFreeJobs";
        }
        // Only the size of the icon differs between the two branches, plus a tooltip in gui5.
        if (application.gui5()) {
          ButtonComponent b = addButton(gf, null, "perform_b1_green_16.gif", application.getCaption("TimeTracker", buttonCaptionAll), buttonActionEventAll, table2);
          b.setHAlign(HAlign.CENTER);
          b.setToolTip(application.getCaption("TimeTracker", buttonCaptionAll));
        }
        else {
          ButtonComponent b = addButton(gf, null, "perform_b1_green_22.gif", application.getCaption("TimeTracker", buttonCaptionAll), buttonActionEventAll, table2);
          b.setHAlign(HAlign.CENTER);
        }
      }
    }
    else { // plain table of free jobs

      addSpace(g);
      g = g.newLine();
      // The variable table now points to the jobs table; the filter table is complete by this
      // point.
      table = addTable("JobsTable", g);
      table.setBackgroundColor(shaded2);
      table.setComponentSpacing(1);
      table.setComponentPadding(2);
      g = g.next();
      addSpace(g);
      g = g.newLine();

      // Header row of four columns: project, job, estimated time in hours, and the action.
      Geometry gj = new Geometry ();
      c = addLabel(gj, application.getCaption("Document", "Project"), table);
      c.setBackgroundColor(visualConfig.getListHeaderColor());
      gj = gj.next();
      c = addLabel(gj, application.getCaption("Document", "Job"), table);
      c.setBackgroundColor(visualConfig.getListHeaderColor());
      gj = gj.next();
      c = addLabel(gj, application.getCaption("Document", "EstimatedTime") + " (" + application.getCaption("System", "h") + ")", table);
      c.setBackgroundColor(visualConfig.getListHeaderColor());
      gj = gj.next();

      {
        String captionLabel = "GetJob";
        if (base.getConfig().getButton_DirectlyCopyFreeJob())
          captionLabel = "Create copy";
        c = addLabel(gj, application.getCaption("TimeTracker", captionLabel), table);
        c.setBackgroundColor(visualConfig.getListHeaderColor());
      }

      gj = gj.newLine();
      // The no-jobs label spans the four columns.
      if (freeJobs.size() == 0)
        c = addLabel(gj.scale(4, 1), application.getCaption("TimeTracker", "No free jobs"), table);
      else {
        // The TreeMap orders jobs by project caption and then job caption. A job without a project
        // sorts under an empty project caption.
        SortedMap<SimpleCompoundComparable, Document> sortMap = new TreeMap<SimpleCompoundComparable, Document>();
        for (int i = 0; i < freeJobs.size(); i++) {
          Document job = freeJobs.get(i).documentLinkValue().checkDocument();
          String projectCaption = "";
          if (!job.getValue ("Project").isNull()) {
            projectCaption = application.getCaption(job.documentLinkValue("Project"), false);
          }
          String jobCaption = job.getDisplayName(false);
          SimpleCompoundComparable scc = new SimpleCompoundComparable( projectCaption , jobCaption );
          sortMap.put(scc, job);
        }
        Iterator<SimpleCompoundComparable> iterator = sortMap.keySet().iterator();
        while (iterator.hasNext()) {
          Document job = sortMap.get(iterator.next());
          addLabel(gj, application.getCaption(job.documentLinkValue("Project"), false), table);
          gj = gj.next();
          addLabel(gj, job.getDisplayName(false), table);
          gj = gj.next();
          LabelComponent l = addLabel(gj, job.getLocalizedValue("EstimatedTime"), table);
          l.setHAlign(HAlign.RIGHT);
          gj = gj.next();
          // Each button carries its own key, for example "actionEvent:GetJob_" followed by the
          // job's Job value, which getJob or copyFreeJob receives as jobKey.
          ButtonComponent b = addButton(gj, null, "perform_b1_green_22.gif", application.getCaption("TimeTracker", buttonCaption), buttonActionEvent + job.stringValue("Job"), table);
          b.setHAlign(HAlign.CENTER);
          gj = gj.newLine();
        }
      }
    }
    redisplay ();
  }

  /**
   * Builds one temporary row document per job in the Temp datastore and returns the list held by
   * the new Rows object. A job that fails to load with DataNotFoundException is skipped, so a
   * row's index can differ from the job's position in the input list.
   */
  private ValueList createRows(ValueList jobs) {
    rows = new Rows(getRef(), editorGrid, application.gui5());
    for (Value jobValue : jobs) {
      try {
        DocumentLink link = jobValue.documentLinkValue();
        // Access control is turned off on the link before the load, as in install.
        link.setAccessControl(false);
        Document job = application.load(link);
        Document row = getRowTemplate().createNew(application, application.getDatastore("Temp"));
        // Job is hidden in the row template, so the loop below would skip it; it is set here so
        // that getJob and the row-key mapping can reach the job.
        row.setValue("Job", new Value(job));
        for (DocumentField field: row.getFields()) {
          if (field.isVisible()) {
            // Only visible template fields are copied, each from the job field with the same name.
            row.setValue(field.getName(), job.getValue(field.getName()));
          }
        }
        rows.addRow(row);
      }
      catch (DataNotFoundException ex) {
      }
    }
    return rows.getList();
  }

  /**
   * Returns the FreeJobsViewRow template from the Temp session templates. On first use it builds
   * one from a document definition and registers it, so later calls in the session reuse it. The
   * Customer field is included only when the Job template has one, and it takes its caption from
   * there. Every field except Job is visible and disabled.
   */
  public DocumentTemplate getRowTemplate() {
    DocumentTemplate template = application.getTemplate("Temp", "FreeJobsViewRow");
    if (template == null) {
      Document row = new Document(application);
      row.setType("FreeJobsViewRow");
      DocumentTemplate jobTemplate = application.getTemplate("Job");
      row.addValue("Job", (byte) 8);
      row.setProperty("Job", FieldProperty.Enabled, false);
      row.setProperty("Job", FieldProperty.Visible, false);
      row.setProperty("Job", FieldProperty.AllowedDocumentType, "Job");

      if (jobTemplate.hasValue("Customer")) {
        row.addValue("Customer", (byte) 8);
        row.setProperty("Customer", FieldProperty.Enabled, false);
        String customerCaption = jobTemplate.getField("Customer").getCaption().toString();
        row.setProperty("Customer", "Caption", customerCaption);
      }

      row.addValue("TopProject", (byte) 8);
      row.setProperty("TopProject", FieldProperty.Enabled, false);
      row.setProperty("TopProject", FieldProperty.AllowedDocumentType, "Project");

      row.addValue(PROJECT_FIELD, (byte) 8);
      row.setProperty(PROJECT_FIELD, FieldProperty.Enabled, false);
      row.setProperty(PROJECT_FIELD, FieldProperty.AllowedDocumentType, "Project");
      
      row.addValue("ProcessNumber", (byte) 0);
      row.setProperty("ProcessNumber", FieldProperty.Enabled, false);

      row.addValue("Description", (byte) 0);
      row.setProperty("Description", FieldProperty.Enabled, false);

      row.addValue("Occupation", (byte) 8);
      row.setProperty("Occupation", FieldProperty.Enabled, false);
      row.setProperty("Occupation", FieldProperty.AllowedDocumentType, "Occupation");

      row.addValue(PLANNED_TIME_FIELD, (byte) 2);
      row.setProperty(PLANNED_TIME_FIELD, FieldProperty.Enabled, false);

      // The template is registered under Temp, the datastore that createRows creates the rows in.
      template = new DocumentBasedTemplate(row, "Temp", false);
      Templates.addSessionTemplate(application, "Temp", template);
    }
    return template;
  }

  @Override
  public void setFieldValue(String name, Value value) {
    if (name.equals("FilterOccupation")) {
      filterOccupation = value.booleanValue();
      updateGrid();
    }
    else if (name.equals("FilterUnit")) {
      filterUnit = value.booleanValue();
      updateGrid();
    }
    else if (name.equals("FilterProject")) {
      filterProject = value.booleanValue();
      updateGrid();
    }
    else if (name.equals("FilterAbstract")) {
      filterAbstract = value.booleanValue();
      updateGrid();
    }
    super.setFieldValue(name, value);
  }

  /**
   * Refills only the grid, not the whole view. Like install, it skips the query when extra filters
   * exist and none is filled, but it does not check gui5.
   */
  private void updateGrid() {
    ValueList freeJobs = new ValueList();
    if (!extraFilters || hasActiveExtraFilters())
      freeJobs = base.getFreeJobs(filterOccupation, filterUnit, filterProject, filterAbstract, filterReleased, getExtraFilterExpression());
    getDocument().setValue(editorGrid, createRows(freeJobs));
  }

  /**
   * gui5 only refills the grid; other modes rebuild the view, which also rereads the filter flags
   * for the buttons.
   */
  public void reload(ActionEvent actionEvent, View view) {
    if (application.gui5()) {
      updateGrid();
    }
    else {
      install();
    }
  }

  /**
   * Used by the non-gui5 toggle buttons. install reapplies the customization presets, which can
   * set the toggled flag back.
   */
  public void toggleFilterUnits(ActionEvent actionEvent, View view) {
    filterUnit = !filterUnit;
    install();
  }

  public void toggleFilterOccupations(ActionEvent actionEvent, View view) {
    filterOccupation = !filterOccupation;
    install();
  }

  public void toggleFilterProjects(ActionEvent actionEvent, View view) {
    filterProject = !filterProject;
    install();
  }

  /**
   * Shows the job behind the grid row that was opened, as reported by CurrentlyOpenedEntry.
   */
  public void openJob(ActionEvent actionEvent, View view) throws Exception {
    Value selected = CurrentlyOpenedEntry.getValue(application);
    application.show(FreeJobsManager.getJob(selected));
  }

  /**
   * Claims one job through FreeJobsManager.claimJob. In gui5, a key for which J.isNull is true
   * hands the call to getAllJobs. There are three outcomes: a confirm dialog offering copy,
   * take-over or cancel; closing the view on success; or a refresh with an error message.
   */
  public void getJob(ActionEvent actionEvent, View view, String jobKey) throws DatastoreException, ApplicationException, AccessException {
    if (J.isNull(jobKey) && application.gui5()) {
      getAllJobs(actionEvent, view);
      return;
    }
    if (application.gui5()) {
      try {
        // Convert the key from dummy documents to the real job number again.
        Document row = rows.getDocument(NewDocumentLink.parse(jobKey).getIndex());
        jobKey = row.stringValue("Job");
      }
      catch (MalformedDocumentLinkException ex) {
      }
    }

    // In gui5 the key has been mapped to the job's Job value by now. If the link did not parse,
    // the key is used as received.
    FreeJobsReply reply = FreeJobsManager.claimJob(application, base, jobKey, true, true);
    if (reply.needConfirm) {
      Document job = reply.job;
      // options and captions are parallel arrays: each caption labels the event at the same index.
      // The copy and take-over events carry the job's Job value, so they arrive at copyFreeJob and
      // takeOver with that key.
      String[] options = new String[3];
      options[0] = "actionEvent:CopyFreeJob_" + job.stringValue("Job");
      options[1] = "actionEvent:TakeOver_" + job.stringValue("Job");
      options[2] = "actionEvent:CancelGetJob";
      String[] captions = new String[3];
      captions[0] = application.getCaption("TimeTracker", "Create copy");
      captions[1] = application.getCaption("TimeTracker", "Take over original");
      captions[2] = application.getCaption("System", "Cancel");
      String message = new LocalizedString("TimeTracker", "Would you like to create a copy of this free job $0?", job.getDisplayName( false )).toString( application );
      showDialog(new ViewDialog((byte) 4, message, null, options, captions, false));
    }
    else if (reply.ok) {
      application.close(view);
    }
    else {
      if (application.gui5()) {
        updateGrid();
      }
      else {
        install();
      }
      // The view is refreshed even when no message comes back.
      if (reply.message != null)
        showError(reply.message);
    }
  }

  /**
   * This collects the checked grid rows. When duplicates are allowed, jobs marked FreeJobCopy are
   * copied and jobs marked FreeJobGrab are taken over right away; copy is checked first. Any other
   * jobs are added to the selectedJobs field, which takeOverAllJobs and copyAllFreeJobs read after
   * the dialog. selectedJobs is emptied first, so jobs from earlier calls do not stay in it.
   */
  public void getAllJobs(ActionEvent actionEvent, View view) throws DatastoreException, ApplicationException, AccessException {
    // Each checked grid row is turned into its job through FreeJobsManager.getJob.
    CollectionDocument allSelectedJobs = new CollectionDocument(application);
    ValueList list = getDocument().collectionValue(editorGrid);
    for (int t = 0; t < list.size(); t++) {
      if (list.isSelected(t)) {
        allSelectedJobs.addDocument(FreeJobsManager.getJob(list.get(t)), (byte) 1);
      }
    }
    // The earlier log display is removed before new results, or the warning, are shown.
    removeLog();
    if (allSelectedJobs.getDocumentCount() < 1) {
      showWarning("TimeTracker", "No job selected");
      if (application.gui5()) {
        updateGrid();
      }
      else {
        install();
      }
      return;
    }

    // With duplicates allowed, each job is handled by its FreeJobCopy and FreeJobGrab presets or
    // left for the dialog. Without that option, every checked job is taken over directly in the
    // else branch below.
    if (base.getConfig().getButton_DuplicateFreeJob()) {
      MemoryLog currentLog = new MemoryLog();
      selectedJobs = new CollectionDocument(application);
      for (int j = 0; j < allSelectedJobs.getDocumentCount(); j++) {
        Document job = allSelectedJobs.getDocument(j);
        boolean skip = false;
        // A job goes to the dialog unless it has both fields and one of them is true. For example,
        // FreeJobCopy false with FreeJobGrab true is taken over, and both false goes to
        // selectedJobs.
        if (job.hasValue("FreeJobCopy") && job.hasValue("FreeJobGrab")) {
          if (job.booleanValue("FreeJobCopy")) {
            // copy = no selection needed, go to copy because field marked as true
            copyFreeJob(view, job.stringValue("Job"), false, currentLog);
            skip = true;
          }
          else if (job.booleanValue("FreeJobGrab")) {
            // take over, no selection needed
            takeOver(view, job.stringValue("Job"), false, currentLog);
            skip = true;
          }
        }
        if (!skip) selectedJobs.addDocument(job, (byte) 1); // no preset on the job -> manual selection needed
      }

      // The dialog appears only when jobs are waiting and no automatic copy or take-over logged
      // anything. If something was logged, the log is shown and the waiting jobs stay in
      // selectedJobs without a prompt.
      if (selectedJobs.getDocumentCount() > 0 && (currentLog == null || currentLog.size() == 0)) {
        String[] options = new String[3];
        options[0] = "actionEvent:CopyAllFreeJobs";
        options[1] = "actionEvent:TakeOverAllJobs";
        options[2] = "actionEvent:CancelGetAllJobs";
        String[] captions = new String[3];
        captions[0] = application.getCaption("TimeTracker", "Create copy");
        captions[1] = application.getCaption("TimeTracker", "Take over original");
        captions[2] = application.getCaption("System", "Cancel");
        String message = new LocalizedString("TimeTracker", "Would you like to create copies of these free jobs").toString( application );
        showDialog(new ViewDialog((byte) 4, message, null, options, captions, false));
      }
      else if ( currentLog != null && currentLog.size() > 0) {
        showLog( currentLog, false );
      }
      else {
        // Every selected job was handled automatically without a log entry.
        application.close(view);
      }
    }
    else {
      for (int j = 0; j < allSelectedJobs.getDocumentCount(); j++) { // Directly take over
        Document job = allSelectedJobs.getDocument(j);
        // The direct path checks only the Free flag, then saves the employee link, the occupation
        // and Free set to false for each free job.
        if (job.booleanValue("Free")) {
          Document employee = base.getEmployee();
          job.setValue("Employee", new DocumentLink(employee));
          FreeJobsManager.setEmployeeOccupation(job, employee);
          job.setValue("Free", false);
          job.save(true);
          // base reloads after each saved job, so its own data reflects the new assignment.
          base.reload(false, true);
          application.close(view);
        }
        else {
          showWarning("TimeTracker", "Job is no longer free");
          if (application.gui5()) {
            updateGrid();
          }
          else {
            install();
          }
        }
      }
    }
  }

  /**
   * Copies one job, or, in gui5 with a key for which J.isNull is true, the checked rows through
   * copyAllJobs. The row key is mapped to the job's Job value in the same way as in getJob.
   */
  public void copyFreeJob(ActionEvent actionEvent, View view, String jobKey) throws DatastoreException, ApplicationException, AccessException {
    if (J.isNull(jobKey) && application.gui5()) {
      copyAllJobs(view);
    }
    else {
      if (application.gui5()) {
        try {
          // Convert the key from dummy documents to the real job number again.
          Document row = rows.getDocument(NewDocumentLink.parse(jobKey).getIndex());
          jobKey = row.stringValue("Job");
        }
        catch (MalformedDocumentLinkException ex) {
        }
      }
      // close is true, so a copy that succeeds without confirmation closes this view.
      copyFreeJob(view, jobKey, true, new MemoryLog());
    }
  }

  /**
   * Copies every checked grid row. Each job gets its own log, and the view closes only when every
   * log stayed empty.
   */
  private void copyAllJobs(View view) throws DatastoreException, ApplicationException, AccessException {
    CollectionDocument allSelectedJobs = new CollectionDocument(application);
    ValueList list = getDocument().collectionValue(editorGrid);
    for (int t = 0; t < list.size(); t++) {
      if (list.isSelected(t)) {
        allSelectedJobs.addDocument(FreeJobsManager.getJob(list.get(t)), (byte) 1);
      }
    }
    removeLog();
    if (allSelectedJobs.getDocumentCount() < 1) {
      showWarning("TimeTracker", "No job selected");
      if (application.gui5()) {
        updateGrid();
      }
      else {
        install();
      }
      return;
    }

    boolean ok = true;
    for (int j = 0; j < allSelectedJobs.getDocumentCount(); j++) {
      Document job = allSelectedJobs.getDocument(j);
      MemoryLog log = new MemoryLog();
      // close is false, so a single copy does not close the view; closing is decided after the
      // loop.
      copyFreeJob(view, job.stringValue("Job"), false, log);
      if (!log.isEmpty()) ok = false;
    }
    if (ok) application.close(view);
  }

  /**
   * Runs FreeJobsManager.copyFreeJob. When confirmation is needed, it opens a note dialog whose
   * listener does the copy with FreeJobsManager.copyJob. On direct success it closes the view if
   * close is set; otherwise it shows currentLog when that has entries.
   */
  public void copyFreeJob(View view, String jobKey, boolean close, MemoryLog currentLog) throws DatastoreException, ApplicationException, AccessException {
    FreeJobsReply reply = FreeJobsManager.copyFreeJob(application, base, jobKey, currentLog);
    if (reply.needConfirm) {
      Document freeJob = reply.job;
      // The view is stored under "FreeJob_" plus the job's Job value, so the dialog listener can
      // close it after a successful copy, after this method has returned.
      application.putData("FreeJob_" + freeJob.stringValue("Job"), view);
      Document data = new Document(application);
      try {
        // The dialog document holds the note field, at most 255 characters in a 60 by 4 text area,
        // and a hidden link to the job that the listener follows.
        data.addValue("CopyNote", new Value("", Value.TYPE_STRING), false);
        data.setProperty("CopyNote", "Caption", new Value("Note"));
        data.setProperty("CopyNote", "TextColumns", new Value(60));
        data.setProperty("CopyNote", "TextRows", new Value(4));
        data.setProperty("CopyNote", "Size", new Value(255));
        data.addValue("Job", new Value(freeJob.createDocumentLink(), Value.TYPE_DOCUMENT_LINK), false);
        data.setProperty("Job", "Visible", new Value("0"));
      }
      catch (DuplicateValueException ex) {
      }
      String caption = application.getCaption("TimeTracker", "Enter note concerning copy of job");
      SimpleInputDialog dialog = new SimpleInputDialog(caption, data, new ExtendedActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) throws Exception {
          View v = (View) e.getSource();
          Document data = v.getDocument();
          Document freeJob = data.followLink("Job", false);
          MemoryLog currentLog = new MemoryLog();
          String actionCommand = e.getActionCommand();
          // Cancel closes only the dialog; the free-jobs view stays open.
          if (actionCommand.equals("Cancel")) {
            application.close(v);
          }
          else {
            // The note typed in the dialog is passed on with the copy. On success both the dialog
            // and the stored view are closed.
            FreeJobsReply reply = FreeJobsManager.copyJob (freeJob, base, data.getValue ("CopyNote"), currentLog);
            if (reply.ok) {
              application.close(v);
              application.close((View) application.getData("FreeJob_" + freeJob.stringValue("Job")));
            }
          }
        }
      });
      application.show(dialog);
    }
    // This check also runs after the dialog has been shown, so a reply that needed confirmation
    // and is not ok can still show the log here.
    if (reply.ok) {
      if (close) application.close(view);
    }
    else if (currentLog != null && currentLog.size() > 0) {
      showLog(currentLog, false);
    }
  }

  /**
   * This reads the jobs gathered in selectedJobs by getAllJobs, or the checked grid rows when
   * selectedJobs is empty. Every job is reloaded before copying so its current state is used. All
   * results go into one log, which is shown if any copy fails.
   */
  public void copyAllFreeJobs(ActionEvent actionEvent, View view) throws DatastoreException, ApplicationException, AccessException {
    MemoryLog currentLog = new MemoryLog();
    boolean ok = true;
    CollectionDocument allSelectedJobs = new CollectionDocument(application);
    ValueList list = getDocument().collectionValue(editorGrid);
    // selectedJobs is not emptied here, so a later call uses it again unless getAllJobs has
    // replaced it.
    if (selectedJobs.getDocumentCount() > 0) allSelectedJobs = selectedJobs;
    else for (int t = 0; t < list.size(); t++) {
      if (list.isSelected(t)) {
        allSelectedJobs.addDocument(FreeJobsManager.getJob(list.get(t)), (byte) 1);
      }
    }
    removeLog();
    if (allSelectedJobs.getDocumentCount() < 1) {
      showWarning("TimeTracker", "No job selected");
      if (application.gui5()) {
        updateGrid();
      }
      else {
        install();
      }
      return;
    }

    for (int j = 0; j < allSelectedJobs.getDocumentCount(); j++) {
      Document freeJob = allSelectedJobs.getDocument(j);
      if (freeJob != null) {
        freeJob.reload();
        if (freeJob != null) {
          // Bulk copies pass no note, unlike the single copy done through the dialog.
          FreeJobsReply copyReply = FreeJobsManager.copyJob(freeJob, base, null, currentLog);
          if (!copyReply.ok) ok = false;
        }
      }
    }
    if (ok) application.close(view);
    else if (currentLog != null && currentLog.size() > 0) {
      showLog(currentLog, false);
    }
  }

  /**
   * The action-event form passes close as true with a new log, so a clean take-over closes the
   * view.
   */
  public void takeOver(ActionEvent actionEvent, View view, String jobKey) throws DatastoreException, ApplicationException {
    takeOver(view, jobKey, true, new MemoryLog());
  }

  /**
   * Takes one job over through FreeJobsManager.takeOver. A reply message is shown as an error, and
   * any log entries are shown before the view is refreshed. Only when the log is empty and close
   * is set does the view close.
   */
  public void takeOver(View view, String jobKey, boolean close, MemoryLog currentLog) throws DatastoreException, ApplicationException {
    FreeJobsReply reply = FreeJobsManager.takeOver(application, base, jobKey, currentLog);
    if (reply.message != null) {
      showError(reply.message);
    }
    if (currentLog != null && currentLog.size() > 0) {
      showLog(currentLog, false);
      if (application.gui5()) {
        updateGrid();
      }
      else {
        install();
      }
    }
    else if (close) application.close(view);
  }

  /**
   * Takes over every job in selectedJobs, never the checked grid rows. If selectedJobs is empty,
   * nothing is logged and the view closes straight away.
   */
  public void takeOverAllJobs(ActionEvent actionEvent, View view) throws DatastoreException, ApplicationException {
    MemoryLog currentLog = new MemoryLog();
    for (int j = 0; j < selectedJobs.getDocumentCount(); j++) {
      Document freeJob = selectedJobs.getDocument(j);
      LocalizedString warning = null;
      if (freeJob != null) {
        // Each job is reloaded first, so the Free flag and the tracked time checked below are
        // current.
        freeJob.reload();
        if (freeJob != null) {
          if (freeJob.booleanValue("Free")) {
            // A job that already has tracked time is refused with a logged error, even when it is
            // still free.
            if (Job.hasTrackedTime(freeJob)) {
              warning = new LocalizedString("TimeTracker", "Take-over is not possible, reason: job has tracked time: $0", freeJob.getDisplayName());
            }
            else {
              Document employee = base.getEmployee();
              freeJob.setValue("Employee", new DocumentLink(employee));
              FreeJobsManager.setEmployeeOccupation(freeJob, employee);
              freeJob.setValue("Free", false);
              // FreeJobGrab is cleared when the field exists, along with Free, so a grab preset
              // does not remain on a job that now has an employee.
              if (freeJob.hasValue("FreeJobGrab")) freeJob.setValue("FreeJobGrab", false);
              freeJob.save(true);
              base.reload(false, true);
              warning = null;
            }
          }
          else {
            warning = new LocalizedString("TimeTracker", "Job is no longer free");
          }
        }
      }
      if (warning != null) {
        currentLog.log(Log.ERROR, warning);
      }
    }
    // Any refused job keeps the view open, shows the log and refreshes the list; otherwise the
    // view closes.
    if (currentLog != null && currentLog.size() > 0) {
      showLog(currentLog, false);
      if (application.gui5()) {
        updateGrid();
      }
      else {
        install();
      }
    }
    else {
      application.close(view);
    }
  }

  /**
   * Builds one server-side, sortable list column per template field, in template order. Only
   * EstimatedTime gets a classic duration format and only Project gets a column menu; visibility
   * and editability follow the field.
   */
  private ColumnConfig generateColumnConfig(DocumentTemplate template) {
    SimpleColumnConfig scc = new SimpleColumnConfig(application);
    reloadColumnConfiguration(editorGrid);
    for (DocumentField field: template) {
      String name = field.getName();
      ValueFormat valueFormat = null;
      if (name.equals(PLANNED_TIME_FIELD)) {
        valueFormat = new DurationFormat(DurationDisplayStyle.CLASSIC);
      }
      LocalizedString caption = field.getCaption();
      ListColumn column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE,
              null, false, EditorType.forField(field), null);
      column.setVisible(field.isVisible());
      column.setEnabled(field.isEnabled());
      column.setSortable(true);
      column.setEnableColumnMenu(name.equals(PROJECT_FIELD));
      column.setServerSide(true);
      scc.add(column);
    }
    return scc;
  }

  /**
   * The filter fields only exist in the view document after install has added them in gui5 mode,
   * so this returns false before the first install and outside gui5. In gui5 the extra-filter
   * views then show no jobs until a filter is typed.
   */
  private boolean hasActiveExtraFilters() {
    Document document = getDocument();
    // Presence is checked for the first three filter fields only, but all five values are read.
    // The result is true as soon as any of the five is non-null.
    return document.hasValue("FilterInnerOrderId") &&
        document.hasValue("FilterProjectNumber") &&
        document.hasValue("FilterProjectDescription") &&
        (!document.getValue("FilterInnerOrderId").isNull() ||
         !document.getValue("FilterProjectNumber").isNull() ||
         !document.getValue("FilterProjectDescription").isNull() ||
         !document.getValue("FilterJobDescription").isNull() ||
         !document.getValue("FilterJobNumber").isNull());
  }

  /**
   * Returns null when extra filters are off, so getFreeJobs receives no expression. Otherwise it
   * ANDs one ContainsText test per filled field, three on the job's project and two on the job
   * itself. Example: project number "12" and job description "test" give and(Project.Number
   * contains "12", Description contains "test").
   */
  private QueryExpression getExtraFilterExpression() {
    QueryExpression expression = null;
    if (extraFilters) {
      List<QueryExpression> subExpressions = new ArrayList<>();
      Document document = getDocument();
      if (document.hasValue("FilterInnerOrderId") &&
          document.hasValue("FilterProjectNumber") &&
          document.hasValue("FilterProjectDescription"))
      {
        Value filterInnerOrderId = document.getValue("FilterInnerOrderId");
        Value filterProjectNumber = document.getValue("FilterProjectNumber");
        Value filterProjectDescription = document.getValue("FilterProjectDescription");
        Value filterJobDescription = document.getValue("FilterJobDescription");
        Value filterJobNumber = document.getValue("FilterJobNumber");

        if (!filterInnerOrderId.isNull()) {
          subExpressions.add(Query.exp(
              "Project.InnerOrderId2", Comparator.Type.ContainsText, filterInnerOrderId));
        }
        if (!filterProjectNumber.isNull()) {
          subExpressions.add(Query.exp(
              "Project.Number", Comparator.Type.ContainsText, filterProjectNumber));
        }
        if (!filterProjectDescription.isNull()) {
          subExpressions.add(Query.exp(
              "Project.Description", Comparator.Type.ContainsText, filterProjectDescription));
        }
        if (!filterJobDescription.isNull()) {
          subExpressions.add(Query.exp(
              "Description", Comparator.Type.ContainsText, filterJobDescription));
        }
        if (!filterJobNumber.isNull()) {
          subExpressions.add(Query.exp(
              "Number", Comparator.Type.ContainsText, filterJobNumber));
        }
      }
      // The AND is built even when no filter field is filled or present, so the expression may
      // wrap an empty list.
      expression = new QueryExpression(Query.and(subExpressions));
    }
    return expression;
  }

}
