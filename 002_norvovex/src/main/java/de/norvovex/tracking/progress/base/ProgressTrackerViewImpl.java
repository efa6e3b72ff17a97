/*
 * Builds and runs an editable progress table for the jobs or processes of a model. Each model row
 * becomes a set of document fields named like "State_3" or "PlannedTime_3". These are shown either
 * as components laid out cell by cell on a Geometry grid or, when the editor grid is configured,
 * repacked into one collection of row documents grouped by project. setup clears the view and
 * writes a header, one row per model entry with a project sum row wherever the project changes,
 * and a total row; every createRow call must finish before the total row reads the sums they
 * collected in sumMap. confirm reads edited fields back, first copying them out of the grid rows
 * when the grid is used. It then checks booking periods and zero forecasts, hands the values to
 * the model and rebuilds with setup; save runs confirm, then the model save and a reload.
 */
package de.norvovex.tracking.progress.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.DurationFormat;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.calendar.Calendar;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.tracking.progress.ProgressTrackerConfig;
import de.norvovex.tracking.progress.ProgressTrackerModel;
import de.norvovex.tracking.progress.ProgressTrackerView;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * View controller for the progress tracker; it owns the field layout of the view's document and
 * translates between those fields and the ProgressTrackerModel.
 */
public class ProgressTrackerViewImpl implements ProgressTrackerView {


   /**
    * The view's document taken in the constructor; every row, sum and setting field is written
    * into it and read back from it in confirm.
    */
   private Document        document;
   /**
    * Prefixes for time columns: each row field is "<prefix>_<index>", each project sum field is
    * "<prefix>_Project_<id>", and the bare prefix is the sumMap key for the column total.
    */
   private final static String TIME_TO_COMPLETION_FIELD = "TimeToCompletion";
   private final static String PLANNED_TIME_FIELD = "PlannedTime";
   private final static String TARGET_TIME_FIELD = "TargetTime";
   private final static String TRACKED_TIME_FIELD = "TrackedTime";
   private final static String LAST_TIME_TO_COMPLETION_FIELD = "LastTimeToCompletion";
   /**
    * Decimal places for the percent and hour displays, also used to round the time-to-completion
    * entered in confirm.
    */
   private final static int PRECISION = 2;

   /**
    * Projects met while building rows; at the last row its size decides whether a closing project
    * sum row is added.
    */
   private Set<Project>   projectsEncountered  = new HashSet<Project>();
   /**
    * English captions keyed by internal column name, used for header labels and, after "WithLink"
    * is stripped, for editor grid column captions.
    */
   private Map<String, String> columnCaptions = new HashMap<String, String>(); 
   /**
    * Fallback format for the last state when no locale number format exists, e.g. a state of 0.5
    * becomes "50.00".
    */
   private NumberFormat percentFormat = new DecimalFormat("0.00");


   
   // View variablen
   private ProgressTrackerModel model;
   /**
    * Set through setView, so the action listener and GUI level are applied whenever the view is
    * replaced.
    */
   private View view;
   private ProgressTrackerConfig config;
   /**
    * Module settings from the config; only its "StateDisabled" flag is read, and a null document
    * counts as not disabled.
    */
   private Document moduleConfig;
   private VisualConfig visualConfig;
   /**
    * Loaded from ProgressTracker.rav in the constructor and installed into the view at each setup.
    */
   private RapidView rapidView;
   
   /**
    * Running sums in hours. Totals are keyed by column name, project sums by column name plus
    * "_Project_" plus the project id. setup replaces the map, createRow and makeDurationField fill
    * it, and the sum rows read it. Example: two jobs of project 7 planned at 3 h and 5 h give
    * "PlannedTime_Project_7" = 8.0 and "PlannedTime" = 8.0.
    */
   private HashMap<String, Double> sumMap = new HashMap<String, Double>();

   
   /**
    * When true, the row fields are repacked into an editor grid collection and the GUI level is
    * left unchanged.
    */
   private boolean useEditorGrid;

   /**
    * Name of the grid field in the rav definitions; jobs and processes use different grid
    * definitions.
    */
   private String editorGrid;
   /**
    * Table name under which every header, row and sum component is added to the view.
    */
   private String tableName = "RowsTable";

   private Application application;

   /**
    * Hours per working day used for day/hour conversion in the grid; stays 8 unless the calendar
    * gives a positive value.
    */
   private double workingHoursDay = 8;

   /**
    * Locale number format of the application, used for the last state text and for formatted
    * durations.
    */
   private NumberFormat userNumberFormat;

   /**
    * Set by confirm when a closed booking period stops it, so that save knows to skip the model
    * save.
    */
   private boolean confirmRejected;
   
   
   /**
    * Wires model, view and configs, reads the calendar's working hours and loads the rav layout.
    * The view is not filled yet; setup must be called for that.
    */
   public ProgressTrackerViewImpl(ProgressTrackerModel model, View view, ProgressTrackerConfig config, VisualConfig visualConfig) {
      this.document = view.getDocument();
      this.model = model;
      this.config = config;
      this.visualConfig = visualConfig;
      this.useEditorGrid = config.useEditorGrid();
      this.moduleConfig = config.getModuleConfig();
      
      this.application = view.getApplication();

      // A fresh uid entity gives each tracker view its own ref; under gui5 the view is put into
      // the commit buffer only if no entry exists for that ref yet.
      Gui5Ref ref = new Gui5Ref("ProgressTrackerView", View.createUidRef().getEntity());
      view.setRef(ref);
      if (application.gui5()) {
         CommitBuffer commitBuffer = ((Gui5Application) application).getCommitBuffer();
         if (commitBuffer.get(ref) == null) {
            commitBuffer.put(view);
         }
      }
      
      // Number format of the application locale, e.g. decimal comma or point in the last state
      // column.
      userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());
      
      // Arbeitsstunden pro Tag holen
      Projectile projectile = ProjectileImpl.getInstance ( application );
      // Working hours come from the calendar of the branch named in the projectile config; without
      // a calendar the default of 8 stays.
      Calendar calendar = projectile.getCalendar(projectile.getConfig().getFiliale());
      if(calendar != null){
         workingHoursDay = calendar.getWorkingHoursDay();
      }
      // A zero or negative calendar value would break day/hour conversions, so it falls back to 8.
      if(workingHoursDay <= 0){
         workingHoursDay = 8;
      }
      
      // Job rows have an extra Employee column, hence their own grid definition.
      if(model.getEntityType() == EntityType.JOB){
         editorGrid = "RowsTableGridJob";
      }
      else{
         editorGrid = "RowsTableGrid";
      }
      
      // Keys match the column part of the field names built in createRow, so the grid can look up
      // captions from column names.
      columnCaptions.put("Remove", "Remove estimation");
      columnCaptions.put("LastEstimationDate", "Last estimation");
      columnCaptions.put("LastState", "Last State of completion");
      columnCaptions.put("LastTimeToCompletion", "Last Time-To-Completion");
      columnCaptions.put("Date", "Estimation date");
      columnCaptions.put("State", "State of completion");
      columnCaptions.put("TrackedTime", "Tracked time");
      columnCaptions.put("TimeToCompletion", "Time-To-Completion");
      columnCaptions.put("PlannedTime", "Planned time");
      columnCaptions.put("TargetTime", "Target time");
      columnCaptions.put("Job", "Job");
      columnCaptions.put("Employee", "Employee");
      columnCaptions.put("Process", "Process");
      columnCaptions.put("Project", "Project");
      
      // Must come after useEditorGrid is assigned, because setView reads it to decide on the GUI
      // level.
      setView(view);
      
      try {
         // The grid definition is only requested from the rav file when the editor grid is in use.
         Set<String> ravDefinitions = new HashSet<String>();
         if(useEditorGrid){
            ravDefinitions.add(editorGrid);
         }
         rapidView = new RapidView(application, this, "ProgressTracker.rav", ravDefinitions );
      } catch (IOException ex) {
         // A missing or unreadable rav file makes the view unusable, so the IOException is
         // rethrown unchecked with its message.
         throw new RuntimeException("Cannot load rav file: ProgressTracker.rav. Reason: " + ex.getMessage());
      }
   }
   

   
   @Override
   public void setup() {
      // Rebuilds from scratch: all components and document fields go away, so every field name
      // must be written again below.
      view.clear();
      view.getDocument(true).clear();

      // A new map keeps sums from a previous build (e.g. before confirm) from being added twice.
      sumMap = new HashMap<String, Double>();
      
      // DurationFormat im Document setzen
      document.addValue("DurationFormat", new Value((int)config.getDurationFormat()), false);
      // Collection "DurationFormats" für das Eingabefeld DurationFormat setzen
      document.setProperty("DurationFormat", "Collection", Value.create("DurationFormats"));
      // Bei Änderung des DurationFormat die Confirm-Aktion auslösen
      document.setProperty("DurationFormat", "OnConfirm", Value.create("actionEvent:Confirm"));

      
      // rav installieren (rav nach view bringen)
      rapidView.install(view);

      // RavDocument füllen bzw. Komponenten gemäss vorhandene Elemente einsetzen
      Geometry pos = new Geometry(1, 1, 0, 0);
      // Header
      createHeaderOrSum(pos, tableName, true);
      // The caller's pos only moves here; createHeaderOrSum only reassigns its own copy of the
      // reference.
      pos = pos.newLine();
      // Daten
      for (int i = 0; i < model.size(); i++) {
         // createRow returns the position of its last line, which may be a project sum row
         // inserted after the data row.
         pos = createRow(i, pos, tableName);
         pos = pos.newLine();
      }
      // Summen
      createHeaderOrSum(pos, tableName, false);


      // Only after all row fields exist can the grid be built from them, since generateEditorGrid
      // walks the document's fields.
      if (useEditorGrid) {
         // Collection für durationFormat auf nur h festlegen
         // für Formatierung der Sum Spalten werden später Value-Formate gesetzt (siehe generateColumnConfig)
         generateEditorGrid();
      }
      

      // Marks the freshly built state as the baseline, so rebuilding itself does not count as a
      // change.
      model.setUnchanged();
   }



   /**
    * Writes either the header row or the total row. Its columns follow the same order as createRow
    * and createProjectSum: entity column(s), optional State, optional TimeToCompletion, planned,
    * target, tracked, remove, last date, last state, last time-to-completion, date. In the total
    * row the duration cells are labels showing column totals from sumMap; passing no sum name
    * keeps them from being added to any sum.
    */
   private void createHeaderOrSum(Geometry pos, String table, boolean isHeader) {
      //Feld- und Objektvariablen
      ViewComponent c;
      // Header and total rows share the list header color.
      Color color = visualConfig.getListHeaderColor();
      
      //Spalten mit Job und Employee
      if(model.getEntityType() == EntityType.JOB){
         
         // Spalte mit Job
         if(isHeader){
            // Job tables start with Job and Employee columns; process tables have a single Process
            // column.
            c = view.addLabel(pos, columnCaptions.get("Job"), table);
         }else{
            //Summen Text
            c = view.addLabel(pos, "Total", table);
         }
         c.setBackgroundColor(color);
         pos = pos.next();
         
         // Spalte mit Employee
         if(isHeader){
            c = view.addLabel(pos, columnCaptions.get("Employee"), table);
         }else{
            // Leer bei Employee
            c = view.addLabel(pos, "", table);
         }
         c.setBackgroundColor(color);
         pos = pos.next();         
      }
      // Process
      else{
         if(isHeader){
            c = view.addLabel(pos, columnCaptions.get("Process"), table);
         }else{
            //Summen Text
            c = view.addLabel(pos, "Total", table);
         }
         c.setBackgroundColor(color);
         pos = pos.next();
      }

      //Progress
      if(config.getShowProgressInProgressTracker()){
         if(isHeader){
            c = view.addLabel(pos, columnCaptions.get("State"), table);
         }else{
            //Leer bei Progress
            c = view.addLabel(pos, "", table);
         }
         c.setBackgroundColor(color);
         pos = pos.next();
      }
         
      //TimeToCompletion
      if(config.getShowTimeToCompletionInProgressTracker()){
         if(isHeader){
            c = view.addLabel(pos, columnCaptions.get("TimeToCompletion"), table);
         }
         else{
            // Bei Summen Zeile: leer TimeToCompletion
            c = view.addLabel(pos, "", table); 
         }
         c.setBackgroundColor(color);
         pos = pos.next();
      }
         

      //PlannedTime
      if(isHeader){
         c = view.addLabel(pos, columnCaptions.get("PlannedTime"), table);
         c.setBackgroundColor(color);
      }
      else{
         // The total comes from sumMap; with no model rows it is null and the cell gets the same
         // placeholder value as a missing duration.
         makeDurationField("PlannedTime", null, sumMap.get("PlannedTime"), false, color, table, pos);
      }
      pos = pos.next();

      //TargetTime
      if(isHeader){
         c = view.addLabel(pos, columnCaptions.get("TargetTime"), table);
      }
      else{
         makeDurationField("TargetTime", null, sumMap.get("TargetTime"), false, color, table, pos);
      }
      c.setBackgroundColor(color);
      pos = pos.next();
      
      //TrackedTime
      if(isHeader){
         c = view.addLabel(pos, columnCaptions.get("TrackedTime"), table);
         
      }
      else{
         makeDurationField("TrackedTime", null, sumMap.get("TrackedTime"), false, color, table, pos);
      } 
      c.setBackgroundColor(color);
      pos = pos.next();

      //Remove Estimation (in Header) respectively empty space (in sum row)
      if(isHeader){
         // The remove, last date and last state columns have no total, so the total row leaves
         // them blank.
         c = view.addLabel(pos, columnCaptions.get("Remove"), table);
      }
      else{
         c = view.addLabel(pos, "", table);
      }
      c.setBackgroundColor(color);
      pos = pos.next();

      //Last estimation date (in Header) respectively empty space (in sum row)
      if(isHeader){
         c = view.addLabel(pos, columnCaptions.get("LastEstimationDate"), table);
      }
      else{
         c = view.addLabel(pos, "", table);
      }
      c.setBackgroundColor(color);
      pos = pos.next();

      //Last state of completion (in Header) respectively empty space (in sum row)
      if(isHeader){
         c = view.addLabel(pos, columnCaptions.get("LastState"), table);
      }
      else{
         c = view.addLabel(pos, "", table); 
      }
      c.setBackgroundColor(color);
      pos = pos.next();

      //Last TimeToCompletion (in Header) respectively summed up LastTimeToCompletion
      if(isHeader){
         c = view.addLabel(pos, columnCaptions.get("LastTimeToCompletion"), table);
      }
      else{
         // Only LastTimeToCompletion gets a total among the "last" columns.
         makeDurationField("LastTimeToCompletion", null, sumMap.get("LastTimeToCompletion"), false, color, table, pos);
      }
      c.setBackgroundColor(color);
      pos = pos.next();

      //Estimation date (in Header) respectively empty space (in sum row)
      if(isHeader){
         c = view.addLabel(pos, columnCaptions.get("Date"), table);
      }
      else{
         c = view.addLabel(pos, "", table);
      }
      c.setBackgroundColor(color);
      pos = pos.next();
   }



   /**
    * Summenzeile eines Projekts mit dem Link zum Projekt in der ersten Spalte
    */
   private void createProjectSum(Geometry pos, String table, Project project){
      // Adds a sum row for one project, with a disabled link to the project in the first column.
      // Its fields are named "<column>_Project_<id>"; the "_Project_" part keeps
      // generateEditorGrid from treating them as grid rows, while getSumForEditorGrid reads them
      // back as group sums. Planned, target and tracked sums are always shown; last
      // time-to-completion shows the sum of only the rows that had a value.
      Color color = visualConfig.getListHeaderColor();
      String key = "_Project_" + project.getId();
      
      String fieldName = key;
      Document projectDocument = ((ProjectDocument)project).getDocument();
      // Disabled so the project link is displayed but cannot be edited.
      document.addValue(fieldName, Value.create(projectDocument.createDocumentLink()), false);
      document.setProperty(fieldName, "Enabled", Value.create(false));
      ViewComponent c = view.addField(pos, fieldName, table);
      c.setBackgroundColor(color);
      pos = pos.next();

      //bei Job die Employee Spalte leer lassen
      if(model.getEntityType() == EntityType.JOB){
         // Blank cells keep the sum row aligned with the optional columns of the data rows.
         c = view.addLabel(pos, "", table);
         c.setBackgroundColor(color);
         pos = pos.next();
      }

      //Progress wird nicht dargestellt
      if(config.getShowProgressInProgressTracker()){
         c = view.addLabel(pos, "", table);
         c.setBackgroundColor(color);
         pos = pos.next();
      }

      //TimeToCompletion wir nicht dargestellt
      if(config.getShowTimeToCompletionInProgressTracker()){
         c = view.addLabel(pos, "", table);
         c.setBackgroundColor(color);
         pos = pos.next();
      }
      
      // Planed Time
      makeDurationField("PlannedTime" + key, null, sumMap.get("PlannedTime" + key), false, color, table, pos);
      pos = pos.next();
      
      // Target Time
      makeDurationField("TargetTime" + key, null, sumMap.get("TargetTime" + key), false, color, table, pos);
      pos = pos.next();

      // Tracked Time
      makeDurationField("TrackedTime" + key, null, sumMap.get("TrackedTime" + key), false, color, table, pos);
      c.setBackgroundColor(color);
      pos = pos.next();

      // Nächste drei spalten bleiben leer
      
      // Leere Spalte für Remove Estimation
      c = view.addLabel(pos, "", table);
      c.setBackgroundColor(color);
      pos = pos.next();
      
      // Leere Spalte für Last Estimation Date
      c = view.addLabel(pos, "", table);
      c.setBackgroundColor(color);
      pos = pos.next();
      
      // Leere Spalte für Last state
      c = view.addLabel(pos, "", table);
      c.setBackgroundColor(color);
      pos = pos.next();
      
      //LastTimeToCompletion
      makeDurationField("LastTimeToCompletion" + key, null, sumMap.get("LastTimeToCompletion" + key), false, color, table, pos);
      c.setBackgroundColor(color);
      pos = pos.next();

      // Leere Spalte für Date
      c = view.addLabel(pos, "", table);
      c.setBackgroundColor(color);
      pos = pos.next();
   }


   /*
    * Zeile wird erzeugt
    */
   private Geometry createRow(int index, Geometry pos, String table) {

      //Shaded Farben 
      Color color;
      // Writes one data row and returns the position of its last line. Each cell's value is stored
      // as "<column>_<index>" in the document, and project sums and column totals are collected
      // along the way. When the next row belongs to another project, or this is the last row, a
      // project sum row follows. Rows alternate colors: even indexes use shade 1, odd ones shade
      // 2.
      color = (index % 2 == 0) ? visualConfig.getShaded1Color() : visualConfig.getShaded2Color();

      //Feld- und Objektvariablen
      ViewComponent c;
      String fieldName;
      Double state;
      // The entity is cast to Job or Process from the model's entity type, so the model must hold
      // only entities of that type.
      Entity entity = model.getEntity(index);
      Project project = null;
      double plannedTime = 0;
      double targetTime = 0;
      double trackedTime = 0;
      
   
      //Spalte mit Job oder Process und Project in der Spalte

      
      // Spalten bei Job
      if(model.getEntityType() == EntityType.JOB)
      {
         // Spalte mit Job (jetzt mit Link)
         String jobFieldName = "Job_" + index;
         // The job cell is a disabled link field, so in the grid it becomes the JobWithLink
         // column.
         Document jobDocument = ((Job)entity).getDocument();
         document.addValue(jobFieldName, Value.create(jobDocument.createDocumentLink()), false);
         document.setProperty(jobFieldName, "Enabled", Value.create(false));
         ViewComponent jobComponent = view.addField(pos, jobFieldName, table);
         jobComponent.setBackgroundColor(color);
         pos = pos.next();

         // Spalte mit Employee
         jobFieldName = "Employee_" + index;
         // The employee caption is stored as a field so the grid gets an Employee column, and it
         // is also shown as a plain label.
         String employeeCaption = ((Job)entity).getEmployee().getCaption(false);
         document.addValue(jobFieldName, employeeCaption);
         document.setProperty(jobFieldName, "Enabled", Value.create(false));
         jobComponent = view.addLabel(pos, employeeCaption, table);
         jobComponent.setBackgroundColor(color);
         pos = pos.next();
         
         // Planned, target and tracked hours come from the entity, not the model; they are
         // read-only in this view.
         plannedTime = ((Job)entity).getEstimatedTime();
         targetTime = ((Job)entity).getTargetTime();
         trackedTime = ((Job)entity).getActualTime();
         project = ((Job)entity).getProject();
      }
      // Spalte bei Process
      else
      {
         // Spalte Process (jetzt mit Link)
         fieldName = "Process_" + index;
         // Process cells link by id into the "Default" store, so the grid can open the process
         // from the link.
         DocumentLink processLink = new DocumentLink("Default", "Process", new Value(entity.getId()));
         document.addValue(fieldName, Value.create(processLink), false);
         document.setProperty(fieldName, "Enabled", Value.create(false));
         c = view.addField(pos, fieldName, table);
         c.setBackgroundColor(color);
         pos = pos.next();

         plannedTime = ((de.norvovex.pmkernel.Process)entity).getEstimatedTime();
         targetTime = ((de.norvovex.pmkernel.Process)entity).getTargetTime();
         trackedTime = ((de.norvovex.pmkernel.Process)entity).getActualTime();         
         project = ((de.norvovex.pmkernel.Process)entity).getProject();
      }

      // State Of Completion 
      Double lastState = model.getLastState(index);
      fieldName = "State_" + index;
      // The model keeps the state as a fraction, the field shows it as percent: 0.25 is stored as
      // 25.0, and a null state gets a placeholder value.
      state = model.getState(index);
      // Interne Speicherung der State: als Double-Wert
      // Darstellung als prozent
       
      document.addValue(fieldName, state == null ? Value.create((byte) 2) : Value.create(state * 100), false);
      document.setProperty(fieldName, "Unit", Value.create("%"));
      document.setProperty(fieldName, "Precision", Value.create(PRECISION));
      document.setProperty(fieldName, "TextColumns", Value.create(5));
	  
      // Completion entry is locked either globally by "StateDisabled" or for a row whose last
      // estimation already reached 100 %.
      boolean disabled = (moduleConfig != null && moduleConfig.hasValue("StateDisabled") && moduleConfig.booleanValue("StateDisabled"));

      if(disabled || (lastState != null && lastState >= 1.0)) {
         document.setProperty(fieldName, "Enabled", Value.create("0"));
      }

      if(config.getShowProgressInProgressTracker()){
         c = view.addField(pos, fieldName, table);
         c.setBackgroundColor(color);
         c.setListMode(true);
         pos = pos.next();         
      }
      else{
         // A hidden state field stays in the document, so confirm still reads it, but
         // generateEditorGrid skips it as invisible.
         document.setProperty(fieldName, "Visible", Value.create("0"));
      }

      
      // TIME TO COMPLETION
      String sumFieldName = TIME_TO_COMPLETION_FIELD;
      fieldName = sumFieldName+"_"+index;
      // Time to completion is the only editable duration; it is added to the column total but gets
      // no project sum.
      Double timeToCompletion = model.getTimeToCompletion(index);

      // Summen pro Projekt speichern
      if(project != null)
      {
         // Project sums are accumulated before the sum row is built, because createProjectSum only
         // reads sumMap.
         projectsEncountered.add(project); //die neuen Projekte aufnehmen
         String key = "_Project_" + project.getId();
         String rest_key;
         
         
         // Wenn der Wert für LastTimeToCompletion gefüllt ist,
         // wird er in die Summe für das entsprechende Projekt aufsummiert
         rest_key = LAST_TIME_TO_COMPLETION_FIELD+key;
         // Rows without a last time-to-completion add nothing, so the project sum covers only rows
         // that have one.
         Double lastTimeToCompletion = model.getLastTimeToCompletion(index);

         if (lastTimeToCompletion != null) {
            Double timeToCompletionSum = new Double(0);

            if(sumMap.containsKey(rest_key)){//schon vorhanden 
               timeToCompletionSum = sumMap.get(rest_key);
            }
            timeToCompletionSum = new Double(timeToCompletionSum + lastTimeToCompletion);
            sumMap.put(rest_key, timeToCompletionSum);         
         }


         //PlannedTime
         rest_key = PLANNED_TIME_FIELD + key;
         // Planned, target and tracked sums start at 0 for a new project and add each row's value,
         // zeros included.
         Double plannedTimeSum = new Double(0);//standardmäßige Initialisierung als 0
         if(sumMap.containsKey(rest_key)){//schon vorhanden
            plannedTimeSum = sumMap.get(rest_key);
         }
         plannedTimeSum = new Double(plannedTimeSum + plannedTime);
         sumMap.put(rest_key, plannedTimeSum);         

         
         //TargetTime
         rest_key = TARGET_TIME_FIELD + key;
         Double targetTimeSum = new Double(0);
         if(sumMap.containsKey(rest_key)){ //schon vorhanden
            targetTimeSum = sumMap.get(rest_key);
         }
         targetTimeSum = new Double(targetTimeSum + targetTime);
         sumMap.put(rest_key, targetTimeSum);
         
         //TrackedTime
         rest_key = TRACKED_TIME_FIELD + key;
         Double trackedTimeSum = new Double(0);
         if(sumMap.containsKey(rest_key)){
            trackedTimeSum = sumMap.get(rest_key);
         }
         trackedTimeSum = new Double(trackedTimeSum + trackedTime);
         sumMap.put(rest_key, trackedTimeSum);
      }
         
      if(config.getShowTimeToCompletionInProgressTracker()){
         // Editable field; the value is also added to the TimeToCompletion total.
         makeDurationField(fieldName, sumFieldName, timeToCompletion, true, color, table, pos);
         pos = pos.next();
      }         
      else{
         // Written with no position so the value exists for confirm and totals but no component is
         // shown; it is then hidden.
         makeDurationField(fieldName, sumFieldName, timeToCompletion, true, color, table, null);
         // wenn TimeToCompletion nicht angezeigt werden soll ... ausblenden
         document.setProperty(fieldName, "Visible", Value.create("0"));
      }

      // A row finished at 100 % cannot take a new forecast.
      if(lastState != null && lastState >= 1.0) {
         document.setProperty(fieldName, "Enabled", Value.create("0"));
      }
      
      
      
      // PLANNED TIME
      sumFieldName = PLANNED_TIME_FIELD;
      fieldName = sumFieldName+"_"+index;
      // Read-only durations are added to their totals and shown as text labels by
      // makeDurationField.
      makeDurationField(fieldName, sumFieldName, new Double(plannedTime), false, color, table, pos);
      pos = pos.next();


      //TARGET TIME
      sumFieldName = TARGET_TIME_FIELD;
      fieldName = sumFieldName+"_"+index;
      makeDurationField(fieldName, sumFieldName, new Double(targetTime), false, color, table, pos);
      pos = pos.next();
      
      
      // TRACKED TIME
      sumFieldName = TRACKED_TIME_FIELD;
      fieldName = sumFieldName+"_"+index;
      makeDurationField(fieldName, sumFieldName, new Double(trackedTime), false, color, table, pos);
      pos = pos.next();
         
      
      // REMOVE LATEST ESTIMATION
      fieldName = "Remove" + "_" + index;

      // The remove checkbox exists only for rows with a previous estimation; other rows get a
      // disabled placeholder value and an empty cell.
      if (model.getLastEstimationDate(index) != null) {
         document.addValue(fieldName, Value.create(model.getRemove(index)), false);
         c = view.addField(pos, fieldName, table);
      } else {
         document.addValue(fieldName, Value.create((byte) 3), false);
         document.setProperty(fieldName, "Enabled", Value.create(false));
         c = view.addSpace(pos,table);
      }
      c.setBackgroundColor(color);
      c.setListMode(true);
      pos = pos.next();

      
      // LAST ESTIMATION DATE
      Date lastDate = model.getLastEstimationDate(index);
      // The last estimation date is stored as a date value for the grid, but shown as a
      // right-aligned text label in list mode.
      fieldName = "LastEstimationDate_" + index;
      document.addValue(fieldName, lastDate == null ? Value.create((byte) 4) : new Value(new DateTime(lastDate), Value.TYPE_DATE)
            , false);
      document.setProperty(fieldName, "Enabled", Value.create(false));
      String dateFormatted = lastDate == null ? "" : new DateTime(lastDate).getDateString();
      
      c = view.addLabel(pos, dateFormatted, table);
      ((LabelComponent) c).setHAlign(HAlign.RIGHT);
      c.setBackgroundColor(color);
      pos = pos.next();
      
      
      // LAST STATE OF COMPLETION
      fieldName = "LastState_" + index;
      // Last state is shown as formatted text, e.g. 0.5 becomes "50" in the locale format.
      String value = "";

      if(lastState!=null){
        if(userNumberFormat != null){
           value = userNumberFormat.format(lastState * 100);
        }
        else{
           value = percentFormat.format(lastState * 100);
        }
      }
      String stateFormatted = value;
      // The " %" suffix is only added in list mode; grid columns carry " [%]" in their caption
      // instead.
      stateFormatted = useEditorGrid ? stateFormatted : stateFormatted + " %";
      
      document.addValue(fieldName, stateFormatted, false);
      document.setProperty(fieldName, "Enabled", Value.create(false));
      c = view.addLabel(pos, stateFormatted, table);
      ((LabelComponent) c).setHAlign(HAlign.RIGHT);
      c.setBackgroundColor(color);
      pos = pos.next();

      
      // LAST TIME TO COMPETION
      sumFieldName = LAST_TIME_TO_COMPLETION_FIELD;
      fieldName = sumFieldName+"_"+index;
      // Only added to the LastTimeToCompletion total here; its project sum was handled above.
      Double lastTimeToCompletion = model.getLastTimeToCompletion(index);
      makeDurationField(fieldName, sumFieldName, lastTimeToCompletion, false, color, table, pos);
      pos = pos.next();
      

      // DATE
      fieldName = "Date_" + index;
      // The estimation date is an editable field; a null date gets a placeholder value.
      Date date = model.getDate(index);
      document.addValue(fieldName, date == null ? Value.create((byte) 4) : new Value(new DateTime(date), Value.TYPE_DATE)
            , false);
      c = view.addField(pos, fieldName, table);
      c.setBackgroundColor(color);
      c.setListMode(true);
      pos = pos.next();

      
      
      //Projektsumme pruefen
      // Summen Zeile für Projekt, wenn sich das Projekt beim nächsten Eintrag änder
      // bzw. nach dem Letzten Eintrag
      if(index < model.size()-1) 
      {
         //Eintrag nach dem aktuellen muss Process oder Job sein
         Entity nextEntity = model.getEntity(index+1);
         
         // A project sum row is written when the next row's project id differs. The sum holds
         // everything summed for this project so far, so it covers all of its rows only when the
         // model lists them next to each other.
         Project nextProject = null;
         if(model.getEntityType() == EntityType.JOB){ //Job?
            nextProject = ((Job)nextEntity).getProject();
         }
         else{ //Process?
            nextProject = ((de.norvovex.pmkernel.Process)nextEntity).getProject();
         }
         
         if(!project.getId().equals(nextProject.getId())){// nur wennn sich die Projekte ändern
            pos = pos.newLine();
            createProjectSum(pos, table, project);
         }
      }
      // Letzter Eintrag
      else{
         // For the last row, list mode adds a closing project sum only when more than one project
         // was seen, since with one project it would repeat the total row. Grid mode needs it even
         // for one project, because the group sums read the project sum fields.
         int max = 1;
         if(useEditorGrid){
            max = 0;
         }
         if(projectsEncountered.size() > max){
            pos = pos.newLine();
            createProjectSum(pos, table, project);
         }
      }

      // The caller starts its next line from here, below any project sum row just added.
      return pos;
   }
   

   @Override
   public View getView() {
      return view;
   }

   @Override
   public void setView(View view) {
      // View actions are passed to this object through the helper.
      this.view = view;
      view.setActionListener(new ActionListenerHelper(this));
      // Level three is only set for list mode; the editor grid keeps the view's own level.
      if(!useEditorGrid){
         view.setGuiLevel(GuiLevel.THREE);
      }
   }

   /**
    * Confirms the edits, then saves the model and reloads. The system property
    * "bsm.consolidator.active.progress.tracker" (default "1") decides whether the time tracking
    * consolidator is switched off for the current transaction while saving.
    */
   public void save(ActionEvent actionEvent, View view) {
      if(!Value.toBoolean(System.getProperty("bsm.consolidator.active.progress.tracker", "1")))
            TimeTrackingConsolidator.setActive(false, application.currentTransaction());
      try {

         // The edits must reach the model before the save, since model.save only writes what
         // confirm handed over.
         confirm(actionEvent, view);
         // A closed booking period has already shown its dialog; nothing is saved, but the finally
         // block still runs.
         if (confirmRejected) {
            return;
         }
         try {
            // Save errors are shown in the view, and the reload below runs anyway.
            model.save();
         } catch (DatastoreException ex) {
            view.show(ex);
         } catch (ApplicationException ex) {
            view.show(ex);
         }
         reload(actionEvent, view);
      } finally {
         // Runs on every exit, including the early return, and sets the consolidator active
         // whether or not it was switched off.
         TimeTrackingConsolidator.setActive(true, application.currentTransaction());
      }
   }


   public void reload(ActionEvent actionEvent, View view) {
      // The model is reloaded before setup so the rebuilt fields show the stored data.
      model.reload();
      setup();
      view.redisplay();
   }


   /**
    * Confirm action, die richtige Zeilen werden in dem Modell aktualisiert 
    * 
    */
   public void confirm(ActionEvent actionEvent, View view) {

      // Reset first so a rejection from an earlier call does not block this one.
      confirmRejected = false;
   
      // Default log for this pass; replaced by the view's own log when one exists at the time an
      // error is logged.
      MemoryLog log = new SimpleMemoryLog(application);

      //Schleife um durch alle Zeilen durchzugehen
      for (int i = 0; i < model.size(); i++)
      {
         // Remove
         String fieldName = "Remove";
         // Copies each edited cell into the model row by row; in grid mode each value is first
         // copied from the grid row into the document field. Rows without a Remove value are set
         // to false.
         if (document.hasValue( fieldName + "_" + i)) {
            setFromEditorGrid(fieldName, i);
            model.setRemove(i, document.booleanValue(fieldName + "_" + i));
         }
         else{
            model.setRemove(i, false);
         }

         // DATE
         fieldName = "Date";
         setFromEditorGrid(fieldName, i);
         // A missing date reaches the model as null.
         DateTime date = document.dateValue(fieldName + "_" + i);
         model.setDate(i, date == null ? null : date.getTime());
         
         //Dates
         Query query = new Query();
         // All booking periods are queried with access control off, once for each row.
         query.setDocumentType("BookingPeriod");
         query.setAccessControl(false);
         CollectionDocument result = application.performQuery(query);


         if(result != null && result.getDocumentCount() > 0)
         {
            for(Document bookingPeriod : result)//Alle BookingPeriod
            {
               DateTime bookingDate = bookingPeriod.dateValue("DateEnd");//Schlusszeitpunkt einer BookingPeriod
               // Sets the day of month of the period end to 1 before comparing. If the row date is
               // not later than that, the whole confirm stops: no model.confirm and no redisplay,
               // and rows already copied into the model stay as they are.
               bookingDate.set(java.util.Calendar.DAY_OF_MONTH, 1); 

               if(bookingDate.compare(date) >= 0) {
                  // wenn das Datum für die BookingPeriod geschlossen ist bekommt man einen Error
                  // und es wird nichts geschrieben
                  String msg = application.getCaption("Error", "booking period closed");
                  view.showDialog(new ViewDialog((byte) 2, msg, null));

                  // Lets save see that nothing was confirmed; rows already handled keep the values
                  // written into the model.
                  confirmRejected = true;
                  return;
               }
            }
         }
         
         
         
         //Abgeschlossen (state)
         fieldName = "State";
         // Percent is turned back into a fraction: 25 becomes 0.25, and an empty field gives null.
         setFromEditorGrid(fieldName, i);
         if(document.getValue(fieldName + "_" + i).isNull()){
            model.setState(i, null);
         }
         else{
            model.setState(i, new Double(document.floatValue(fieldName + "_" + i)/ 100.0));
         }

         
         //TimeToCompletion
         fieldName = TIME_TO_COMPLETION_FIELD;
         setFromEditorGrid(fieldName, i);
         if(document.getValue(fieldName + "_" + i).isNull()){
            model.setTimeToCompletion(i, null);
         }
         else{
            double rest = document.floatValue(fieldName + "_" + i);
            
            // Rounds to two decimals before the zero check, so e.g. 0.004 h counts as 0.
            rest = Value.round(rest, PRECISION); //premature rounding
            // A forecast of 0 h is refused: an error naming the process or job is logged and the
            // row's time to completion becomes null.
            if(rest != 0d){
               model.setTimeToCompletion(i, new Double(rest));
            }
            else{
               String docType = ""; 
               String jobName = "";
               
               // The row has either a Process or a Job link field, depending on the entity type,
               // and the message uses its caption.
               if(document.hasValue("Process_" + i) && !document.getValue("Process_" + i).isNull()){
                  docType = application.getCaption("Document", "Process");
                  jobName = application.getCaption(document.documentLinkValue("Process_" + i), false);
               }
               else if(document.hasValue("Job_" + i) && !document.getValue("Job_" + i).isNull()){
                  docType = application.getCaption("Document", "Job");
                  jobName = application.getCaption(document.documentLinkValue("Job_" + i), false);
               }
      
               LocalizedString message = 
                  new LocalizedString("TimeTracker", "Forecasting 0h remaining time not allowed. Please close $0 $1 instead", docType, jobName );
               LogView logView = view.getLogView();
               if(logView != null){
                  log = logView.getLog();
               }
               log.log(LogLevel.ERROR, message);
               model.setTimeToCompletion(i, null);
            }
         }
      }

      // DurationFormat des aktuellen Document holen und im ProgressTracker-Konfigurationsobjekt speichern
      config.setDurationFormat((byte)document.intValue("DurationFormat"));

      // The chosen duration format is stored in the config before this call, so the rebuild uses
      // it. setup runs after model.confirm so Enabled flags follow the new states, e.g. a row that
      // reached 100 % becomes locked.
      model.confirm();
      setup(); // damit enabled abgestimmt wird
      view.redisplay();
      // Shows any zero-forecast errors collected above.
      view.showLog(log, false);
   }

   
   /**
    * Writes one duration field in hours and, when pos is given, shows it. With a sum field name
    * the value is added to that total in sumMap; a null duration adds nothing and is stored as a
    * placeholder value. Enabled fields become editable list cells; disabled ones become text
    * labels in the chosen duration format. A null pos writes only the value and properties.
    */
   private void makeDurationField(String fieldName, String sumFieldName, Double duration, boolean enabled, Color color, String table, Geometry pos){
      
      
      if(sumFieldName != null){

         Double oldSum = sumMap.get(sumFieldName);
         if(oldSum == null)
         {
            oldSum = new Double(0.0); // als 0 initialisiert
         }
         if(duration != null)
         {
            oldSum += duration;// in die Summe aufnehmen
         }
         sumMap.put(sumFieldName, oldSum); //in HashMap aktualisieren
      }
      
      document.addValue(fieldName, duration == null ? Value.create((byte) 2) // neuer Wert
            : Value.create(duration.doubleValue()), false);

      //Wenn das DurationFormat H ist:
      if(config.getDurationFormat() == 0){
         // Format 0 shows plain hours with two decimals and unit "h". The other formats use the
         // duration subtype: 1 shows hours, 2 shows days, 3 shows both.
         document.setProperty(fieldName, "Precision", Value.create(PRECISION));
         document.setProperty(fieldName, "Unit", new Value("h"));
         document.setProperty(fieldName, "TextColumns", Value.create(5));
      }
      else{
         document.setProperty(fieldName, "SubType", Value.create("DURATION"));
         document.setProperty(fieldName, "ShowUnit", Value.create(true));
         document.setProperty(fieldName, "ShowHours", Value.create(config.getDurationFormat() == 1 || config.getDurationFormat() == 3));
         document.setProperty(fieldName, "ShowDays", Value.create(config.getDurationFormat() == 2 || config.getDurationFormat() == 3));
      }

      document.setProperty(fieldName, "Enabled", Value.create(enabled));
      
      if(pos != null){
         if(enabled){
            ViewComponent c = view.addField(pos, fieldName, table);
            c.setBackgroundColor(color);
            c.setListMode(true);
         }
         else{
            //in der Summenzeile werden Werte in Text angezeigt werden
            double time = document.doubleValue(fieldName);
            // Labels use the application's per-user hours per day, not the calendar value in the
            // field, which this local name hides.
            double workingHoursDay = application.getUserHoursPerDay();
            Duration duration2 = new Duration(workingHoursDay, time);
            String timeStatement = duration2.format(config.getDurationFormat(), userNumberFormat).toString(application);
            ViewComponent labelComponent = view.addLabel(pos, timeStatement, table);
            labelComponent.setBackgroundColor(color);
         }

      }

   }

   
   /**
    * Erzeugt das EditorGrid aus den Feldern des Dokuments.
    */
   private void generateEditorGrid() {
      
      // Format 3 is not offered in the grid, so it is changed to 2 both in the config and in the
      // DurationFormat field.
      if (config.getDurationFormat() == 3) {
         // Format 3 ist im Grid kein gültiger Wert
         config.setDurationFormat((byte) 2);
         document.setValue("DurationFormat", new Value((int) config.getDurationFormat()));
      }
      
      //Collection für durationFormat ohne Format 3
      String collectionName = "DurationFormatsHoursOnly";
      // A copy of the DurationFormats collection without value 3 is registered under its own name,
      // so the shared collection stays unchanged.
      ValueList durationFormatsHoursOnly = new ValueList(application.getCollectionManager().getCollection("DurationFormats"));
      durationFormatsHoursOnly.remove(Value.create(3));
      application.getCollectionManager().setCollection(collectionName,durationFormatsHoursOnly);
      document.setProperty("DurationFormat", "Collection", collectionName);

      // The grid collection is added after all row fields exist; the loop below only reads fields
      // and writes into the new rows.
      document.addValue(editorGrid, (byte) 7, false);
      
      if (application.gui5()) {
         // Höhe für alle Felder in dieser Gruppe (Tab)
         document.setProperty("_Height", 75);

         // Under gui5 the grid is marked important and full width.
         document.setProperty(editorGrid, "ImportantList", true);
         document.setProperty(editorGrid, "FullWidth", true);
      }

      // CollectionField um Felder nicht enablen zu können
      CollectionField collectionField = new CollectionField(document, editorGrid);
      collectionField.setStyle(ListStyle.EditorGrid);
      collectionField.hideAllTools();
      collectionField.setEnabled(false);
      
      // Werte in die Liste aufnehmen
      ValueList rows = document.collectionValue(editorGrid);
      
      // Die Zeile
      Document row = null;
      // This first row is only a fallback: if no row is created below, generateColumnConfig
      // receives it and finds no columns.
      if (application.gui5()) {
         row = new Document(application);
      }
      else {
         row = new RowDocument(application);
      }
      row.setType("ProgressTrackerRow");
      
      boolean projectSum = false;
      boolean newRow = false;
      int index = -1;
      String fieldName = null;
      String columnName = null;
      

      
      // Durch die Felder iterieren
      for (DocumentField field : document.getFields()){
            // Hidden fields, such as a hidden State or TimeToCompletion, give no grid column.
            if(!field.isVisible()){
               continue;
            }
            fieldName = field.getName();
            
            
            // Fields whose name has no numeric suffix after the last "_" give no column name and
            // are skipped, as are project sum fields.
            columnName = null;
            //Die Zeile mit den Projektsummen nicht berücksichtigen
            if (fieldName.indexOf("_Project_") <= -1) {
               projectSum = false;
               // Spalte Name
               String rowIndex = J.afterLast(fieldName, "_");
               if (rowIndex != null) {
                  try {
                     // The fields are walked in the order createRow wrote them, all of row 0
                     // first. A larger index suffix starts a new grid row: after "Date_0", "Job_1"
                     // opens row 1.
                     int currentIndex = Integer.parseInt(rowIndex);
                     columnName = J.beforeLast(fieldName, "_");
                     
                     //Neue Zeile(nach erstem Spaltennamen)
                     if(currentIndex > index){
                        newRow = true;
                        index = currentIndex;
                     }
                  } catch (NumberFormatException e){
                     // A non-numeric suffix is only logged and the field is skipped.
                     application.log(e);
                  }
               }
            }

            if (columnName != null) {
               // The row document is made when the first column of a new index turns up, so each
               // grid row holds the fields of one model row.
               if (newRow) {
                  if(application.gui5()) {
                     row = new Document(application);
                  } else {
                     row = new RowDocument(application);
                  }
                  row.setType("ProgressTrackerRow");
                  row.setProperty("ProjectSum", projectSum);
                  newRow=false;
                  if(application.gui5()) {
                     // Under gui5 the row is linked at the next list position, and an existing
                     // commit buffer entry for that link gets the row as its document.
                     NewDocumentLink link = new NewDocumentLink(editorGrid, rows.size(), view.getRef(), row);
                     rows.add(link);
                     CommitBuffer commitBuffer = ((Gui5Application)application).getCommitBuffer();
                     CommitBufferEntry entry = commitBuffer.get(new Gui5Ref(link)); 
                     if (entry != null) {
                        entry.getView().setDocument(row);
                     }
                  } else {
                     rows.add(new DocumentLink(row));
                  }
               }
               
               Value value = document.getValue(fieldName);
               // Wenn Value ein Link ist muss auch der Name der Spalte hinzugefügt werden
               if(value.getType() == 8) {
                  Document columnDocument = null;
                  try {
                     // A missing linked document is only logged; the row then gets no project
                     // group or sums.
                     columnDocument = application.load(value.documentLinkValue());
                  } catch (DataNotFoundException e) {
                     application.log(e);
                  }
                  // Job or process rows get their project link in ProjectWithLink, the grouping
                  // column, and the project's sums as text for the group summary.
                  if(columnDocument != null && (columnDocument.getType().equals("Job") || columnDocument.getType().equals("Process" ))) {
                     //Project
                     Value projectValue = columnDocument.getValue("Project");
                     // Without a project link the row stays ungrouped and gets no sums.
                     if(!projectValue.isNull()) {
                        row.addValue("ProjectWithLink", projectValue);
                        Document project = null;
                        try {
                           project = application.load(projectValue.documentLinkValue());
                        } catch (DataNotFoundException e) {
                           application.log(e);
                        }
                        if(project != null) {
                           //Sums
                           String projectId = project.stringValue("Project");
                           // The project id read from the project's "Project" field is used to
                           // find the "_Project_" sum fields; when no such field holds a value the
                           // sum is 0.
                           row.addValue("SumPlannedTime", getSumForEditorGrid(projectId, "PlannedTime") );
                           row.addValue("SumTargetTime", getSumForEditorGrid(projectId, "TargetTime"));
                           row.addValue("SumTrackedTime", getSumForEditorGrid(projectId, "TrackedTime"));
                           row.addValue("SumLastTimeToCompletion", getSumForEditorGrid(projectId, "LastTimeToCompletion") );                        
                        }
                     }
                  }
                  // Wenn in der Spaltenname nicht bereits WithLink enthalten ist: hinzufügen
                  if(!columnName.endsWith("WithLink")) {
                     // Link columns end in "WithLink", e.g. "Job" becomes "JobWithLink", so they
                     // get a link action and their caption is found after the suffix is stripped.
                     columnName += "WithLink";
                  }
               } // Ende Link-Wert
               
               // Beim Value State (Bewertung der aktuellen Restarbeitszeit) muss die Nachkommastelle angepasst werden,
               // dies stellen wir direkt hier ein
               if(columnName.equals("State") && !value.isNull()) {
                  // The percent value is rounded to two decimals for the grid, e.g. 33.3333
                  // becomes 33.33.
                  double state = value.doubleValue();
                  double stateRound = Value.round(state, 2);
                  value = Value.create(stateRound);
               }
               
               // Wenn das DurationFormat Tage ist:
               // Value der Duration-Values umwandeln zu Tagen
               if(!value.isNull() && config.getDurationFormat() == 2 && (columnName.equals("PlannedTime") || columnName.equals("TargetTime") || columnName.equals("TrackedTime") || columnName.equals("LastTimeToCompletion") || columnName.equals("TimeToCompletion") )) {
                  // In day format the grid shows days instead of the stored hours, using
                  // workingHoursDay; setFromEditorGrid converts back when confirming.
                  Duration duration = new Duration(workingHoursDay);
                  duration.setHours(value.doubleValue());
                  value = Value.create(duration.getDays());
               }
               

               // The field's Enabled flag moves to the grid cell, so locked rows stay locked in
               // the grid.
               row.addValue(columnName, value);
               if (application.gui5()) {
                  row.setProperty(columnName, "Enabled", field.isEnabled());
               } else {
                  ((RowDocument) row).setEnabled(columnName, field.isEnabled());
               }
            } // Ende if (columnName != null)

         } //Ende Columns
         
         // The grid component is taken from tab "0", grouped by project with group summaries, with
         // column totals turned off.
         FieldComponent gridField = (FieldComponent)view.getFromTab("0", editorGrid);
         ListConfig listConfig = new ListConfig();
         listConfig.setAllowAddRow(false);
         listConfig.setRowsClickable(true);
         listConfig.setShowCheckBox(false);
         listConfig.setShowIcon(false);
         listConfig.setShowIndex(false);
         listConfig.setGroupField("ProjectWithLink");
         listConfig.setGroupSummary(true);
         listConfig.setHeight(700);
         listConfig.setShowSum(false);
         gridField.setListConfig(listConfig);
         // Columns come from the last row built, so all rows are expected to carry the same column
         // names.
         gridField.setColumnConfig(generateColumnConfig(row));
         
   }
   
   /**
    * Erzeugt die Spaltenkonfiguration aus den Feldern der übergebenen Zeile
    * @param row Zeile, deren Felder die Spalten bilden
    * @return Die erzeugte Konfiguration
    */
   private ColumnConfig generateColumnConfig(Document row){

      // One list column per field of the row, except the Sum fields.
      SimpleColumnConfig scc = new SimpleColumnConfig(application);
      // The view's stored configuration for the grid is reloaded before the new configuration is
      // built.
      view.reloadColumnConfiguration(editorGrid);

      // Legt jede spalte durch
      for (DocumentField field : row.getFields()) {

         String name = field.getName();
         
         // Sum fields only feed the group summary; they get no column of their own.
         if(name.startsWith("Sum")){//Summen Spalten, als Werte Summen taucht nur bei Projekt auf
            continue; //überspringen
         }
         
         ValueFormat valueFormat = null;
         // Duration columns get a value format only for hours (0 industrial, 1 classic); in day
         // format the values were already turned into day numbers.
         if(name.equals("PlannedTime") || name.equals("TargetTime") || name.equals("TrackedTime") || name.equals("LastTimeToCompletion") || name.equals("TimeToCompletion")){            
            if(config.getDurationFormat() == 0){
               valueFormat = new DurationFormat(DurationDisplayStyle.INDUSTRIAL, userNumberFormat);
            }
            else if(config.getDurationFormat() == 1){
               valueFormat = new DurationFormat(DurationDisplayStyle.CLASSIC, userNumberFormat);
            }
         }
         // Column sums cover planned, target, tracked and last time to completion, not the
         // forecast.
         boolean showSum = name.equals("PlannedTime") || name.equals("TargetTime") || name.equals("TrackedTime") || name.equals("LastTimeToCompletion");
         
         // "JobWithLink" looks up the caption for "Job".
         String internalCaption = name.endsWith("WithLink") ? J.beforeLast(name, "WithLink") : name;
         LocalizedString caption = Loc.name(columnCaptions.get(internalCaption));
         // The State and LastState columns hold percent numbers, so their captions get " [%]".
         if(name.equals("State") || name.equals("LastState")){
            caption.append(" [%]");
         }
         ListColumn column = new ListColumn(name, caption, SortOrder.UNSORTED, valueFormat, null, ColumnType.VALUE, null, showSum, EditorType.forField(field, application.gui5()), null);
         // Link columns fire "actionEvent:LinkTo_<column>" when clicked.
         if (name.endsWith("WithLink")) {
            column.setColumnAction("actionEvent:LinkTo_" + name);
         }
         // Nur nach der Project Spalte sortierbar
         column.setSortable(name.equals("ProjectWithLink"));
         // Only the project column can be sorted or has a column menu.
         column.setEnableColumnMenu(name.equals("ProjectWithLink"));
         // Each column is marked server side.
         column.setServerSide(true);
         scc.add(column);
      }
            
      return scc;
   }
   
   /**
    * Opens the document linked in the given column of the grid row that is currently open. A
    * missing document or a display error is only logged.
    */
   public void linkTo(ActionEvent actionEvent, View view, String columnName) {
      
      Value rowValue = CurrentlyOpenedEntry.getValue(application);
      // The open entry is a link to the row document, whose column holds the target link.
      Document row = rowValue.documentLinkValue().checkDocument();
      Value linkValue = row.get(columnName);
      try {
         application.show(application.load(linkValue.documentLinkValue()));
      } catch (DataNotFoundException e) {
         application.log(e);
      } catch (ApplicationException e) {
         application.log(e);
      }
      
   }
   
   /**
    * Copies one cell of grid row index into the document field "<fieldName>_<index>", so confirm
    * can read every row the same way in both modes. Does nothing in list mode or when the row
    * lacks that column. Grid row i must match model row i.
    */
   private void setFromEditorGrid(String fieldName, int index) {
      
      if(useEditorGrid) {
         ValueList gridList = document.collectionValue(editorGrid);
         Document rowDoc = gridList.get(index).documentLinkValue().checkDocument();
         if(rowDoc.hasValue(fieldName)){
            Value value = rowDoc.getValue(fieldName);
            // In day format the grid value is parsed as days and turned back into hours, reversing
            // the conversion in generateEditorGrid.
            if(!value.isNull() && config.getDurationFormat() == 2 && (fieldName.equals("PlannedTime") || fieldName.equals("TargetTime") || fieldName.equals("TrackedTime") || fieldName.equals("LastTimeToCompletion") || fieldName.equals("TimeToCompletion") )) {
               Duration duration = new Duration(workingHoursDay);
               duration.setDays(value.stringValue());
               value = Value.create(duration.getHours());
            }
            document.setValue(fieldName + "_" + index, value);
         }
      }

   }
   
   /**
    * Returns a project sum as text for the grid group summary, read from the project sum field in
    * hours; a missing or null value counts as 0.
    */
   private Value getSumForEditorGrid(String projectId, String fieldName) {
      
      Value sumValue = document.getValue(fieldName + "_Project_" + projectId);
      double sum = 0d;
      if(sumValue != null && !sumValue.isNull()){
         sum = sumValue.doubleValue();
      }
      Duration duration = new Duration(workingHoursDay, sum);
      // Formats the hours in the chosen duration format and keeps only the text before the first
      // space.
      String sumString = J.beforeFirst(duration.format(config.getDurationFormat(), userNumberFormat).toString(), " ");
      return Value.create(sumString);
      
      
   }

}
