/*
 * Builds the field-level warning raised when a job's planned end moves earlier while project
 * plannings still exist, and carries out the deletion it offers. The static validity check finds
 * the plannings, compares old and new end points and, if the end moved earlier, invalidates the
 * end date field with a new instance of this action attached. When that action is performed it
 * rebuilds a job from the same document and deletes its plannings. It then writes a success line
 * to the current view's log.
 */
package de.norvovex.resolve;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

public class RemoveProjectPlannings implements Action {

    private static final long serialVersionUID = 1L;
    /**
     * Number of plannings found during the validity check; it is used only for caption and log
     * wording, and removal ignores it.
     */
    private int count;
    private Document jobDocument;
    private boolean confirmOnFrontend;

    public RemoveProjectPlannings( Document jobDocument, int count ) {
        this.count = count;
        this.jobDocument = jobDocument;
    }

    public AccessControlKey getAccessControlKey() {
        return null;
    }

    public boolean getAjax() {
        return false;
    }

    @Override
    public LocalizedString getCaption() {
        // The count is prepended as plain, untranslated text to the name form chosen for that
        // count, so with 3 the caption deletes "3" followed by the plural name.
        return Phrase.deleteNow( Loc.name( count, "ProjectPlanning" ).prepend( Loc.untranslated( count ) ) );
    }

    public String getGroup() {
        return null;
    }

    public String getIcon() {
        return null;
    }

    public String getName() {
        return null;
    }

    /**
     * Reads the job flag again at run time, so the set that gets removed follows the document's
     * current state, not the state at check time.
     */
    public void perform( Application application ) {
        Job jobEntity = new Job( jobDocument );
        try {
            if( jobEntity.getUseJobPlannings() ) {
                jobEntity.getJobPlannings().remove();
            } else {
               // Project plannings need the application for removal; job plannings are removed
               // without it.
               jobEntity.getProjectPlannings().removeAll( application );
            }
            View view = application.getCurrentView();
            MemoryLog log = new MemoryLog( application );
            log.log(
                LogLevel.INFO, Phrase.wasDeleted(
                    count, Loc.name( count, "ProjectPlanning" ) .prepend( Loc.untranslated(""+count))) );
            // The log is attached to the view and redisplayed only after the removal call has
            // returned without error.
            view.addLog( log, false, true );
            view.getLogView().redisplay();
        } catch( Exception ex ) {
            // Any failure from removal or logging is shown to the user instead of propagating, and
            // then no success log is written.
            application.show(ex);
        }
    }

    /**
     * Returns the given validity untouched unless a warning is raised, in which case it returns
     * the job's own validity object with the end date field invalidated.
     */
    public static DocumentValidity checkValidity( Document job, Document jobBeforeUpdate, DocumentValidity v) {
        Job jobEntity = new Job(job);
        Application application = job.getApplication();
        ComputationCache computationCache = ComputationCache.getInstance(application);
        Projectile projectile = application.getComponentOfType(Projectile.class);
        String planning = (String) application.currentTransaction().get( "ProjectPlanning.ValidityCheck" );
        // A transaction entry equal to this job's id, or to "Process." plus its process id, skips
        // the check for that job or for every job of that process.
        if(planning != null && (planning.equals(jobEntity.getId()) || planning.equals("Process." + jobEntity.getProcess().getId()))) {
            return v;
        }
        if(projectile.getSettings().getWarnOverwriteProjectPlannings() && !jobEntity.getUseJobPlannings()) {
            int count = jobEntity.getProjectPlannings().getPlannings(computationCache, false,application).size();
            boolean hasPlannings = count>0;
            if(hasPlannings) {
                PersonDayTime oldEnd = new PersonDayTime(jobBeforeUpdate.dateValue( "EndDatePlanning" ), jobBeforeUpdate.floatValue( "EndTime" ));
                PersonDayTime newEnd = new PersonDayTime(job.dateValue( "EndDatePlanning" ), job.floatValue( "EndTime" ));
                // Only an earlier end can clash with existing plannings; keeping or extending the
                // end passes.
                if(newEnd.before(oldEnd)) {
                    v = job.getValidity( true );
                    v.invalidateField( "EndDatePlanning", (byte) 2,
                            Phrase.preconditionForThisIsThat( Phrase.change( Loc.name("EndDatePlanning")),Phrase.delete( Loc.name(count, "ProjectPlanning") )) , new RemoveProjectPlannings(job, count));
                }
            }
        }
        return v;
    }

    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }
}
