/*
 * Assigns free jobs to the employee held by the time tracker base, either by taking the job over
 * or by saving a copy for that employee, and reports the outcome in a FreeJobsReply. claimJob
 * resolves the job from a key or from the currently opened entry. When the duplicate-free-job
 * button is configured it dispatches to copyFreeJob or takeOver; otherwise it claims the job
 * directly. copyFreeJob may stop for confirmation, after which copyJob builds and saves the copy.
 * Each successful save is followed by base.reload(false, true), and setEmployeeOccupation fills
 * the occupation on every assigning path.
 */
package de.norvovex.tracking_2.freejobs;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;

import de.norvovex.project.Job;
import de.norvovex.tracking_2.TimeTrackerBase;

/**
 * Static class for the management of free jobs in conjunction with the TimeTracker.
 *
 */
public class FreeJobsManager {

    /**
     * The key may be null or a J.isNull marker, in which case the job comes from the entry
     * currently opened in the GUI; the resolved job is stored in the reply before any branch is
     * taken.
     */
    public static FreeJobsReply claimJob( Application app, TimeTrackerBase base, String key,
                                          boolean supportUserConfirmation, boolean preferCopy)
            throws com.cyteto.v20.access.AccessException, DatastoreException, ApplicationException {

        FreeJobsReply reply = new FreeJobsReply();

        Document job = null;
        if ( key != null && ! J.isNull( key ) ) {
            // Under gui5 the key may arrive as a full document link and is reduced to its first
            // key. A key that does not parse as a link is kept unchanged.
            if ( app.gui5() ) {
                try {
                    DocumentLink link = new DocumentLink( key );
                    key = Links.getFirstKey( app, link );
                } catch ( MalformedDocumentLinkException e1 ) {
                    // ignore
                }
            }
            DocumentLink link =
                new DocumentLink( "Default", "Job", new Value( key ) );
            link.setAccessControl( false );
            job = app.getDocument( link );
            reply.job = job;
        }
        else {
            Value v = CurrentlyOpenedEntry.getValue( app );
            job = getJob( v );
            reply.job = job;
        }

        // With the duplicate button configured, the job's own FreeJobCopy and FreeJobGrab flags
        // decide first, and copy wins when both are true. Both fields must exist for either flag
        // to be read.
        if ( base.getConfig().getButton_DuplicateFreeJob() ) {
            if ( job.hasValue( "FreeJobCopy" ) && job.hasValue( "FreeJobGrab" ) ) {
                if ( job.booleanValue( "FreeJobCopy" ) ) {
                    reply = copyFreeJob( app, base, job.stringValue( "Job" ), null );
                    return reply;
                }
                
                if ( job.booleanValue( "FreeJobGrab" ) ) {
                    reply = takeOver( app, base, job.stringValue( "Job" ), null );
                    return reply;
                }
            }
            
            // With neither flag set, a caller that supports confirmation gets needConfirm, with
            // the job in the reply and nothing changed. Otherwise preferCopy chooses between
            // copying and taking over.
            if ( supportUserConfirmation ) {
                reply.needConfirm = true;
                return reply;
            }
            
            if ( preferCopy ) {
                reply = copyFreeJob( app, base, job.stringValue( "Job" ), null );
            }
            else {
                reply = takeOver( app, base, job.stringValue( "Job" ), null );
            }
            
            return reply;
        }
        
        // This is the direct claim, used when the duplicate button is off. The job is assigned and
        // saved only while still marked free; otherwise ok is false and a message is set.
        if ( job.booleanValue( "Free" ) ) {
            Document e = base.getEmployee();
            job.setValue( "Employee", new DocumentLink( e ) );
            setEmployeeOccupation( job, e );
            job.setValue( "Free", false );
            job.save( true );
            base.reload(false, true);
        }
        else {
            reply.ok = false;
            reply.message =
                new LocalizedString( "TimeTracker", "Job is no longer free" );
        }
        
        return reply;

    }

    /**
     * Sets the job's occupation from the employee's occupation or first skill,
     * depending on the project and field settings.
     */
    public static void setEmployeeOccupation( Document job, Document employee ) {
        // First step: the employee's occupation view value is copied only when the employee has an
        // occupation and the job's project has PresetEmployeeOcc set true. A null or null-valued
        // view leaves the job unchanged.
        if ( employee.hasValue( "Occupation" ) ) {
            Application app = job.getApplication();

            try {
                Document project = app.load( job.documentLinkValue( "Project" ) );

                if ( project.hasValue( "PresetEmployeeOcc" )
                     && project.booleanValue( "PresetEmployeeOcc" ) ) {
                    Value v = employee.getValueForView( employee.getIndex( "Occupation" ) );

                    if ( v != null && ! v.isNull() ) {
                        job.setValue( "Occupation", v );
                    }
                }
            } catch ( DataNotFoundException dnfe ) {
                // A missing project is logged and skipped, so the skill step below still runs.
                app.log( dnfe );
            }
        }

        // Second step, run after the first and so overriding it: if the Occupation field's
        // FreeJobEmployeeOccupation property is true, the employee's first skill becomes the
        // occupation. An empty skills list leaves the occupation as it was.
        Value v = job.getProperty( "Occupation", "FreeJobEmployeeOccupation" );

        if ( v != null && ! v.isNull() && v.booleanValue() ) {
            ValueList vl = employee.collectionValue( "Skills" );

            if ( vl.size() > 0 ) {
                Application app = job.getApplication();

                try {
                    Value v1 = vl.get( 0 );

                    if ( v1 != null ) {
                        job.setValue( "Occupation", v1 );
                    }
                } catch ( Exception e ) {
                    // Failures reading or setting the skill are logged, not thrown, so callers
                    // still go on to save.
                    app.log( e );
                }
            }
        }
    }

    /**
     * Takes a free job over by key for the base employee. Load failures go to app.handleException
     * and yield a reply with no message. Refusals are signalled only through message, because ok
     * keeps its default true here.
     */
    public static FreeJobsReply takeOver( Application app, TimeTrackerBase base, String key, MemoryLog currentLog )
            throws DatastoreException, ApplicationException {

        FreeJobsReply reply = new FreeJobsReply();

        DocumentLink link = null;
        if ( app.gui5() ) {
            try {
                link = new DocumentLink( key );
                key = Links.getFirstKey( app, link );
            } catch ( MalformedDocumentLinkException e1 ) {
                // ignore
            }
        }
        link = new DocumentLink( "Default", "Job", new Value( key ) );
        link.setAccessControl( false );

        Document job = null;
        try {
            job = app.getDocument( link );
        } catch ( DataNotFoundException dnfe ) {
            app.handleException(dnfe);
        } catch ( AccessException e ) {
            app.handleException(e);
        }

        if ( job != null ) {
            // The job is reloaded before Free is read, so the decision uses the stored state
            // rather than the loaded copy.
            job.reload();
            if ( job != null ) {
                if ( job.booleanValue( "Free" ) ) {

                    // A free job that already has tracked time is refused with a message naming
                    // it, and nothing is saved.
                    if ( Job.hasTrackedTime( job ) ) {
                        reply.message =
                            new LocalizedString( "TimeTracker", "Take-over is not possible, reason: job has tracked time: $0",
                                                 job.getDisplayName() );
                    }
                    else {
                        Document e = base.getEmployee();
                        job.setValue( "Employee", new DocumentLink( e ) );
                        setEmployeeOccupation( job, e );
                        job.setValue( "Free", false );
                        // FreeJobGrab is cleared when the field exists. Together with Free
                        // becoming false, this stops claimJob from routing this job to take-over
                        // again.
                        if ( job.hasValue( "FreeJobGrab" ) ) {
                            job.setValue( "FreeJobGrab", false );
                        }
                        job.save( true );
                        base.reload(false, true);
                        reply.message = null;
                    }

                }
                else {
                    reply.message =
                        new LocalizedString( "TimeTracker", "Job is no longer free" );
                }
            }

            // When the caller passes a memory log, any refusal message is also logged there as an
            // error.
            if ( reply.message != null && currentLog != null ) {
                currentLog.log( Log.ERROR, reply.message );
            }

        }

        return reply;

    }

    /**
     * Resolves the job the same way claimJob does. When hasValue("CopyNote") holds, it returns
     * needConfirm with the job so a later copyJob call can supply the note. Otherwise it copies at
     * once with no note.
     */
    public static FreeJobsReply copyFreeJob( Application app, TimeTrackerBase base, String key, MemoryLog currentLog )
            throws DatastoreException, ApplicationException, AccessException {

        FreeJobsReply reply = new FreeJobsReply();

        Document job = null;
        if ( key != null && ! J.isNull( key ) ) {
            if ( app.gui5() ) {
                try {
                    DocumentLink link = new DocumentLink( key );
                    key = Links.getFirstKey( app, link );
                } catch ( MalformedDocumentLinkException e1 ) {
                    // ignore
                }
            }
            DocumentLink link =
                new DocumentLink( "Default", "Job", new Value( key ) );
            link.setAccessControl( false );
            job = app.getDocument( link );
        }
        else {
            Value v = CurrentlyOpenedEntry.getValue( app );
            job = getJob( v );
        }

        // ok starts false, so a null job or a pending confirmation both report not ok.
        reply.ok = false;

        if ( job != null ) {
            job.reload();
            if ( job != null ) {
                if ( job.hasValue( "CopyNote" ) ) {
                    reply.needConfirm = true;
                    reply.job = job;
                }
                else {
                    reply = copyJob( job, base, null, currentLog );
                }
            }
        }

        return reply;

    }

    /**
     * Creates and saves a non-free copy of job assigned to the base employee. ok becomes true only
     * after both save and reload succeed. Datastore and application failures during save are
     * logged, not thrown.
     */
    public static FreeJobsReply copyJob( Document job, TimeTrackerBase base, Value copyNote, MemoryLog currentLog ) {

        FreeJobsReply reply = new FreeJobsReply();
        reply.ok = false;

        Document employee = base.getEmployee();
        boolean combine = base.getConfig().getCombineFreeJobsToProcess();
        boolean multiEmp = base.getConfig().getAllowTrackingOnFreeJobs();

        // AllowSeveralFreeJobs is read as a job property, and an absent or null value means false.
        boolean allowSeveralJobs = false;
        Value asfj = job.getProperty( "AllowSeveralFreeJobs" );
        if ( asfj != null && ! asfj.isNull() ) {
            allowSeveralJobs = asfj.booleanValue();
        }

        // Refusal needs all three conditions: combining into processes is configured,
        // Job.employeeAlreadyInProcess (given multiEmp) reports the employee in this process, and
        // several free jobs are not allowed. For example, combine true, employee in process and
        // property false gives an error and no copy.
        if ( combine && ( Job.employeeAlreadyInProcess( job, employee, multiEmp ) ) && ! allowSeveralJobs ) {
            /*
             * The employee already has a job in this process and
             * several free jobs per employee are not allowed.
             */
            LocalizedString message =
                new LocalizedString(
                    "TimeTracker",
                    "Cannot create job in process, reason: employee '$0' already has a job in process '$1'",
                    employee.getDisplayName( false ), job.getDisplayName( false ) );
            if ( currentLog != null ) {
                currentLog.log( Log.ERROR, message );
            }
            reply.message = message;
        }
        else {
            Document newJob = new Document( job, false, true );
            newJob.setValue( "Employee", new DocumentLink( employee ) );
            // Only in combine mode does the copy share the original's ProcessId.
            if ( combine ) {
                newJob.setValue( "ProcessId", job.get( "ProcessId" ) );
            }
            setEmployeeOccupation( newJob, employee );

            newJob.setValue( "Free", false );

            if ( newJob.hasValue( "FreeJobCopy" ) ) {
                newJob.setValue( "FreeJobCopy", false );
            }

            // EstimatedTime is zeroed unless the field's CopyEstimatedTime property is true, in
            // which case the original estimate is carried over.
            newJob.setValue( "EstimatedTime", 0 );
            Value cet = newJob.getProperty( "EstimatedTime", "CopyEstimatedTime" );
            if ( cet != null && cet.booleanValue() ) {
                newJob.setValue( "EstimatedTime", job.getValue( "EstimatedTime" ) );
            }
            
            if ( base.getConfig().getAutomatedReleaseForCopiedJobs() ) {
                newJob.setValue( "AutomatedReleaseForTimeTracker", true );
            }

            // A copy note is stored only when the field exists and a note was passed; copyFreeJob
            // always passes null.
            if ( newJob.hasValue( "CopyNote" ) && copyNote != null ) {
                newJob.setValue( "CopyNote", copyNote );
            }
            // When the field exists, the copy links back to the free job it was made from.
            if ( newJob.hasValue( "OriginalFreeJob" ) ) {
                newJob.setValue( "OriginalFreeJob", job.createDocumentLink() );
            }

            try {
                newJob.save( true );
                base.reload(false, true);
                reply.ok = true;
            } catch ( DatastoreException e ) {
                base.getApplication().log( e );
            } catch ( ApplicationException e ) {
                base.getApplication().log( e );
            }
        }

        return reply;

    }

    /**
     * Resolves the entry document linked by v, then the document it links to under Job. That job
     * is taken through checkDocument first and is loaded with access control off only if the check
     * yields null. A null entry document raises DataNotFoundException for v's link.
     */
    public static Document getJob( Value v )
            throws DataNotFoundException {

        Document doc = v.documentLinkValue().checkDocument();
        if ( doc != null ) {

            Application app = doc.getApplication();

            DocumentLink linkToJob = doc.documentLinkValue( "Job" );

            Document d = linkToJob.checkDocument();
            if ( d == null ) {
                linkToJob.setAccessControl( false );
                d = app.load( linkToJob );
            }

            // When the job's access level is below 2, others' access in its initial rights is set
            // to 2 and a rights change is signalled before the job is returned.
            if ( d.getAccess() < 2 ) {
                IndividualAccessRights iar = d.getAccessRights();
                iar.setOthersAccess( (byte) 2 );
                d.setInitialAccessRights( iar );
                d.rightsChanged();
            }
            return d;
        }
        else {
            throw new DataNotFoundException( v.documentLinkValue() );
        }

    }

}
