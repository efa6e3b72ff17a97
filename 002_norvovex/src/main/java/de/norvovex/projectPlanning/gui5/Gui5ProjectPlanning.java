package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.TreeView;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.document.ProjectTimingDocument;
import de.norvovex.projectPlanning.CalculateTask;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectPlanning.ConfigurationUtils;
import de.norvovex.projectPlanning.PlanViewConfiguration;
import de.norvovex.projectPlanning.ProjectPlanningConstants;
import de.norvovex.projectPlanning.column.PlanningColumns;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * The project planning of the web GUI: a tree of entries (the project, its subprojects, jobs and
 * milestones) whose fields are edited in place. Changes are recorded for undo, predecessors are
 * kept as timings between the entries, and planned hours add up to the parents.
 */
public class Gui5ProjectPlanning extends Gui5StandardView {

   /**
    * Reference of the planning; its instance is the project.
    */
   public static final Gui5Ref REF = new Gui5Ref( "ProjectPlanning" );

   private Gui5Application gui5Application;
   private Projectile projectile;
   private Config config;
   private Undo undo = new Undo();
   private ProjectEntry projectEntry;
   private SimpleReport lastLog;

   /**
    * Insertion order is the project, then depth first each subproject with its content, then jobs,
    * then milestones; this order fixes the preIdx numbers.
    */
   private Map<Gui5Ref, Entry> entries = new LinkedHashMap<Gui5Ref, Entry>();
   /**
    * Child ref to parent ref; the project has no entry here, which ends the walk up in afterSet.
    */
   private Map<Gui5Ref, Gui5Ref> parents = new HashMap<Gui5Ref, Gui5Ref>();
   /**
    * Parent ref to its children in display order.
    */
   private Map<Gui5Ref, List<TreeView.StructureInfo>> structure = new HashMap<Gui5Ref, List<TreeView.StructureInfo>>();
   /**
    * Keyed by employee id "@" the day's millis; cleared whenever dates, employees or a calculation
    * can change the days.
    */
   private Map<String, Period> periods = new HashMap<String, Period>();


   public Gui5ProjectPlanning( Gui5Application application, Document project ) {
      super( project );
      this.gui5Application = application;
      setRef( new Gui5Ref( REF.getEntity(), project ) );
      this.projectile = ProjectileImpl.getInstance( (Application) application );
      this.config = new Config( (Application) application );
      projectEntry = new ProjectEntry( project, this );
      register( null, projectEntry );
      // All entries must exist before the numbering below.
      addChildren( projectEntry, new ProjectDocument( project ) );
      // the numbers the predecessor column ("pre") names the entries by
      int index = 0;
      for ( Entry entry : entries.values() ) {
         if ( entry != projectEntry ) {
            // Numbering starts at 1 and skips the project, e.g. the first subproject gets 1 and
            // its first job 2.
            entry.addSpecialField( "preIdx", new Value( ++index ) );
         }
      }
   }


   /**
    * Adds the subprojects, jobs and milestones of the project below its entry.
    */
   private void addChildren( Entry parent, Project project ) {
      for ( Project subproject : project.getSubprojects() ) {
         ProjectEntry entry = new ProjectEntry( ( (DocumentBasedEntity) subproject ).getDocument(), this );
         register( parent, entry );
         addChildren( entry, subproject );
      }
      for ( Job job : project.getJobs() ) {
         // Jobs go through getView, so a job document that already has an entry reuses it.
         addEntry( parent, getView( job.getDocument() ) );
      }
      for ( Milestone milestone : project.getMilestones() ) {
         register( parent, new MilestoneEntry( ( (DocumentBasedEntity) milestone ).getDocument(), this ) );
      }
   }


   private void register( Entry parent, Entry entry ) {
      entries.put( entry.getRef(), entry );
      if ( parent != null ) {
         addEntry( parent, entry );
      }
   }


   /**
    * Puts the entry below the parent (once).
    */
   public void addEntry( Entry parent, Gui5EnabledView view ) {
      Entry entry = (Entry) view;
      entries.put( entry.getRef(), entry );
      // An entry already placed is first taken out of its old parent's children, so it appears
      // only once in the tree.
      Gui5Ref old = parents.get( entry.getRef() );
      if ( old != null ) {
         List<TreeView.StructureInfo> siblings = structure.get( old );
         for ( int i = siblings.size() - 1; i >= 0; i-- ) {
            if ( siblings.get( i ).getRef().equals( entry.getRef() ) ) {
               siblings.remove( i );
            }
         }
      }
      // parent must not be null here; register only calls this with a parent.
      parents.put( entry.getRef(), parent.getRef() );
      List<TreeView.StructureInfo> children = structure.get( parent.getRef() );
      if ( children == null ) {
         children = new ArrayList<TreeView.StructureInfo>();
         structure.put( parent.getRef(), children );
      }
      children.add( new TreeView.StructureInfo( entry.getRef() ) );
   }


   /**
    * The entry of the job document, made if there is none yet.
    */
   public Entry getView( Document job ) {
      Gui5Ref ref = null;
      for ( Entry entry : entries.values() ) {
         // A match is the same document object, or a stored document of the same type with equal
         // keys; an unsaved job document matches only itself.
         if ( entry.getDocument() == job || ( entry.getDocument().getType().equals( job.getType() ) && job.getChangeState().notPersistent() == false
               && entry.getDocument().equalKeys( job ) ) ) {
            ref = entry.getRef();
            break;
         }
      }
      if ( ref != null ) {
         return entries.get( ref );
      }
      // The new entry is not yet placed in the tree; addEntry does that.
      JobEntry entry = new JobEntry( job, this );
      entries.put( entry.getRef(), entry );
      return entry;
   }


   /**
    * The children of the entry, in their order.
    */
   public List<TreeView.StructureInfo> getStructure( Gui5Ref ref ) {
      List<TreeView.StructureInfo> children = structure.get( ref );
      // Leaves get a new empty list, so adding to it does not change the structure.
      return children == null ? new ArrayList<TreeView.StructureInfo>() : children;
   }


   public Gui5EnabledView getEntryView( Gui5Ref ref ) {
      return entries.get( ref );
   }


   /**
    * A node the user may not write.
    */
   public boolean isReadOnlyNode( Gui5Ref ref ) {
      Entry entry = entries.get( ref );
      // Unknown refs count as read-only; writing needs access 3 or more.
      return entry == null || entry.getDocument().getAccess() < 3;
   }


   public Entry getProject() {
      return projectEntry;
   }


   public Projectile getProjectile() {
      return projectile;
   }


   public Undo getUndo() {
      return undo;
   }


   public boolean getNumberSorting() {
      return config.getNumberSorting();
   }


   public boolean useSuitableEmployees() {
      return config.getSuitableEmployees();
   }


   public boolean useLoadAbstract() {
      return config.getLoadAbstract();
   }


   public boolean useCapacity() {
      return config.getUseCapacity();
   }


   public boolean useWorkload() {
      return config.getWorkload();
   }


   public boolean isPeriodicMode() {
      return config.getDetailPlanMode() == DetailPlanMode.Periodic;
   }


   /**
    * Whether the planning shows the field: one of its columns or a field every entry has.
    */
   public boolean hasColumn( String name ) {
      // These four fields are always shown, whatever the configured columns.
      if ( name.equals( "link" ) || name.equals( "type" ) || name.equals( "start" ) || name.equals( "end" ) ) {
         return true;
      }
      for ( Config.Column column : config.getColumns() ) {
         if ( name.equals( column.field ) ) {
            return true;
         }
      }
      return false;
   }


   /**
    * The colour that marks a planned sum differing from the estimated time (customization
    * "ProjectPlanning", field "diffTag"); null turns the marking off.
    */
   public Value getPlanDiffColor() {
      Document customization = projectile.getCustomization( "ProjectPlanning" );
      if ( customization != null && customization.hasValue( "diffTag" ) ) {
         return customization.getValue( "diffTag" );
      }
      // Without the customization or its diffTag the result is an empty string value, not null.
      return new Value( Value.TYPE_STRING );
   }


   /**
    * Sum of the field over the children of the entry.
    */
   public Value sumChildren( Gui5Ref ref, String field ) {
      double sum = 0.0;
      for ( TreeView.StructureInfo info : getStructure( ref ) ) {
         Entry child = entries.get( info.getRef() );
         if ( child != null ) {
            Value value = child.getFieldValue( field );
            // Children without the field, or with a null value, count as 0, e.g. 3.5 and an empty
            // child sum to 3.5.
            if ( value != null && !value.isNull() ) {
               sum += value.doubleValue();
            }
         }
      }
      return new Value( sum );
   }


   /**
    * After a field of an entry changed: sums of the parents follow a change of the planned or
    * estimated time, the periods of the entry follow a change of its dates.
    */
   public void afterSet( Entry entry, String name, Value value, Value old ) {
      if ( name.equals( "EstimatedTime" ) || name.equals( "planned" ) ) {
         // Every ancestor up to the project is updated, nearest first, since each sum rests on the
         // sums of its children.
         Gui5Ref parent = parents.get( entry.getRef() );
         while ( parent != null ) {
            Entry parentEntry = entries.get( parent );
            if ( parentEntry != null ) {
               parentEntry.updatePlanned( false, false );
            }
            parent = parents.get( parent );
         }
      }
      if ( name.equals( "start" ) || name.equals( "end" ) || name.equals( "Employee" ) ) {
         // All cached days are dropped, not just the entry's, because the employee's other jobs
         // share them.
         periods.clear();
      }
   }


   /**
    * Makes the entries listed in value ("pre": their preIdx, separated by commas) the
    * predecessors of the entry: a timing from each of them to the entry is stored.
    */
   public void setPredecessor( Entry entry, Value value ) {
      if ( value == null || value.isNull() || linkable( entry ) == null ) {
         return;
      }
      // value is e.g. "2, 5", naming the entries with preIdx 2 and 5; blank parts and unknown
      // numbers are skipped.
      for ( String part : value.stringValue().split( "," ) ) {
         String index = part.trim();
         if ( index.length() == 0 ) {
            continue;
         }
         for ( Entry other : entries.values() ) {
            Value otherIndex = other.getFieldValue( "preIdx" );
            // An entry cannot be its own predecessor, and entries with nothing to link are
            // skipped.
            if ( other != entry && otherIndex != null && !otherIndex.isNull() && index.equals( otherIndex.stringValue() )
                  && linkable( other ) != null ) {
               // a timing read once keeps what it read: a new one is stored
               ProjectTimingDocument timing = new ProjectTimingDocument( linkable( other ), linkable( entry ),
                     entry.getDocument().getDatastore() );
               // Only a pair without a timing gets one; an existing timing keeps its order and
               // buffer.
               if ( new ProjectTimingDocument( linkable( other ), linkable( entry ), entry.getDocument().getDatastore() ).isEmpty() ) {
                  try {
                     // the entry starts after its predecessor's end
                     timing.setProjectOrder( "EndStart" );
                     timing.save();
                  } catch ( BsmException ex ) {
                     // A failed store is logged and the other predecessors are still processed.
                     getApplication().log( ex );
                  }
               }
            }
         }
      }
   }


   /**
    * What a timing links for the entry: a job's process, else the entry's entity where timings
    * link it; null if none.
    */
   private static Linkable linkable( Entry entry ) {
      if ( entry.getEntity() instanceof Job ) {
         // A job without a process gives null, so it takes no timings.
         return ( (Job) entry.getEntity() ).getProcess();
      }
      return entry.getEntity() instanceof Linkable ? (Linkable) entry.getEntity() : null;
   }


   /**
    * Working hours of the employee on the day.
    */
   public double getWorkingTime( Employee employee, Date day, SortedMap<DateTime, Document> cache ) {
      if ( employee == null ) {
         // No employee means no working time.
         return 0.0;
      }
      return employee.findPlannedWorkingTime( projectile, day, ComputationCache.getInstance( getApplication() ),
            Employee.FindContract.LAST_BEFORE, cache );
   }


   /**
    * The day of the employee in the detail plan, shared by all the employee's jobs.
    */
   public Period getPeriod( Employee employee, DateTime date ) {
      // One Period per employee and exact instant, e.g. employee 7 at millis 0 gives "7@0".
      String key = employee.getId() + "@" + date.getTime().getTime();
      Period period = periods.get( key );
      if ( period == null ) {
         period = new Period( getWorkingTime( employee, date.getTime(), null ) );
         periods.put( key, period );
      }
      return period;
   }


   /**
    * Takes over the planned dates of a calculated project into the entries of its jobs and
    * milestones and stores them.
    */
   public void updateProject( Project project ) {
      for ( Job job : project.findAllJobs() ) {
         // Jobs of the calculated project are matched to entries by type and keys, not by object.
         Entry entry = findEntry( job.getDocument() );
         if ( entry != null ) {
            entry.getDocument().setValue( "BeginDatePlanning", job.getDocument().getValue( "BeginDatePlanning" ) );
            entry.getDocument().setValue( "EndDatePlanning", job.getDocument().getValue( "EndDatePlanning" ) );
            store( entry );
            entry.sendPeriods();
         }
      }
      for ( Milestone milestone : project.findAllMilestones() ) {
         Entry entry = findEntry( ( (DocumentBasedEntity) milestone ).getDocument() );
         // Milestones without a date keep their stored one.
         if ( entry != null && milestone.getDate() != null ) {
            entry.getDocument().setValue( "Date", new DateTime( milestone.getDate() ) );
            store( entry );
            entry.sendPeriods();
         }
      }
      // The dates moved, so every cached day is stale.
      periods.clear();
   }


   /**
    * Stores the planned dates of the entry's document.
    */
   private void store( Entry entry ) {
      try {
         entry.getDocument().save();
      } catch ( BsmException ex ) {
         getApplication().log( ex );
      }
   }


   private Entry findEntry( Document document ) {
      for ( Entry entry : entries.values() ) {
         if ( entry.getDocument().getType().equals( document.getType() ) && entry.getDocument().equalKeys( document ) ) {
            return entry;
         }
      }
      return null;
   }


   /**
    * "calculateForward" plans the project from its begin, "calculateBackward" from its end, as a
    * background task whose result comes back through updateProject.
    */
   @Override
   public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName,
         Map<String, Value> params, Reply reply ) {
      // Any other action goes to the standard view.
      if ( !"calculateForward".equals( action ) && !"calculateBackward".equals( action ) ) {
         super.performAction( application, action, ref, fieldName, params, reply );
         return;
      }
      boolean forward = "calculateForward".equals( action );
      Application app = getApplication();
      Project project = (Project) projectEntry.getEntity();
      // Without the planned begin or end needed, planning starts today.
      Date start = forward ? project.getProjectBeginDatePlanning() : project.getProjectEndDatePlanning();
      PlanViewConfiguration configuration = ConfigurationUtils.createDefaultConfiguration();
      // The default configuration must be a ProjectPlanningStrategy, or the cast throws.
      CalculateTask task = new CalculateTask( app.getClientId(), app.getUserId().intValue(), project, configuration,
            app.getComponentOfType( PlanningColumns.class ),
            ( (ProjectPlanningStrategy) configuration ).getApplyEmployeeRestrictions(), false, true, false,
            start == null ? new Date() : start, forward, projectile.getStandardCalendar().getWorkingHoursDay(),
            new CalculationProtocol( new MemoryLog( app ) ), ProjectPlanningConstants.GUI5, project.getCaption( false ) );
      try {
         QueueUtils.performTask( (WebBasedApplication) app, task, new Execution() );
      } catch ( Exception ex ) {
         // A task that cannot be queued is shown to the user, and nothing is planned.
         app.show( ex );
      }
   }


   public void setLastLog( SimpleReport lastLog ) {
      this.lastLog = lastLog;
   }


   public SimpleReport getLastLog() {
      return lastLog;
   }


   /**
    * The order of the jobs and milestones stored with the project (its field "CustomOrder": the
    * ids separated by commas), null if the project has none.
    */
   public static List<String> createCustomOrder( Document project, Application application ) {
      // Null, not an empty list, when the field is missing or null; blank ids are dropped, e.g.
      // "4, ,7" gives 4 and 7.
      if ( !project.hasValue( "CustomOrder" ) || project.getValue( "CustomOrder" ).isNull() ) {
         return null;
      }
      List<String> order = new ArrayList<String>();
      for ( String id : project.stringValue( "CustomOrder" ).split( "," ) ) {
         if ( id.trim().length() > 0 ) {
            order.add( id.trim() );
         }
      }
      return order;
   }


   /**
    * A timing between two entries as the timing dialog edits it.
    */
   public static class Timing {

      public Entity entity;
      public Gui5Ref ref;
      public Gui5Ref prev;
      public Gui5Ref next;
      public int buffer;

      public Timing( Entity entity, Gui5Ref ref, Gui5Ref prev, Gui5Ref next ) {
         this.entity = entity;
         this.ref = ref;
         this.prev = prev;
         this.next = next;
         // buffer is read once here; later changes to the timing do not update it.
         this.buffer = getBuffer();
      }

      /**
       * The minimum buffer in days of the timing.
       */
      public int getBuffer() {
         return ( (ProjectTimingDocument) entity ).getMinTime();
      }

      /**
       * Stores the timing.
       */
      public void update() {
         try {
            ( (ProjectTimingDocument) entity ).save();
         } catch ( BsmException ex ) {
            // A failed save is only logged; the caller is not told.
            BsmLogger.log( ex );
         }
      }
   }


   /**
    * A day of an employee in the detail plan: the working time and the hours planned on the
    * employee's jobs.
    */
   public static class Period {

      private double workingTime;
      /**
       * Job id to hours on the day, kept in insertion order.
       */
      private Map<String, Double> plannings = new LinkedHashMap<String, Double>();

      public Period( double workingTime ) {
         this.workingTime = workingTime;
      }

      /**
       * Hours of the job on the day; null removes them.
       */
      public void setPlanning( String jobId, Double time ) {
         if ( time == null ) {
            plannings.remove( jobId );
         } else {
            plannings.put( jobId, time );
         }
      }

      /**
       * The day as the detail plan shows it for the job: its hours, the employee's hours on all
       * jobs and the working time.
       */
      public JSONObject toJSON( String jobId ) {
         double total = 0.0;
         for ( Double time : plannings.values() ) {
            total += time.doubleValue();
         }
         Double own = plannings.get( jobId );
         JSONObject json = new JSONObject();
         // A job without hours that day shows 0; e.g. plannings of 4 and 3 give the first job v 4
         // and t 7.
         json.put( "v", own == null ? 0.0 : own.doubleValue() );
         json.put( "t", total );
         json.put( "w", workingTime );
         return json;
      }
   }

}
