package de.norvovex.projectCreation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.StringList;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds a project structure (projects, jobs, todos, milestones, budgets and timings) from
 * <code>BobLet</code>s addressed by their names, checks it and saves it into the target datastore.
 * The template and MS Project importers fill it; the project creation view completes, checks and
 * saves it.
 */
public class ProjectCreator implements ProjectCreationConstants {

   /**
    * The result of a check: the validity code (0 valid, 1 warnings, 2 errors) and its messages.
    */
   public static class Validity {
      public byte validity;
      public String message;

      public Validity( byte validity, String message ) {
         this.validity = validity;
         this.message = message;
      }
   }

   protected Application application;
   protected Projectile projectile;
   protected Datastore targetDatastore;

   /** Projects by name (label); the other kinds the same. */
   protected Hashtable<String, ProjectLet> projects = new Hashtable<String, ProjectLet>();
   protected Hashtable<String, JobLet> jobs = new Hashtable<String, JobLet>();
   protected Hashtable<String, TodoLet> todos = new Hashtable<String, TodoLet>();
   protected Hashtable<String, MilestoneLet> milestones = new Hashtable<String, MilestoneLet>();
   protected Hashtable<String, BudgetLet> budgets = new Hashtable<String, BudgetLet>();
   protected Hashtable<String, ProjectTimingLet> timings = new Hashtable<String, ProjectTimingLet>();
   /** The names of projects and timings in the order they were created. */
   protected Vector<String> projectOrder = new Vector<String>();
   protected Vector<String> timingOrder = new Vector<String>();
   protected Vector<JobLet> jobsInOriginalOrder = new Vector<JobLet>();
   protected String topProjectName;

   /** Entries "template name=name in this datastore". */
   protected ValueList occupationTranslation;
   protected ValueList employeeTranslation;

   protected byte validity = 0;
   protected boolean importNumbers = true;
   protected boolean createEmptyProjects = true;
   protected boolean createProcessesFromMsProjectTasks = false;
   protected int beautifyBeginEndDatesMode = BEAUTIFY_NONE;

   private int actionsDisabled = 0;
   private boolean actionsActivatedBefore = true;

   public ProjectCreator( Application application, Datastore targetDatastore,
                          ValueList occupationTranslation, ValueList employeeTranslation ) {
      this.application = application;
      // Without a target datastore, the application's default datastore is used.
      this.targetDatastore = targetDatastore != null ? targetDatastore : application.getDefaultDatastore();
      this.occupationTranslation = occupationTranslation;
      this.employeeTranslation = employeeTranslation;
      this.projectile = application.getComponentOfType( Projectile.class );
   }

   public Application getApplication() {
      return application;
   }

   public Projectile getProjectile() {
      return projectile;
   }

   public Datastore getTargetDatastore() {
      return targetDatastore;
   }

   // - Actions ---------------------------------------------------------------------------------

   /**
    * Turns the actions of the target datastore off; calls nest, and the last enableActions gives
    * the datastore the state it had before the first call.
    */
   public void disableActions() {
      // Only the outermost call records the datastore's state. For example, disable, disable,
      // enable leaves actions off, and the second enable restores the recorded state.
      if( actionsDisabled == 0 ) {
         actionsActivatedBefore = targetDatastore.actionsActivated();
         targetDatastore.activateActions( false );
      }
      actionsDisabled++;
   }

   public void enableActions() {
      // An enable without a matching disable is ignored, so the counter never goes below 0.
      if( actionsDisabled == 0 ) {
         return;
      }
      actionsDisabled--;
      if( actionsDisabled == 0 ) {
         targetDatastore.activateActions( actionsActivatedBefore );
      }
   }

   // - Elements --------------------------------------------------------------------------------

   /**
    * The project of the name, created under the parent (null or "" for the top project) when
    * there is none yet.
    */
   public ProjectLet getProject( String parent, String name ) {
      // An existing project is returned as it is; the parent given here is then ignored.
      ProjectLet project = getProject( name );
      if( project == null ) {
         if( parent != null && parent.equals( "" ) ) {
            parent = null;
         }
         project = new ProjectLet( this, name, parent );
         projects.put( name, project );
         projectOrder.add( name );
         // Only the first project created without a parent becomes the top project. Later
         // parentless projects never replace it.
         if( parent == null && topProjectName == null ) {
            topProjectName = name;
         }
      }
      return project;
   }

   public ProjectLet getProject( String name ) {
      // The null check is needed because Hashtable.get throws NullPointerException for a null key.
      return name == null ? null : projects.get( name );
   }

   public ProjectLet getTopProject() {
      return getProject( topProjectName );
   }

   public JobLet getJob( String parent, String name ) {
      // Names are the keys, so two jobs with the same name under different parents are one JobLet,
      // and it keeps its first parent.
      JobLet job = getJob( name );
      if( job == null ) {
         job = new JobLet( this, name, parent );
         jobs.put( name, job );
         jobsInOriginalOrder.add( job );
      }
      return job;
   }

   public JobLet getJob( String name ) {
      return name == null ? null : jobs.get( name );
   }

   public TodoLet getTodo( String parent, String name ) {
      TodoLet todo = getTodo( name );
      if( todo == null ) {
         todo = new TodoLet( this, name, parent );
         todos.put( name, todo );
      }
      return todo;
   }

   public TodoLet getTodo( String name ) {
      return name == null ? null : todos.get( name );
   }

   public MilestoneLet getMilestone( String parent, String name ) {
      MilestoneLet milestone = getMilestone( name );
      if( milestone == null ) {
         milestone = new MilestoneLet( this, name, parent );
         milestones.put( name, milestone );
      }
      return milestone;
   }

   public MilestoneLet getMilestone( String name ) {
      return name == null ? null : milestones.get( name );
   }

   public BudgetLet getBudget( String parent, String name ) {
      BudgetLet budget = getBudget( name );
      if( budget == null ) {
         budget = new BudgetLet( this, name, parent );
         budgets.put( name, budget );
      }
      return budget;
   }

   public BudgetLet getBudget( String name ) {
      return name == null ? null : budgets.get( name );
   }

   /**
    * The timing of the name between the jobs or milestones jobA and jobB, created when there is
    * none yet.
    */
   public ProjectTimingLet getProjectTiming( String name, String jobA, String jobB ) {
      ProjectTimingLet timing = timings.get( name );
      if( timing == null ) {
         timing = new ProjectTimingLet( this, name, jobA, jobB );
         timings.put( name, timing );
         timingOrder.add( name );
      }
      return timing;
   }

   /**
    * The names of all jobs, project by project from the top project down.
    */
   public Vector<String> getAllJobs() {
      Vector<String> result = new Vector<String>();
      for( String name : getProjectsTopDown() ) {
         result.addAll( getProject( name ).jobs );
      }
      return result;
   }

   public Vector<JobLet> getJobsInOriginalOrder() {
      // A copy is returned, so callers cannot change the saving and checking order.
      return new Vector<JobLet>( jobsInOriginalOrder );
   }

   /**
    * The names of all projects below the top project, from the top down.
    */
   public List<String> getAllSubProjects() {
      // Removing by value is safe: without a top project the list is already empty.
      List<String> result = getProjectsTopDown();
      result.remove( topProjectName );
      return result;
   }

   private List<String> getProjectsTopDown() {
      List<String> result = new ArrayList<String>();
      if( getTopProject() != null ) {
         addProjects( topProjectName, result );
      }
      return result;
   }

   private void addProjects( String name, List<String> result ) {
      result.add( name );
      // Every name in subProjects has to be a known project, or getProject returns null here.
      for( String subProject : getProject( name ).subProjects ) {
         addProjects( subProject, result );
      }
   }

   // - Values ----------------------------------------------------------------------------------

   /**
    * Sets the field from its text: a link field gets the link to the document of its linked type
    * with the text as key, other fields the text read as their type.
    */
   public void setValue( Document document, String field, String value ) {
      DocumentField definition = document.getField( field );
      byte type = definition != null ? definition.getType() : document.getType( field );
      if( type == Value.TYPE_DOCUMENT_LINK ) {
         // Without an allowed document type in the definition, the field name is taken as the
         // linked type.
         String linkType = definition != null && definition.getAllowedDocumentType() != null
            ? definition.getAllowedDocumentType() : field;
         DocumentLink link = getLink( linkType, value );
         // A blank text stores an empty link value, which clears the field instead of leaving the
         // old link.
         document.setValue( field, link == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( link ) );
      }
      else {
         document.setValue( field, new Value( value, type ) );
      }
   }

   /**
    * Copies the source field into the target field when both documents have the field and the
    * target is empty or overwrite is set.
    */
   public void setValue( Document target, String targetField, boolean overwrite, Document source, String sourceField ) {
      if( target == null || source == null || !target.has( targetField ) || !source.has( sourceField ) ) {
         return;
      }
      Value value = source.getValue( sourceField );
      // An empty source never clears the target, even with overwrite set.
      if( value == null || value.isNull() ) {
         return;
      }
      if( overwrite || target.getValue( targetField ).isNull() ) {
         target.setValue( targetField, new Value( value ) );
      }
   }

   /**
    * The link to the document of the type with the key in the target datastore; null without a
    * key.
    */
   public DocumentLink getLink( String type, String key ) {
      if( key == null || key.trim().length() == 0 ) {
         return null;
      }
      // The key is trimmed, so " 42 " and "42" give the same link.
      return new DocumentLink( targetDatastore.getName(), type, new Value( key.trim() ) );
   }

   /**
    * The name in this datastore of the template's employee, or null when the translation table
    * has none.
    */
   public String getEmployee( String name ) {
      return translate( employeeTranslation, name );
   }

   public String getOccupation( String name ) {
      return translate( occupationTranslation, name );
   }

   private String translate( ValueList table, String name ) {
      if( table == null || name == null ) {
         return null;
      }
      for( Value entry : table ) {
         String text = entry.stringValue();
         // The text is split at the first '=', so the translated name may itself contain '='. For
         // example, "Tester = Developer" translates "Tester" to "Developer".
         int separator = text == null ? -1 : text.indexOf( '=' );
         // separator > 0 skips entries without '=' and entries with an empty template name. The
         // first matching entry wins.
         if( separator > 0 && text.substring( 0, separator ).trim().equals( name.trim() ) ) {
            return text.substring( separator + 1 ).trim();
         }
      }
      return null;
   }

   /**
    * Gives the empty automatically numbered fields of the document (the fields whose definition
    * has the property AutoNumber) their next number.
    */
   public void autonumbers( Document document ) throws com.cyteto.v20.datastore.DatastoreException,
      com.cyteto.v20.util.autonumber.AutoNumberException, com.cyteto.v20.util.autonumber.NumberExceededException {
      // Fields are numbered in the document's field order.
      for( int i = 0; i < document.size(); i++ ) {
         String name = document.getName( i );
         DocumentField definition = document.getField( name );
         Value autoNumber = definition == null ? null : definition.getProperty( "AutoNumber" );
         if( autoNumber != null && !autoNumber.isNull() && autoNumber.booleanValue() ) {
            try {
               document.autoNumber( name );
            }
            catch( com.cyteto.v20.datastore.DatastoreException ex ) {
               // The field name is put in front of the message so the caller can tell which number
               // failed. Other exceptions pass through unchanged.
               throw new com.cyteto.v20.util.autonumber.AutoNumberException( name + ": " + ex.getMessage() );
            }
         }
      }
   }

   /**
    * The calendar of the configured branch, else the standard calendar.
    */
   public Calendar getCalendar() {
      ConfigDocument config = projectile.getConfig();
      Calendar calendar = config == null ? null : projectile.getCalendar( config.getFiliale() );
      // The standard calendar is used when there is no config or the branch has no calendar.
      return calendar != null ? calendar : projectile.getStandardCalendar();
   }

   // - Settings --------------------------------------------------------------------------------

   public boolean getImportNumbers() {
      return importNumbers;
   }

   public void setImportNumbers( boolean importNumbers ) {
      this.importNumbers = importNumbers;
   }

   public void setCreateEmptyProjects( boolean createEmptyProjects ) {
      this.createEmptyProjects = createEmptyProjects;
   }

   public void setCreateProcessesFromMsProjectTasks( boolean createProcessesFromMsProjectTasks ) {
      this.createProcessesFromMsProjectTasks = createProcessesFromMsProjectTasks;
   }

   public int getBeautifyBeginEndDatesMode() {
      return beautifyBeginEndDatesMode;
   }

   /**
    * The mode (BEAUTIFY_*) from the value; an empty value is BEAUTIFY_NONE.
    */
   public void setBeautifyBeginEndDatesMode( Value mode ) {
      // Any other number is taken as it is, without a range check.
      beautifyBeginEndDatesMode = mode == null || mode.isNull() ? BEAUTIFY_NONE : mode.intValue();
   }

   /** The ProjectCreation customization's switch of the name (false without it). */
   private boolean getCreationSetting( String name ) {
      Document config = projectile.getCustomization( "ProjectCreation" );
      // hasValue is checked first so a missing switch reads as false.
      return config != null && config.hasValue( name ) && config.booleanValue( name );
   }

   public boolean getAddCompleteStructure() {
      return getCreationSetting( "AddCompleteStructure" );
   }

   public boolean getAppendStructure() {
      return getCreationSetting( "AppendStructure" );
   }

   public boolean getOnlyParentProject() {
      return getCreationSetting( "OnlyParentProject" );
   }

   // - Checks ----------------------------------------------------------------------------------

   public byte _getValidity() {
      return validity;
   }

   public void setValidity( byte validity ) {
      this.validity = validity;
   }

   /**
    * The structure is loaded: the checks start again from valid.
    */
   public void setupComplete() {
      validity = 0;
   }

   /**
    * Checks the parameters of the top project.
    */
   public Validity getParameterValidity() {
      // Starting from 0 keeps a result from an earlier check from carrying over. Messages are
      // joined with "<br>" here and with "\n" in validityCheck.
      validity = 0;
      StringList message = new StringList( "<br>" );
      if( getTopProject() != null ) {
         getTopProject().validate( message );
      }
      return new Validity( validity, message.toString() );
   }

   /**
    * Checks every element, sets the validity code and gives the errors and warnings, one a line.
    */
   public String validityCheck() {
      validity = 0;
      StringList message = new StringList( "\n" );
      // Time messages go into their own log and come after all project messages.
      MemoryLog timesLog = new MemoryLog( application );
      for( String name : projectOrder ) {
         getProject( name ).validate( message );
         getProject( name ).validateTimes( timesLog );
      }
      for( LogMessage logMessage : timesLog ) {
         message.add( logMessage.toString( application ) );
      }
      for( JobLet job : jobsInOriginalOrder ) {
         job.validate( message );
      }
      for( TodoLet todo : todos.values() ) {
         todo.validate( message );
      }
      for( MilestoneLet milestone : milestones.values() ) {
         milestone.validate( message );
      }
      for( BudgetLet budget : budgets.values() ) {
         budget.validate( message );
      }
      for( String name : timingOrder ) {
         timings.get( name ).validate( message );
      }
      return message.toString();
   }

   /**
    * The form data of the top project are complete: every element takes its defaults from its
    * project; with move the dates are fitted to working days (beautify mode) and the projects
    * widened to their jobs and subprojects. Gives the changed dates.
    */
   protected ValueList formDataCompleted( boolean move ) {
      ValueList changed = new ValueListImpl( application );
      // All projects get their defaults before any element is prepared, so each element takes its
      // defaults from an already prepared project.
      for( String name : projectOrder ) {
         getProject( name ).prepareDown();
      }
      for( JobLet job : jobsInOriginalOrder ) {
         job.prepare();
      }
      for( TodoLet todo : todos.values() ) {
         todo.prepare();
      }
      for( MilestoneLet milestone : milestones.values() ) {
         milestone.prepare();
      }
      for( BudgetLet budget : budgets.values() ) {
         budget.prepare();
      }
      // Dates are fitted only when move is set, and before prepareRunComplete runs on the
      // projects.
      if( move && getTopProject() != null ) {
         getTopProject().prepareTime( changed );
      }
      for( String name : projectOrder ) {
         getProject( name ).prepareRunComplete();
      }
      return changed;
   }

   /**
    * Moves every element by the amount of the calendar unit.
    */
   public void moveStructure( int type, int amount ) {
      // Timings are not moved; they only name the jobs or milestones they connect.
      for( String name : projectOrder ) {
         getProject( name ).move( type, amount );
      }
      for( JobLet job : jobsInOriginalOrder ) {
         job.move( type, amount );
      }
      for( TodoLet todo : todos.values() ) {
         todo.move( type, amount );
      }
      for( MilestoneLet milestone : milestones.values() ) {
         milestone.move( type, amount );
      }
      for( BudgetLet budget : budgets.values() ) {
         budget.move( type, amount );
      }
   }

   /**
    * Whether a project below the top would be saved without jobs, milestones or budgets.
    */
   public boolean hasProjectsWithoutJobs() {
      for( String name : getAllSubProjects() ) {
         ProjectLet project = getProject( name );
         project.isCheckedEmpty = false;
         project.checkEmpty();
         if( project.isEmpty ) {
            return true;
         }
      }
      return false;
   }

   // - Saving ----------------------------------------------------------------------------------

   /**
    * Saves the structure: projects first (each before its children), then jobs, milestones,
    * budgets, todos and timings. Without createEmptyProjects the empty projects below the top are
    * left out. On an error every element is deleted again and the error is thrown.
    */
   public void save() throws Exception {
      // Leaving out empty projects happens before the try block, so a failed save never deletes
      // projects that were only dropped here. getAllSubProjects returns a new list, so removing
      // from projects and projectOrder inside this loop is allowed.
      if( !createEmptyProjects ) {
         for( String name : getAllSubProjects() ) {
            ProjectLet project = getProject( name );
            // The flag is cleared first so checkEmpty works out isEmpty for the current structure
            // rather than keeping a result from an earlier check.
            project.isCheckedEmpty = false;
            project.checkEmpty();
            if( project.isEmpty ) {
               project.setParent( null );
               projects.remove( name );
               projectOrder.remove( name );
               // its jobs (none of them with an employee) are left out with it
               jobsInOriginalOrder.removeIf( job -> name.equals( job.getParent() ) );
            }
         }
      }
      try {
         // Projects are prepared and saved from the top down, so each parent exists before its
         // children. Only projects reachable from the top project through subProjects are saved.
         for( String name : getProjectsTopDown() ) {
            getProject( name ).prepareSave();
         }
         for( JobLet job : jobsInOriginalOrder ) {
            job.prepareSave();
         }
         for( String name : getProjectsTopDown() ) {
            getProject( name ).save();
         }
         for( JobLet job : jobsInOriginalOrder ) {
            job.save();
         }
         for( MilestoneLet milestone : milestones.values() ) {
            milestone.save();
         }
         for( BudgetLet budget : budgets.values() ) {
            budget.save();
         }
         for( TodoLet todo : todos.values() ) {
            todo.save();
         }
         // Timings come last because they refer to jobs or milestones saved above. Each timing is
         // prepared just before it is saved.
         for( String name : timingOrder ) {
            timings.get( name ).prepareSave();
            timings.get( name ).save();
         }
      }
      catch( Exception ex ) {
         // Deletion runs in the reverse order of saving, so elements go before the projects they
         // belong to. It covers every element, including those the failed save had not reached
         // yet.
         for( String name : timingOrder ) {
            timings.get( name ).delete();
         }
         for( TodoLet todo : todos.values() ) {
            todo.delete();
         }
         for( BudgetLet budget : budgets.values() ) {
            budget.delete();
         }
         for( MilestoneLet milestone : milestones.values() ) {
            milestone.delete();
         }
         for( JobLet job : jobsInOriginalOrder ) {
            job.delete();
         }
         for( String name : projectOrder ) {
            getProject( name ).delete();
         }
         // The original exception is rethrown after the cleanup, so the caller sees the cause
         // rather than a delete error.
         throw ex;
      }
   }

}
