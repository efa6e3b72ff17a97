/*
 * Widens the planning period of a parent project chain so that a job, process, milestone or
 * project no longer lies outside it, and flags the out-of-range date fields when that is not done.
 * The static check runs during validation: it builds the entity from the document and, when the
 * ProjectPlanning customization enables FixParentsInstantly, widens and saves the parents at once;
 * otherwise it invalidates the fields and attaches a PeriodOutOfRange as the resolution action.
 * That action's perform collects the same parent chain, does a dry run of fixParents and, only if
 * every parent may be updated, repeats it with saving before refreshing or saving the current
 * view. Each instance holds one of four entity fields, and the private getters take start, end and
 * first parent from whichever is set.
 */
package de.norvovex.resolve;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Milestone;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.projectPlanning.MainView;
import de.norvovex.projectile.Projectile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

  /**
   * A job's period must in all cases be inside the planning period of all its
   * parent projects.
   * 
   */
  public class PeriodOutOfRange
    implements Action
  {
    /**
     * Label returned by getCaption for this resolution action.
     */
    private static final LocalizedString CAPTION = new LocalizedString( "Validity", "Problem resolution: Adapt parent projects" );

    /**
     * Public messages that check attaches to the invalid fields; the DATE_ variants replace the
     * BEGIN_/END_ ones for milestones, which have a single date.
     */
    public static final LocalizedString BEGIN_BEFORE_PROJECT_BEGIN = new LocalizedString( "Validity", "Date of begin earlier than begin of its project" );
    public static final LocalizedString END_AFTER_PROJECT_END = new LocalizedString( "Validity", "Date of end later than end of its project" );

    public static final LocalizedString DATE_BEFORE_PROJECT_BEGIN = new LocalizedString( "Validity", "Date earlier than begin of its project" );
    public static final LocalizedString DATE_AFTER_PROJECT_END = new LocalizedString( "Validity", "Date later than end of its project" );

    /**
     * Field names quoted in the change messages that fixParents writes for each widened parent.
     */
    private static final LocalizedString BEGIN_FIELD = new LocalizedString( "Document", "ProjectBeginDatePlanning" );
    private static final LocalizedString END_FIELD = new LocalizedString( "Document", "ProjectEndDatePlanning" );

    /**
     * Each constructor sets exactly one of these four; the others stay null, and the getters test
     * them in the order job, process, milestone, project.
     */
    private Job job;
    private de.norvovex.pmkernel2.entities.Process process;
    private Project project;
    private Milestone milestone;

    public PeriodOutOfRange ( Job job )
      {
        this.job = job;
      }

    public PeriodOutOfRange( de.norvovex.pmkernel2.entities.Process process )
      {
        this.process = process;
      }

    public PeriodOutOfRange( Project project )
      {
        this.project = project;
      }

    public PeriodOutOfRange( Milestone milestone )
      {
        this.milestone = milestone;
      }

    public AccessControlKey getAccessControlKey ( )
      {
        return null;
      }

    @Override
    public LocalizedString getCaption ( )
      {
        return CAPTION;
      }

    public String getIcon ( )
      {
        return null;
      }

    /**
     * Runs the resolution chosen from a validity message: the parent chain is widened only when
     * the dry run shows every affected parent may be updated; otherwise only the dry-run log is
     * shown.
     */
    public void perform ( Application application )
      {
        MemoryLog log = new MemoryLog( application );
        boolean allFixesOk = false;

        try
          {
            // get all parents, i.e., the entities to change
            Date start = getStart();
            Date end = getEnd();
            List<Project> parents = new ArrayList<Project>();

            // The chain runs from the first parent up until getParentProject returns null; for a
            // project entity getProject already starts at its parent, so the project itself is
            // never changed.
            for ( Project parent = getProject(); parent != null; parent = (Project) parent.getParentProject() )
              {
                parents.add( parent );
              }

            // now trial log on "no save"
            allFixesOk = fixParents( application, parents, start, end, log, false );

            if ( allFixesOk )
              {
                // now really fix and log
                log = new MemoryLog( application );
                // The dry-run log is replaced so the user sees only the saving pass; its return
                // value is not checked again because the dry run already proved update access on
                // every parent.
                PeriodOutOfRange.this.fixParents( application, parents, start, end, log, true );

                // now also set the document fields to the correct value. Leaving it
                // shows again the error, which is bad
                View currentView = application.getCurrentView();
                Document currentDocument = currentView.getDocument();
                // Comparing links tells whether the current view shows the resolved entity itself
                // or another document such as the planning view.
                DocumentLink link = new DocumentLink( currentDocument );
                Entity entity = getEntity();
                DocumentLink entityLink = EntityUtils.createLink( entity, "Default" );

                // The view shows the entity: its stale validity is dropped, the entity is checked
                // again against the widened parents and the view is redrawn.
                if ( link.equals( entityLink ) )
                  {
                    currentView.clearValidity();
                    entity.checkValid();
                    currentView.redisplay();

                    if ( currentDocument.getType().equals( "Job" ) )
                      {
                        // For a job document the view is stored under "ViewJob_" plus the
                        // document's Job value, e.g. "ViewJob_42" for Job value 42.
                        application.putData( "ViewJob_" + currentDocument.stringValue( "Job" ), currentView );
                      }
                  }
                else
                  {
                    // Another document is shown; a MainView is saved so the parent changes appear
                    // there, and a save failure is shown in that view.
                    if ( currentView instanceof MainView )
                      {
                        try
                          {
                            ( (MainView) currentView ).save();
                          }
                        catch ( BsmException ex )
                          {
                            currentView.show( ex );
                          }
                      }
                  }
              }
            else
              {
                // log stays as it is
              }
          }
        catch ( DataNotFoundException ex )
          {
            // A missing parent or entity is recorded in the memory log instead of being shown
            // directly.
            log.log( LogLevel.ERROR, ex.getMessageObject() );
          }
        catch ( ParseException ex )
          {
            // A ParseException from this block bypasses the memory log and goes to the
            // application's show and log.
            application.show( ex );
            application.log( ex );
          }

        // The log is displayed only with more than one entry; a successful run holds at least the
        // summary line and the save reminder.
        if ( log.size() > 1 )
          {
            application.getCurrentView().showLog( log );
          }
      }

    /**
     * Returns whichever entity field the constructor set, the one whose validity perform
     * refreshes.
     */
    private Entity getEntity ( )
      {
        if ( job != null )
          {
            return job;
          }

        if ( process != null )
          {
            return process;
          }

        if ( milestone != null )
          {
            return milestone;
          }

        return project;
      }

    /**
     * Returns the first project to widen; a job, process or milestone yields its own project, a
     * project yields its parent, which may be null and then gives an empty chain.
     */
    private Project getProject ( ) throws DataNotFoundException
      {
        if ( job != null )
          {
            return job.getProject();
          }

        if ( process != null )
          {
            return process.getProject();
          }

        if ( milestone != null )
          {
            return milestone.getProject();
          }

        return (Project) project.getParentProject();
      }

    /**
     * A milestone gives its single Date here and in getEnd, so that one date is checked against
     * both the begin and the end of each parent.
     */
    private Date getStart ( )
      {
        if ( job != null )
          {
            return job.getBeginDatePlanning();
          }

        if ( process != null )
          {
            return process.getBeginDatePlanning();
          }

        if ( milestone != null )
          {
            return milestone.getDate();
          }

        return project.getProjectBeginDatePlanning();
      }

    private Date getEnd ( )
      {
        if ( job != null )
          {
            return job.getEndDatePlanning();
          }

        if ( process != null )
          {
            return process.getEndDatePlanning();
          }

        if ( milestone != null )
          {
            return milestone.getDate();
          }

        return project.getProjectEndDatePlanning();
      }

    /**
     * Checks every parent against the same start and end and widens only the side that is
     * exceeded; returns false when any needed change is not allowed. Example: job 1 Mar–10 Apr,
     * project 5 Mar–31 Mar, its parent 1 Feb–30 Mar: the project gets begin 1 Mar and end 10 Apr,
     * the parent only end 10 Apr. With save false nothing is set or stored, but the messages are
     * still logged.
     */
    private boolean fixParents ( Application application, List<Project> parents, Date start, Date end, MemoryLog log, boolean save )
      {
        boolean accessToAllParents = true;
        // Change and access messages are buffered apart so they can be placed after the summary
        // line chosen at the end.
        MemoryLog messages = new MemoryLog( application );

        // change all
        for ( Iterator<Project> iter = parents.iterator(); iter.hasNext(); )
          {
            Project project = iter.next();
            // allow to change entity?
            boolean updateAllowed = project.getUpdateAllowed();

            // Strict comparison: a start equal to the parent's begin needs no change and produces
            // no message.
            if ( start.before( project.getProjectBeginDatePlanning() ) )
              {
                if ( updateAllowed )
                  {
                    // The message quotes the parent's current date before the setter below
                    // replaces it, giving "old > new".
                    messages.log( new LogMessage( LogLevel.INFO,
                      new LocalizedString( "Validity", "Change field $0 of $1: $2 > $3", BEGIN_FIELD, project.getCaption( true ), new DateTime( project.getProjectBeginDatePlanning() ).getDateString(), new DateTime( start ).getDateString() ) ) );

                    if ( save )
                      {
                        project.setProjectBeginDatePlanning( start );
                      }
                  }
                else
                  {
                    // The begin is left unchanged and the run is marked incomplete; the end is
                    // still checked and may produce a second denial for the same parent.
                    messages.log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Access", "Access denied" ).append( ": ", new LocalizedString( null, project.getCaption( true ) ) ) ) );
                    accessToAllParents = false;
                  }
              }

            // Strict comparison again, so an end equal to the parent's end is left as it is.
            if ( end.after( project.getProjectEndDatePlanning() ) )
              {
                if ( updateAllowed )
                  {
                    messages.log( new LogMessage( LogLevel.INFO,
                      new LocalizedString( "Validity", "Change field $0 of $1: $2 > $3", END_FIELD, project.getCaption( true ), new DateTime( project.getProjectEndDatePlanning() ).getDateString(), new DateTime( end ).getDateString() ) ) );

                    if ( save )
                      {
                        project.setProjectEndDatePlanning( end );
                      }
                  }
                else
                  {
                    messages.log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Access", "Access denied" ).append( ": ", new LocalizedString( null, project.getCaption( true ) ) ) ) );
                    accessToAllParents = false;
                  }
              }
          }

        // Every parent in the chain is saved, changed or not, only after all setters have run; a
        // failing save goes straight to log, so it appears before the summary, and it does not
        // alter the return value.
        if ( save )
          {
            // save after changing, otherwise partially changed documents!
            for ( Iterator<Project> iter = parents.iterator(); iter.hasNext(); )
              {
                Project project = iter.next();

                try
                  {
                    project.save();
                  }
                catch ( BsmException ex )
                  {
                    log.log( LogLevel.ERROR, ex.getMessageObject() );
                  }
              }
          }

        // The result reflects permission only: the summary, the buffered messages and, on success,
        // a reminder to save are appended in this order.
        if ( accessToAllParents )
          {
            // complete
            log.log( LogLevel.INFO, new LocalizedString( "Validity", "The following changes were made" ).append( new LocalizedString( null, ":" ) ) );
            log.logAll( messages );
            log.log( LogLevel.WARNING, new LocalizedString( "Validity", "You still have to save this document" ) );
          }
        else
          {
            // not complete
            log.log( LogLevel.INFO, new LocalizedString( "Validity", "Not all problems can be fixed. No changes were applied." ).append( new LocalizedString( null, ":" ) ) );
            log.logAll( messages );
          }

        return accessToAllParents;
      }

    /**
     * When the "FixParentsInstantly" customization is true and every parent can be widened and
     * saved, this widens the parents at once and returns the validity untouched. Otherwise it marks
     * the start and end fields as invalid and attaches this action as the resolution.
     */
    public static DocumentValidity check ( Document entityDocument, DocumentValidity validity, DateTime start, DateTime end, DateTime projectStart, DateTime projectEnd )
      {
        // document check
        // entity module must be created at this point, created from document
        Application application = entityDocument.getApplication();
        // The entity is built from the document so the same getters used by perform serve the dry
        // run and the field lookup.
        PMEntityRealm entityRealm = application.getComponentOfType( PMEntityRealm.class );
        Entity entity = entityRealm.create( entityDocument );

        // only do it, if configured
        Projectile projectile = application.getComponentOfType( Projectile.class );
        boolean fixParentsInstantly = false;

        // Without the customization or its FixParentsInstantly value the flag stays false and the
        // fields are only marked invalid.
        Document projectPlanningConfig = projectile.getCustomization( "ProjectPlanning" );

        if ( projectPlanningConfig != null && projectPlanningConfig.hasValue( "FixParentsInstantly" ) )
          {
            fixParentsInstantly = projectPlanningConfig.booleanValue( "FixParentsInstantly" );
          }

        boolean fixed = false;

        if ( fixParentsInstantly )
          {
            MemoryLog log = new MemoryLog( application );
            // An unsupported entity type makes create throw here, before the try block, so that
            // exception reaches the caller.
            PeriodOutOfRange temp = PeriodOutOfRange.create( entity );

            try
              {
                List<Project> parents = new ArrayList<Project>();

                // A dry run comes first, and parents are only saved when all of them can be fixed.
                for ( Project parent = temp.getProject(); parent != null; parent = (Project) parent.getParentProject() )
                  {
                    parents.add( parent );
                  }

                // The dates passed in as DateTime are used, not the entity's stored dates, so the
                // check judges the values being validated.
                if ( temp.fixParents( application, parents, start.getTime(), end.getTime(), log, false ) )
                  {
                    log = new MemoryLog( application );
                    // A parent whose save failed was logged as an error and counts as not fixed.
                    fixed = temp.fixParents( application, parents, start.getTime(), end.getTime(), log, true ) && !log.hasErrors();
                  }
              }
            catch ( Exception ex )
              {
                // A failure is logged, and the out-of-range fields are marked below.
                application.log( ex );
              }

            if ( fixed )
              {
                // The parents now cover the period, so the validity passed in, possibly null, is
                // returned unchanged.
                return validity;
              }
          }

        if ( !fixed )
          {
            // begin of job must be within begin/end of project
            if ( projectStart.compare( start ) > 0 )
              {
                // The first problem creates a validity at level (byte) 2; an existing one takes
                // over the document's current validity before another field is added.
                if ( validity == null )
                  {
                    validity = new DocumentValidity( entityDocument, (byte) 2, null );
                  }
                else
                  {
                    validity.add( entityDocument.getValidity() );
                  }

                LocalizedString message = BEGIN_BEFORE_PROJECT_BEGIN;

                if ( entity.getEntityType() == PMKernelEntityRealmType.MILESTONE )
                  {
                    message = DATE_BEFORE_PROJECT_BEGIN;
                  }

                // The start field for the entity type is invalidated and a new PeriodOutOfRange
                // for the entity is attached, so the user can run perform from the message.
                validity.invalidateField( getStartField( entity ), (byte) 2, message, create( entity ) );
              }

            // Checked independently of the begin, so both fields can be flagged; for a milestone
            // both checks target the same Date field.
            if ( projectEnd.compare( end ) < 0 )
              {
                if ( validity == null )
                  {
                    validity = new DocumentValidity( entityDocument, (byte) 2, null );
                  }
                else
                  {
                    validity.add( entityDocument.getValidity() );
                  }

                LocalizedString message = END_AFTER_PROJECT_END;

                if ( entity.getEntityType() == PMKernelEntityRealmType.MILESTONE )
                  {
                    message = DATE_AFTER_PROJECT_END;
                  }

                validity.invalidateField( getEndField( entity ), (byte) 2, message, create( entity ) );
              }
          }

        return validity;
      }

    /**
     * Jobs and processes share BeginDatePlanning, a milestone uses Date, and every other type, a
     * project included, falls through to ProjectBeginDatePlanning.
     */
    private static String getStartField ( Entity entity )
      {
        if ( entity.getEntityType() == PMKernelEntityRealmType.JOB )
          {
            return "BeginDatePlanning";
          }

        if ( entity.getEntityType() == PMKernelEntityRealmType.PROCESS )
          {
            return "BeginDatePlanning";
          }

        if ( entity.getEntityType() == PMKernelEntityRealmType.MILESTONE )
          {
            return "Date";
          }

        return "ProjectBeginDatePlanning";
      }

    /**
     * Mirrors getStartField for the end side, with Date again for a milestone.
     */
    private static String getEndField ( Entity entity )
      {
        if ( entity.getEntityType() == PMKernelEntityRealmType.JOB )
          {
            return "EndDatePlanning";
          }

        if ( entity.getEntityType() == PMKernelEntityRealmType.PROCESS )
          {
            return "EndDatePlanning";
          }

        if ( entity.getEntityType() == PMKernelEntityRealmType.MILESTONE )
          {
            return "Date";
          }

        return "ProjectEndDatePlanning";
      }

    /**
     * Chooses the constructor by entity type; any type other than job, process, milestone or
     * project throws a RuntimeException naming that type.
     */
    public static PeriodOutOfRange create ( Entity entity )
      {
        if ( entity.getEntityType() == PMKernelEntityRealmType.JOB )
          {
            return new PeriodOutOfRange( (Job) entity );
          }

        if ( entity.getEntityType() == PMKernelEntityRealmType.PROCESS )
          {
            return new PeriodOutOfRange( (de.norvovex.pmkernel2.entities.Process) entity );
          }

        if ( entity.getEntityType() == PMKernelEntityRealmType.MILESTONE )
          {
            return new PeriodOutOfRange( (Milestone) entity );
          }

        if ( entity.getEntityType() == PMKernelEntityRealmType.PROJECT )
          {
            return new PeriodOutOfRange( (Project) entity );
          }

        throw new RuntimeException( "Unsupported entity type '" + entity.getEntityType() + "'" );
      }

    public String getGroup ( )
      {
        return null;
      }

    public String getName ( )
      {
        return "PeriodOutOfRange";
      }

    /**
     * Plain flags set and returned by their accessors; ajax starts false and confirmOnFrontend
     * takes Java's default false.
     */
    private boolean ajax = false;
    private boolean confirmOnFrontend;

    public boolean getAjax ( )
      {
        return ajax;
      }

    public void setAjax ( boolean ajax )
      {
        this.ajax = ajax;
      }

    public boolean getConfirmOnFrontend ( )
      {
        return confirmOnFrontend;
      }

    public void setConfirmOnFrontend ( boolean confirmOnFrontend )
      {
        this.confirmOnFrontend = confirmOnFrontend;
      }
  }
