/*
 * Lists time-tracking periods (time bits) in a date range, filtered by employees and by jobs or
 * projects, in an editor grid where the user can move them to another job or change their notes.
 * The constructors read the filter from a data document and call install(), which runs
 * fillDocuments to query the time bits and build the grid rows, the relevantJobs choice list and
 * periodMap. Rows and periodMap share a row index, stored on each row as PeriodIndex, so both are
 * always rebuilt together. On Save, saveData either moves every eligible row from SourceJob to
 * TargetJob or applies per-row NewJob and Note edits, each through a TimeTrackerBase for one
 * employee and day. Around these writes it lifts and then restores employees' TrackingRestriction,
 * may start confirmation workflows, and finally calls install() again.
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
 * Registers itself as its own action listener in both constructors, so the Close, ReallyCloseYes
 * and Save commands from the layout all reach actionPerformed.
 */
public class MoveTimeTrackingViewJobs extends View implements ExtendedActionListener {

   /**
    * Document type of the rows shown in the editor grid.
    */
   public static final String MOVE_TIMEBIT = "MoveTimeBit";

   /**
    * Lower bound of the listed range, taken from the data document's Start value; it stays null
    * when that value is missing or null.
    */
   private DateTime start;
   /**
    * Upper bound of the listed range, taken from End; it is also used as the default end of the
    * confirmation workflows started after a save.
    */
   private DateTime end;
   /**
    * Project filter; the query uses it only when the job list is empty.
    */
   private ValueList projects;
   /**
    * Job filter; when it is non-empty it replaces the project filter entirely.
    */
   private ValueList jobs;
   /**
    * Employee filter; its first entry also supplies the employee field used for the export limit
    * and the collection name.
    */
   private ValueList employees;
   private ValueList times;
   /**
    * Name of the document value and collection field that holds the grid rows; the layout and row
    * contexts address the grid by this name.
    */
   private String editorGrid = "RowsTableGridMoveTimes";

   /**
    * Maps a grid row index to the period that row was built from; saveData and checkUnsavedData
    * find a row's period through the row's PeriodIndex.
    */
   private HashMap< Integer, DependentTimePeriod> periodMap;
   /**
    * Employees whose times were changed during the current save; a confirmation workflow is
    * started for each one, and install() empties the set.
    */
   private Set< DocumentLink> employeeInvolved;
   /**
    * First TrackingRestriction date seen per employee; created once per view and not cleared by
    * install(), so entries gathered on earlier loads stay until the view closes.
    */
   private HashMap< DocumentLink, DateTime> employeeRestrictionDateMap =
      new HashMap< DocumentLink, DateTime>();
      
   /**
    * Controls whether a save starts confirmation workflows; only the billing-view constructor can
    * turn it off, via StartWorkFlow.
    */
   private boolean startWorkFlow = true;
   
   /**
    * When set, this view's project data is reloaded and the view redrawn after every save, so it
    * reflects moved times.
    */
   private BillingPreparationView billingPreparationView;
   /**
    * First employee of the filter, loaded once in the constructor; it remains null when the
    * Employees list is empty.
    */
   private Document employee;
   /**
    * Job links of rows that can still be changed; it is published as a named collection so the
    * SourceJob and TargetJob pickers offer only these jobs.
    */
   private ValueList relevantJobs;

   /**
    * Builds the view without a billing view, so workflows always start after a save; all filter
    * values must be read before install() runs, because fillDocuments uses them.
    */
   public MoveTimeTrackingViewJobs( Application application, Document data ) {
      
      super( application );

      if ( data.hasValue( "Start" ) && !data.getValue( "Start" ).isNull() ) {

         start = data.dateValue( "Start" );
      }
      if ( data.hasValue( "End" ) && !data.getValue( "End" ).isNull() ) {

         end = data.dateValue( "End" );
      }
      projects = data.collectionValue( "Projects" );
      jobs = data.collectionValue( "Jobs" );
      employees = data.collectionValue( "Employees" );
      // The link is resolved to a full document because fillDocuments reads ExportedPeriodEnd and
      // install() reads the Employee value from it.
      if (employees.size() > 0)
         employee = employees.get(0).documentLinkValue().checkDocument();
      times = new ValueList( application );
      relevantJobs = new ValueList( application );

      install();

      setActionListener( this );
   }
   
   /**
    * Same setup as the other constructor, plus an optional StartWorkFlow flag and the billing view
    * that is refreshed after each save.
    */
   public MoveTimeTrackingViewJobs( Application application, Document data, BillingPreparationView bpView ) {

      super( application );
      

      if ( data.hasValue( "Start" ) && !data.getValue( "Start" ).isNull() ) {

         start = data.dateValue( "Start" );
      }
      if ( data.hasValue( "End" ) && !data.getValue( "End" ).isNull() ) {

         end = data.dateValue( "End" );
      }
      projects = data.collectionValue( "Projects" );
      if ( data.hasValue( "StartWorkFlow") )
         startWorkFlow = data.booleanValue( "StartWorkFlow" );
      jobs = data.collectionValue( "Jobs" );
      employees = data.collectionValue( "Employees" );
      if (employees.size() > 0)
         employee = employees.get(0).documentLinkValue().checkDocument();
      times = new ValueList( application );
      relevantJobs = new ValueList( application );
      
      billingPreparationView = bpView;

      install();

      setActionListener( this );
   }
   /**
    * Rebuilds the whole view: it reloads the rows, recreates the job pickers and the grid, and
    * applies the layout and column configuration; saveData calls it again after a successful save.
    */
   private void install() {

      clear();
      document.clear();
      clear();
      // Fresh maps are needed because row indices restart at zero on every load; stale entries
      // would point rows at the wrong periods.
      periodMap = new HashMap< Integer, DependentTimePeriod>();
      employeeInvolved = new HashSet< DocumentLink>();

      // The previous row list is copied before fillDocuments clears times, so GUI5.updateGrid
      // receives both the old and the new rows.
      ValueList old = new ValueList( times );
      fillDocuments( start, end );

      // create SourceJob and TargetJob fields
      document.addValue("SourceJob", (byte) 8, false);
      // Both job pickers get the same list, and the bulk move in saveData requires both to be set
      // and different.
      document.addValue("TargetJob", (byte) 8, false);
      
      // The collection name defaults to a timestamp; with an employee filter it becomes
      // "JobTimes_" plus that employee's Employee value, so each employee uses one fixed name.
      String suffix = application.getLocalTime().now().getDateTimeString();
      if ( employee != null ) {
         suffix = employee.stringValue("Employee");
      }
      String collectionName= "JobTimes_" + suffix;
      application.getCollectionManager().setCollection(collectionName, relevantJobs);
      
      document.setProperty("SourceJob", "Collection", new Value(collectionName));
      document.setProperty("TargetJob", "Collection", new Value(collectionName));
      document.setProperty("SourceJob", "ShowFind", new Value("0"));
      document.setProperty("TargetJob", "ShowFind", new Value("0"));
      document.setProperty("SourceJob", "ShowPaste", new Value("0"));
      document.setProperty("TargetJob", "ShowPaste", new Value("0"));
      document.setProperty("SourceJob", "ShowNew", new Value("0"));
      document.setProperty("TargetJob", "ShowNew", new Value("0"));
      // create the editor grid holding the time bits
      
      document.addValue(editorGrid, (byte) 7, false);
      // The grid value must be set before the GUI5 update and before the collection field below is
      // created on it.
      document.setValue( editorGrid, times );
      
      // Only the GUI5 client receives the incremental grid update and the height and full-width
      // properties; other clients rely on the collection field and list configuration alone.
      if ( application.gui5() ) {

         GUI5.updateGrid( (Gui5Application)application, this, editorGrid, old, times,
            true );
         document.setProperty( "_Height", 75 );
         document.setProperty( editorGrid, "FullWidth", true );
      }

      CollectionField collectionField =
         new CollectionField( document, editorGrid );
      collectionField.setStyle( ListStyle.EditorGrid );
      collectionField.hideAllTools();
      collectionField.setEnabled( true );
      RapidView rapidView = null;
      try {

         // The layout file is required: a read failure is logged and then rethrown unchecked, so
         // building or reloading the view fails.
         rapidView =
            new RapidView( application, this, "MoveTimeTrackingJob.rav",
               new HashSet< String>() );
      }
      catch ( IOException ex ) {

         application.log( ex );
         throw new RuntimeException(
            "Cannot load rav file: MoveTimeTrackingJob.rav. Reason: "
               + ex.getMessage() );
      }
      rapidView.install( this );

      // A template row that describes the grid columns; generateColumnConfig creates one column
      // per field, so adding a field here adds a column.
      RowDocument row = new RowDocument( application );
      row.setType( MOVE_TIMEBIT );

      Value value = new Value( Value.TYPE_DOCUMENT_LINK );
      row.addValue( "Employee", value );
      row.setEnabled( "Employee", false );
      value = new Value( Value.TYPE_DATE );
      row.addValue( "Date", value );
      row.setEnabled( "Date", false );
      value = new Value( Value.TYPE_DOUBLE );
      row.addValue( "Time", value );
      row.setEnabled( "Time", false );
      value = new Value( Value.TYPE_DOCUMENT_LINK );
      row.addValue( "Job", value );
      row.setEnabled( "Job", false );
      value = new Value( Value.TYPE_STRING );
      row.addValue( "Note", value );
      row.setEnabled( "Note", false );
      value = new Value( Value.TYPE_DOCUMENT_LINK );
      row.addValue( "NewJob", value );
      row.setEnabled( "NewJob", true );

      // The grid component comes from the tab that the RapidView installed, so this lookup depends
      // on rapidView.install having run first.
      FieldComponent gridField = ( FieldComponent )getFromTab( null, editorGrid );
      ListConfig listConfig = new ListConfig();

      listConfig.setAllowAddRow( false );
      collectionField.setShowSort( true );
      listConfig.setRowsClickable( false );
      listConfig.setShowCheckBox( false );
      listConfig.setShowIcon( false );
      listConfig.setShowIndex( true );
      listConfig.setGroupSummary( false );
      listConfig.setShowSum( true );
      listConfig.setShowPagingControls( false );
      listConfig.setShowQuicksearch( false );
      // The height grows with the row count: 4 rows give 4*25+120 = 220, 50 rows give 50*25+70 =
      // 1320, and 100 or more rows are fixed at 2200.
      if ( times.size() < 10 ) {

         listConfig.setHeight( times.size() * 25 + 120 );
      }
      else if ( times.size() < 100 ) {

         listConfig.setHeight( times.size() * 25 + 70 );
      }
      else {

         listConfig.setHeight( 2200 );
      }

      gridField.setListConfig( listConfig );

      gridField.setColumnConfig( generateColumnConfig( row ) );

      redisplay();
   }

   /**
    * Queries the time bits for the range and filters, then turns each period into a grid row,
    * recording its period in periodMap and its job in relevantJobs when still changeable.
    */
   private void fillDocuments(  DateTime start, DateTime end ) {

      times.clear();
      relevantJobs.clear();
      // The start is raised to the employee's ExportedPeriodEnd when that lies later, so exported
      // periods are not listed; for example, a start of day 10 and an export end of day 15 query
      // from day 15.
      DateTime limitStart = new DateTime(start);
      if ( employee != null ) {
         if ( employee.hasValue( "ExportedPeriodEnd" ) && !employee.getValue( "ExportedPeriodEnd" ).isNull() ) {
            DateTime exportedPeriodEnd = employee.dateTimeValue( "ExportedPeriodEnd" );
            if ( start.compareTo( exportedPeriodEnd ) < 0 )
               limitStart = new DateTime( exportedPeriodEnd );
         }

      }
      // Selects time bits dated from limitStart through end, with a positive Time, joined to their
      // Job so Job.Employee and Job.TopProject can be filtered.
      Query query = Query.create(false, DocumentType.TIME_BIT);
      query.add("Date", ">=", new Value(limitStart));
      query.add("Date", "<=", new Value(end));
      query.add(Query.exp(DocumentType.TIME_BIT+".Time", ">", new Value(0.0)));
      query.add(Query.exp(DocumentType.TIME_BIT+".Job", "->", "Job"));
      
      // Each selected employee adds one Job.Employee sub-expression, and these are grouped into a
      // single expression added to the query.
      int empSize = employees.size();
      if (empSize > 0){
         QueryExpression[] qes1 = new QueryExpression[empSize];
         for(int empIndex = 0; empIndex < empSize; empIndex++){
            qes1[empIndex] = Query.exp("Job.Employee", "=", employees.get(empIndex));
         }
         query.addQueryExpression(new QueryExpression(false, qes1));
      }
      // Job filtering takes precedence: the project sub-expressions on Job.TopProject are built
      // only when no jobs were given.
      int jobSize = jobs.size();
      if ( jobSize > 0 ) {
         QueryExpression[] qes1 = new QueryExpression[jobSize];
         for ( int jobIndex = 0; jobIndex < jobSize; jobIndex++ ) {
            qes1[jobIndex] = Query.exp("Job", "=", jobs.get(jobIndex));
         }
         query.addQueryExpression(new QueryExpression(false, qes1));
      }
      else {
         
         int projSize = projects.size();
         if ( projSize > 0 ) {
            QueryExpression[] qes1 = new QueryExpression[projSize];
            for ( int projIndex = 0; projIndex < projSize; projIndex++ ) {
               qes1[projIndex] = Query.exp("Job.TopProject", "=", projects.get(projIndex));
            }
            query.addQueryExpression(new QueryExpression(false, qes1));
         }
      }
      // Rows are ordered by date and then start, and row indices follow this order, so PeriodIndex
      // 0 is the earliest period.
      query.sort( "Date", true );
      query.sort( "Start", true );
      CollectionDocument timesCD = application.performQuery( query );

      TimeTracker ttConfig =
         application
            .getComponentOfType( TTConfigAdapter.class ).getConfig();
      // The time bits are grouped into TimeTracking objects; each period of each tracking becomes
      // one row, and lineIndex runs across all trackings so indices are unique.
      Collection< TimeTracking> timeTrackings =
         TimeTracking.getTimeTrackings( timesCD );
      int lineIndex = 0;
      for ( TimeTracking timeTracking : timeTrackings ) {

         for ( int p = 0; p < timeTracking.getPeriodCount(); p++ ) {

            Document timeDoc = timeTracking.getTimeBit( p );
            boolean disabled = false;
            Document job = null;
            // A job that fails to load is logged and left null; such a row is neither disabled nor
            // added to relevantJobs.
            try {
            
               job = timeDoc.followLink( "Job", false );
            }
            catch(Exception ex) {
               
               application.log(ex);
            }
            // Invoiced rows are locked. Otherwise a row is locked when its job was closed before
            // the tracked date: with Closed on day 10, a row on day 12 is locked, while a row on
            // day 10 compares equal and stays editable, its job joining relevantJobs.
            if (!timeDoc.getValue( "InvoiceHeader" ).isNull() ) {

               disabled = true;
            }
            else if (job != null) {
              
               if ( !job.getValue( "Closed" ).isNull() ) {
                  
                  DateTime closedDate = job.dateValue("Closed");
                  DateTime trackDate =  timeDoc.dateValue("Date");
                  if (closedDate.compareTo(trackDate) < 0){
                     
                     disabled = true;
                  }
                  else
                     relevantJobs.add(timeDoc.getValue("Job"), (byte) 1);
               }
               else
                  relevantJobs.add(timeDoc.getValue("Job"), (byte) 1);
            }
            Document tb = application.create( MOVE_TIMEBIT );
            // For the job's employee, a TrackingRestriction on or after the range start is
            // remembered once per employee, so saveData can lift it during writes and restore the
            // first recorded value afterwards.
            try {
               Document employeeDoc = job.followLink( "Employee", false );
               if ( employeeDoc != null ) {
                  
                  if ( !employeeDoc.getValue("TrackingRestriction").isNull() ) {
                     DateTime trackingRestriction = employeeDoc.dateValue( "TrackingRestriction" );
                     if ( start.compareTo( trackingRestriction ) <= 0 ) {
                        DocumentLink link = new DocumentLink(employeeDoc);
                        if ( !employeeRestrictionDateMap.containsKey( link ) )
                           employeeRestrictionDateMap.put( link, trackingRestriction);
                     }
                  }
               }
               
            }
            catch(Exception ex) {
               
               application.log(ex);
            }
            tb.setValue( "Employee", timeDoc.getLinked( "Job.Employee" ) );
            tb.setValue( "Start", timeDoc.getValue( "Start" ) );
            tb.setValue( "End", timeDoc.getValue( "End" ) );
            tb.setValue( "Date", timeDoc.getValue( "Date" ) );
            // The row shows the job link with a caption built from the time-tracker configuration
            // rather than the link's own text.
            DocumentLink jobLink =
               timeDoc.documentLinkValue( "Job" );
            String caption =
               TimeTrackerBase.createJobCaption( ttConfig, application, job, null );
            jobLink.setCaption( caption );
            tb.setValue( "Job", jobLink );
            // Key holds the job's first key, or stays null when the job cannot be found; the
            // failure is only logged.
            String jobKey = null;
            try {
               
               jobKey = Links.getFirstKey( application, timeDoc.getValue( "Job" ).documentLinkValue() );
            }
            catch ( DataNotFoundException ex ) {

               application.log(ex);
            }
            tb.setValue( "Key", jobKey );
            tb.setValue( "Time", timeDoc.getValue( "Time" ) );
            tb.setValue( "Note", timeDoc.getValue( "Note" ) );
            // Locked rows keep Note and NewJob read-only even though generateColumnConfig enables
            // those columns.
            if (disabled){
               
               tb.setProperty("Note", "Enabled", false);
               tb.setProperty("NewJob", "Enabled", false);
            }
            // PeriodIndex is the link back into periodMap; TimeBit keeps a link to the source time
            // bit.
            tb.setValue( "PeriodIndex", lineIndex );
            tb.setValue( "TimeBit", timeDoc.createDocumentLink() );
            // GUI5 rows are wrapped in a NewDocumentLink bound to this grid and row index;
            // elsewhere the document is stored directly. Readers recover both forms through
            // documentLinkValue().checkDocument().
            if ( application.gui5() ) {
               times.add(new Value( new NewDocumentLink( editorGrid, lineIndex,
                  getRef(), tb ) ) );
            } else {
               times.add( new Value( tb ) );
            }
            periodMap.put( lineIndex, timeTracking.getDependentPeriod(p));
            lineIndex++;
         }
      }
   }

   /**
    * Close asks for confirmation when checkUnsavedData reports pending edits; the ReallyCloseYes
    * branch closes on the dialog's yes answer; Save writes the changes and refreshes any billing
    * view.
    */
   @Override
   public void actionPerformed(  ActionEvent e )
      throws Exception {

      String command = e.getActionCommand();
      if ( command.equals( "Close" ) ) {

         if ( checkUnsavedData() )
            application.close(this);
         else {

            showDialog( new ViewDialog( (byte) 4, application.getCaption(
               "Mail", "There is unsaved data. Really close?" ),
               "actionEvent:ReallyClose", ViewDialog
                  .yesNoOptions(),
               ViewDialog.yesNoCaptions( application ) ) );
         }
      }
      else if ( command.equals( "ReallyCloseYes" ) ) {

         // close view
         application.close(this);
      }
      else if ( command.equals( "Save" ) ) {

         // execute save actions
         saveData();
         // The billing view is reloaded for its own project and rebuilt, so its times and costs
         // reflect the moved periods.
         if (billingPreparationView != null) {
            billingPreparationView.loadTimes(billingPreparationView.getProject(), true);
            billingPreparationView.loadCostsAndPaymentPlans(billingPreparationView.getProject());
            billingPreparationView.install();
            billingPreparationView.redisplay();
         }
      }
   }

   /**
    * Chooses the mode from the two job pickers. Exactly one set shows an error; both set and
    * matching under the code-0 comparison shows the must-differ error; both set otherwise triggers
    * the bulk move; neither set applies per-row edits. Any error leaves ok false, so nothing is
    * written.
    */
   private void saveData() {

      boolean useJobs = false;
      boolean ok = true;
      if ( document.getValue("SourceJob").isNull() && ! ( document
         .getValue("TargetJob").isNull() ) ) {

         String message ="Source job has to be set";
         showDialog( new ViewDialog( (byte) 2, application.getCaption(
            "Application", message ), null ) );
         useJobs = true;
         ok = false;
      }
      else if ( document.getValue("TargetJob").isNull() &&! ( document
         .getValue("SourceJob").isNull() ) ) {

         String message ="Target job has to be set";
         showDialog( new ViewDialog( (byte) 2, application.getCaption(
            "Application", message ), null ) );
         useJobs = true;
         ok = false;
      } 
      else if( !document.getValue("SourceJob").isNull() && !document.getValue("TargetJob").isNull()) {
         
         if ( document.getValue("SourceJob").compareTo((byte) 0, document.getValue("TargetJob")) ) {

            String message ="Source and target job must differ";
            showDialog( new ViewDialog( (byte) 2, application.getCaption(
               "Application", message ), null ) );
            ok = false;
         }
         else 
            useJobs = true;
      }
      
      if (ok) {
         
         // Bulk move: every row whose period belongs to SourceJob and passes the invoice and
         // Closed checks is moved to TargetJob; the NewJob and Note columns are ignored in this
         // mode.
         if (useJobs && ok) {
            
            // Each recorded employee's TrackingRestriction is replaced by an empty date, with
            // datastore actions switched off, before any period is written; the values are
            // restored after the mode branches.
            application.getDatastore( "Default" ).activateActions(false);
            for (DocumentLink link : employeeRestrictionDateMap.keySet()){
               
               try {
               
                  Document employee = application.load(link);
                  employee.setValue( "TrackingRestriction", new Value(Value.TYPE_DATE) );
                  employee.save(true, false);
               }
               catch(Exception ex) {
                  
               }
            }
            application.getDatastore( "Default" ).activateActions(true);
            for ( int i = 0; i < times.size(); i++ ) {

               // The row is read back through its link, which works for both the GUI5 wrapper and
               // plain documents.
               Document editTimeDoc = times.get( i ).documentLinkValue().checkDocument();
               try {
                  // check which line has changed data - > get line index 
                  boolean changesJob = false;
                  int lineIndex = editTimeDoc.intValue( "PeriodIndex" );
                  // get the period belonging to the line
                  DependentTimePeriod dtp = periodMap.get( lineIndex );
                  if ( dtp != null ) {
                     
                     Document oldJobDoc = null;
                     try {
                        
                        // A period's name is used as the key of its job, which is why moving a
                        // period later means setting its name to the new job's key.
                        DocumentLink oldJobLink = new DocumentLink(
                           "Default", "Job", new Value(dtp.getName()));
                        oldJobLink.setAccessControl(false);
                        oldJobDoc = application.getDocument( oldJobLink );
                     }
                     catch(Exception ex) {
                        
                     }
                     // If the old job could not be loaded, oldJobDoc is null here; the exception
                     // is caught by the outer handler, which logs it and moves on to the next row.
                     Value oldJob = new Value(oldJobDoc.createDocumentLink());
                     // Only rows on the source job that have no invoice and are not dated after the
                     // job's Closed date are moved.
                     if (oldJob.compareTo((byte) 0,  document.getValue("SourceJob")) && dtp.getInvoice() == null
                        && ( oldJobDoc.getValue( "Closed" ).isNull()
                           || oldJobDoc.dateValue( "Closed" ).compareTo( editTimeDoc.dateValue( "Date" ) ) >= 0 ) )
                        changesJob = true;
                     if ( changesJob ) {
                        // The old job's employee both owns the time tracker used below and is
                        // recorded for the confirmation workflow.
                        Document employee = oldJobDoc.followLink( "Employee", false );
                        if ( employee != null && !employeeInvolved.contains( employee.createDocumentLink() ) )
                           employeeInvolved.add( employee.createDocumentLink() );
                        DateTime date = editTimeDoc.dateValue( "Date" );
                        try {

                           // The tracker covers only the row's date (date to date), so day 0 is
                           // that single day; if it cannot be built, the exception is handled and
                           // the row is skipped.
                           TimeTrackerBase tt = null;
                           try {
                              tt =
                                 new TimeTrackerBase( application, employee, date, date,
                                    false, application
                                       .getComponentOfType( TTConfigAdapter.class ),
                                    application
                                       .getComponentOfType( Projectile.class ) );
                              tt.getConfig().setJobTimesOverlap( false );
                           }
                           catch ( Exception ex ) {

                              application.handleException( ex );
                           }
                           if ( tt != null ) {

                              Day day = tt.getDay( 0 );
                              // if changes job
                              if ( changesJob ) {

                                 // get new job
                                 DocumentLink newJobLink =
                                    document
                                       .documentLinkValue( "TargetJob" );
                                 String newJobKey = null;
                                 try {
                                    
                                    // The target key may be null when the lookup fails; the
                                    // failure is only logged, and that value still becomes the
                                    // period's name.
                                    newJobKey = Links.getFirstKey( application, newJobLink );
                                 }
                                 catch ( DataNotFoundException ex ) {

                                    application.log(ex);
                                 }
                                 dtp.setName(newJobKey);
                                 
                                 // update hours
                                   
                                 Document newJobDoc = application.getDocument(newJobLink);
                                 // Moving from an external to a non-external job sets the
                                 // assessable time to a fresh value of type TYPE_DOUBLE; the other way round
                                 // it becomes the full hours.
                                 if ( !newJobDoc.booleanValue("External") && oldJobDoc.booleanValue("External") ) {
                                    
                                    dtp.setAssessableTime(new Value(Value.TYPE_DOUBLE));
                                 }
                                 else if ( newJobDoc.booleanValue("External") && !oldJobDoc.booleanValue("External") ) {
                                    
                                    dtp.setAssessableTime( new Value(dtp.getHours()));
                                 }
                              }
                              // update changed document
                              day.remove( dtp );
                              // The period is removed from the day and then inserted again with
                              // its new values, and the day is saved. Each row is saved
                              // separately, so a failure on one row does not undo earlier rows.
                              day.updatePeriod( dtp );
                              tt.save( false );
                           }
                        }
   
                        catch ( Exception ex ) {
   
                           application.log(ex);
                        }
                     }
                  }
               }
               catch ( Exception ex ) {

                  application.log(ex);
               }
            }
         }   
         else if (!useJobs){
            
            // Per-row edits: the same restriction lifting as in the bulk branch, after which each
            // row is compared with its period for a changed note or a chosen NewJob.
            application.getDatastore( "Default" ).activateActions(false);
            for (DocumentLink link : employeeRestrictionDateMap.keySet()){
               
               try {
               
                  Document employee = application.load(link);
                  employee.setValue( "TrackingRestriction", new Value(Value.TYPE_DATE) );
                  employee.save(true, false);
               }
               catch(Exception ex) {
                  
               }
            }
            application.getDatastore( "Default" ).activateActions(true);
            for ( int i = 0; i < times.size(); i++ ) {
   
               Document editTimeDoc = times.get( i ).documentLinkValue().checkDocument();
               try {
                  // check which line has changed data - > get line index 
                  boolean changesNote = false;
                  boolean changesJob = false;
                  int lineIndex = editTimeDoc.intValue( "PeriodIndex" );
                  // get the period belonging to the line
                  DependentTimePeriod dtp = periodMap.get( lineIndex );
                  if ( dtp != null ) {
                     
                     // The row's edited note is compared with the period's stored note; a code-1
                     // comparison result marks the note as changed.
                     Value newNote = editTimeDoc.getValue( "Note" );
                     Value oldNote = new Value(dtp.getNote());
                     Document oldJobDoc = null;
                     try {
                        
                        DocumentLink oldJobLink = new DocumentLink(
                           "Default", "Job", new Value(dtp.getName()));
                        oldJobLink.setAccessControl(false);
                        oldJobDoc = application.getDocument( oldJobLink );
                     }
                     catch(Exception ex) {
                        
                     }
                     if ( oldNote.compareTo((byte) 1, newNote) )
                        changesNote = true;
                     // NewJob is considered only when the user picked one; it is compared with the
                     // current job link by the same code-1 comparison.
                     if ( !editTimeDoc.getValue( "NewJob" ).isNull() ) {
                        
                        Value newJob = editTimeDoc.getValue( "NewJob" );
                        Value oldJob = new Value(oldJobDoc.createDocumentLink());
                        if ( oldJob.compareTo((byte) 1, newJob) )
                           changesJob = true;
                     }
                     if ( changesNote || changesJob ) {
                        // As in the bulk branch, a failed old-job load surfaces here and the row
                        // is skipped after logging.
                        Document employee = oldJobDoc.followLink( "Employee", false );
                        if ( employee != null && !employeeInvolved.contains( employee.createDocumentLink() ) )
                           employeeInvolved.add( employee.createDocumentLink() );
                        DateTime date = editTimeDoc.dateValue( "Date" );
                        try {
   
                           TimeTrackerBase tt = null;
                           try {
                              tt =
                                 new TimeTrackerBase( application, employee, date, date,
                                    false, application
                                       .getComponentOfType( TTConfigAdapter.class ),
                                    application
                                       .getComponentOfType( Projectile.class ) );
                              tt.getConfig().setJobTimesOverlap( false );
                           }
                           catch ( Exception ex ) {
   
                              application.handleException( ex );
                           }
                           if ( tt != null ) {
   
                              Day day = tt.getDay( 0 );
                              // if changes note
                              if ( changesNote ) {
                                 
                                 // A cleared note is stored as an empty string rather than null.
                                 String string = "";
                                 if ( !newNote.isNull() )
                                    string = newNote.stringValue();
                                 dtp.setNote(string);
                              }
                              // if changes job
                              if ( changesJob ) {
   
                                 // get new job
                                 DocumentLink newJobLink =
                                    editTimeDoc
                                       .documentLinkValue( "NewJob" );
                                 String newJobKey = null;
                                 try {
                                    
                                    newJobKey = Links.getFirstKey( application, newJobLink );
                                 }
                                 catch ( DataNotFoundException ex ) {
   
                                    application.log(ex);
                                 }
                                 dtp.setName(newJobKey);
                                 
                                 // update hours
                                 Document newJobDoc = application.getDocument(newJobLink);
                                 // External handling matches the bulk branch: external to internal
                                 // resets the assessable time to an empty double, and internal to
                                 // external copies the period's hours into it.
                                 if ( !newJobDoc.booleanValue("External") && oldJobDoc.booleanValue("External") ) {
                                    
                                    dtp.setAssessableTime(new Value(Value.TYPE_DOUBLE));
                                 }
                                 else if ( newJobDoc.booleanValue("External") && !oldJobDoc.booleanValue("External") ) {
                                    
                                    dtp.setAssessableTime( new Value(dtp.getHours()));
                                 }
                              }
                              // update changed document
                              day.remove( dtp );
                              day.updatePeriod( dtp );
                              tt.save( false );
                           }
                        }
   
                        catch ( Exception ex ) {
   
                           application.log(ex);
                        }
                     }
                  }
               }
               catch ( Exception ex ) {
   
                  application.log(ex);
               }
            }
         }
         // input completed - restore the previous TrackingRestriction of the involved employees
         application.getDatastore( "Default" ).activateActions(false);
         for (DocumentLink link : employeeRestrictionDateMap.keySet()){
            
            try {
            
               // The date recorded in fillDocuments is written back, including for employees whose
               // times were not changed in this save.
               DateTime previousRestrictionDate =  employeeRestrictionDateMap.get(link);
               Document employee = application.load(link);
               employee.setValue( "TrackingRestriction", previousRestrictionDate );
               employee.save(true, false);
            }
            catch(Exception ex) {
               // The restriction date could not be put back, so the error is logged.
               application.log(ex);
            }
         }
         application.getDatastore( "Default" ).activateActions(true);
         // Each changed employee's workflow runs from start to the later of end and the previous
         // restriction date: with end on day 20 and a restriction on day 25 it runs to day 25,
         // while a restriction on day 15 keeps day 20.
         if ( startWorkFlow ) {
            // start time checking workflow
            for (DocumentLink employeeLink : employeeInvolved ) {
               
               try {
                  
                  employeeLink.setAccessControl(false);
                  DateTime previousRestrictionDate =  employeeRestrictionDateMap.get(employeeLink);
                  DateTime workflowEnd = new DateTime(end);
                  if ( previousRestrictionDate != null && ( workflowEnd.compareTo(previousRestrictionDate) < 0 ) )
                     workflowEnd = new DateTime(previousRestrictionDate);
                  startWorkflow(application.getDocument( employeeLink ), start, workflowEnd);
               }
               catch(Exception ex) {
                  
                  application.log(ex);
               }
            }
         }
         // Reloading rebuilds rows, periodMap and the job list from storage, so PeriodIndex values
         // match the saved periods again and the NewJob selections are cleared.
         install();
      }
   }

   /**
    * Returns false as soon as any row has a note that differs from its period or a NewJob whose
    * first key differs from the period's name. A key lookup failure leaves newJob null, which also
    * counts as unsaved; other per-row exceptions are ignored.
    */
   private boolean checkUnsavedData() {

      boolean allSaved = true;
      for ( int i = 0; i < times.size(); i++ ) {

         Document editTimeDoc = times.get( i ).documentLinkValue().checkDocument();
         try {
            // check which line has changed data - > get line index 
            int lineIndex = editTimeDoc.intValue( "PeriodIndex" );
            // get the period belonging to the line
            DependentTimePeriod dtp = periodMap.get( lineIndex );
            if ( dtp != null ) {
               
               Value newNote = editTimeDoc.getValue( "Note" );
               Value oldNote = new Value(dtp.getNote());
               if ( oldNote.compareTo((byte) 1, newNote) ) {
                  allSaved = false;
               }
               else if ( !editTimeDoc.getValue( "NewJob" ).isNull() ) {
                  
                  String newJob = null;
                  try {
                     
                     newJob = Links.getFirstKey(application, editTimeDoc.documentLinkValue("NewJob"));
                  }
                  catch ( DataNotFoundException ex ) {
   
                     application.log(ex);
                  }
                  String oldJob = dtp.getName();
                  if (!oldJob.equals(newJob))
                     allSaved = false;
               }
            }
         }
         catch ( Exception ex ) {

            // nothing to do
         }
      }
      return allSaved;
   }

   /**
    * Returns the listener set by setActionListener; both constructors pass the view itself.
    */
   @Override
   public ExtendedActionListener getActionListener() {

      return actionListener;
   }

   @Override
   public void setActionListener( ExtendedActionListener actionListener ) {

      this.actionListener = actionListener;
   }

   /**
    * Builds one grid column per field of the template row. Only Note and NewJob become editable,
    * and Time shows a right-aligned sum. Outside GUI5, read-only columns get no editor; in GUI5
    * every column gets one.
    */
   private ColumnConfig generateColumnConfig( RowDocument row ) {

      SimpleColumnConfig scc = new SimpleColumnConfig( application );
      reloadColumnConfiguration( editorGrid );

      boolean gui5 = application.gui5();

      for ( DocumentField field : row.getFields() ) {

         String name = field.getName();
         ValueFormat valueFormat = null;
         boolean editField = false;
         LocalizedString caption = new LocalizedString( "Document", name );

         if ( name.equals( "Note" ) || name.equals("NewJob") )
            editField = true;
         boolean showSum = false;
         if ( name.equals("Time"))
            showSum = true;
         ListColumn column;

         // Ordinary columns take their editor type from the field; the NewJob column below needs a
         // loader and a custom display format instead.
         if ( !name.equals("NewJob") ) {
            
            column =
               new ListColumn( name, caption, SortOrder.UNSORTED, valueFormat,
                  null, ColumnType.VALUE, null, showSum, !gui5
                     && !editField ? null : EditorType.forField( field, gui5 ),
                  null );
            if (showSum) {
               
               column.setAlign( Align.Right );
            }
         }

         else {

            // NewJob choices come from a script collection, loaded per row through
            // CurrentRowContext so the list can depend on the row's data.
            row.setProperty( "NewJob", "Collection",
               new Value(
                  "bshclass:Collection_MoveTimeEmployeeJobs.java" ) );
            ListLoader listLoader =
               ListMaster.createLoader( application, field,
                  new CurrentRowContext( MOVE_TIMEBIT ), true );
            // The chosen job is shown through JobValueFormat as the same caption used in the Job
            // column.
            valueFormat = new JobValueFormat();

            column =
               new ListColumn( name, caption, SortOrder.UNSORTED, valueFormat,
                  null, ColumnType.VALUE, null, showSum,
                  EditorType.Selectfield, listLoader );

            if ( listLoader != null ) {

               // With a loader present, the choice list is loaded again every time the dropdown is
               // opened.
               column.setForceLoadOnExpand( true );
            }
         }

         // Enabling is set last, so only Note and NewJob can be edited whatever the editor type
         // allows.
         column.setServerSide( true );
         column.setEnabled(editField);
         scc.add( column );

      }

      return scc;
   }

   /**
    * Starts confirmation workflows for one employee over start..end, and only when time bits have
    * a CheckState field. It starts the project workflow for each affected project, and the plain
    * confirmation workflow at most once for projects excluded from confirmation.
    */
   private void startWorkflow( Document employee, DateTime start, DateTime end  ) {


      DocumentTemplate timeTrackingTemplate =
         application.getTemplate( application.getDefaultDatastore(),
            DocumentType.TIME_BIT );

      if ( timeTrackingTemplate.hasValue( "CheckState" ) ) {

         // if the employee is not the current user, the workflows are
         // started in an application of the employee's user

         User workflowUser = null;

         Projectile projectile =
            application.getComponentOfType(
               Projectile.class );

         // When the logged-in user's Employee value differs from this employee, the employee's own
         // user is looked up, so the workflows can run in that user's application.
         if ( !StringUtils.equal( projectile.getUser().stringValue(
            "Employee" ), employee.stringValue( "Employee" ), true, true,
            false ) ) {

            DirectoryService directoryService =
               application.getComponentOfType(
                  DirectoryService.class );
            workflowUser =
               directoryService.getUser( application.getClientId(), employee );
         }

         Application workflowApplication = application;

         // A separate application is created only when a different user was found; otherwise the
         // current application is used.
         if ( workflowUser != null &&
            !workflowUser.equals( application.getUser() ) ) {

            ApplicationFactory applicationFactory =
               application
                  .getComponentOfType( ApplicationFactory.class );
            workflowApplication = applicationFactory.create( workflowUser );
         }

         Map< String, Object> args = new HashMap< String, Object>();
         args.put( "employeeLink", employee.createDocumentLink() );
         args.put( "begin", start );
         args.put( "end", end );

         WorkflowStarting workflowStarting =
            workflowApplication
               .getComponentOfType( WorkflowStarting.class );

         WorkflowConfigRealm workflowConfigRealm =
            workflowApplication
               .getComponentOfType( WorkflowConfigRealm.class );
         WorkflowConfig workflowConfig =
            (WorkflowConfig) workflowConfigRealm.find(
               application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG,
               ProjectileWorkflow.Type.TimetrackingConfirmation.name() );
         WorkflowConfig projectWorkflowConfig =
            (WorkflowConfig) workflowConfigRealm.find(
               application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG,
               ProjectileWorkflow.Type.ProjectTimetrackingConfirmation.name() );

         // search all projects which have unchecked time bits of the employee
         // in the given period

         if ( projectWorkflowConfig != null ) {

            // Finds the employee's unchecked time bits in the range and collects the projects they
            // belong to; when the project workflow config is missing, no workflow starts at all.
            Query query = Query.create( false, DocumentType.TIME_BIT );
            query.add( Query.exp( DocumentType.TIME_BIT + ".Job", "->", "Job" ) );
            query.add(Query.exp("Job.Employee", "=", new Value(employee)));
            query.add(Query.exp("Date", ">=", new Value(start)));
            query.add(Query.exp("Date", "<=", new Value(end)));
            query.add(Query.exp("CheckState", "=", new Value(TimeBitCheckState.UNCHECKED)));
            CollectionDocument queryResult = application.perform( query );

            CollectionDocument projects = new CollectionDocument( application );
            Map projectTTCache = new HashMap();
            for ( Document ttDoc : queryResult ) {

               Document project = TimeTracking.getProject( ttDoc, projectTTCache );
               if ( project != null )
                  projects.addDocument( project, (byte) 1 );
            }

            if ( projects.getDocumentCount() > 0 ) {

               boolean plainWorkflowStarted = false;
               for ( Document project : projects ) {

                  if ( project.hasValue( "IgnoreInTimetrackingConfirmation" ) && project.booleanValue( "IgnoreInTimetrackingConfirmation" ) ) {
                     
                     // Projects excluded from confirmation start the plain confirmation workflow
                     // once, without a project argument, instead.
                     if ( !plainWorkflowStarted ) {
                        // args is shared and gains a project entry for each project handled
                        // earlier in the loop, so the plain workflow gets a copy with that entry
                        // removed.
                        Map< String, Object> plainArgs = new HashMap< String, Object>( args );
                        plainArgs.remove( "project" );
                        workflowStarting.startWorkflowNoDialog( workflowConfig, plainArgs,
                           AfterWorkflowStart.NO_ACTION );
                        plainWorkflowStarted = true;
                     }
                  }
                  else {

                     // The project entry in the shared args is overwritten for each project before
                     // its workflow is started.
                     args.put( "project", project.createDocumentLink() );
                     workflowStarting.startWorkflow( application,
                        projectWorkflowConfig, args, AfterWorkflowStart.NO_ACTION );
                  }
               }
            }
         }
      }
   }
   
   /**
    * Supplies the list loader with the document of the grid row being edited, so the NewJob
    * choices can be computed per row.
    */
   private class CurrentRowContext implements LoadContext {

      String documentType;
      public CurrentRowContext(String documentType) {
         
         this.documentType = documentType;
      }
      /**
       * Returns the row document for a non-negative index when the context was created for
       * MOVE_TIMEBIT rows, and null otherwise.
       */
      public Document getContextDocument( int gridRow ) {

         if ( gridRow >= 0 && this.documentType.equals(MOVE_TIMEBIT) )
            return times.get( gridRow ).documentLinkValue().checkDocument();
         return null;
      }

      public boolean isNull() {

         return false;
      }
   }

   /**
    * Displays a job link value as a job caption and passes typed input back unchanged.
    */
   private class JobValueFormat implements ValueFormat {

      /**
       * A null value, or any failure to build the link or load the job, results in an empty
       * caption; failures are logged.
       */
      public String format( Translator translator, Value value ) {

         String jc =
            "";
         if ( !value.isNull() ) { 
            
            TimeTracker ttConfig =
               application
                  .getComponentOfType( TTConfigAdapter.class ).getConfig();
            try {
               
               // The value's string form is turned back into a link, and the job is loaded to
               // build its caption.
               DocumentLink jl = new DocumentLink(value.stringValue());
               Document job = application.getDocument( jl );
               return TimeTrackerBase.createJobCaption( ttConfig, application, job,
                     null );
            } catch (Exception ex) {
               
               application.log( ex );
            }
         }
         return jc;
      }

      public boolean showDocumentTypes() {
      
         return false;
      }

      /**
       * User input is wrapped as a string value without checking it against the job list.
       */
      public Value parse( Translator translator, String userInput, int rowIndex ) {

         return new Value(userInput);
      }
   }
}
