/*
 * Keeps a detached copy of a job's properties and serves them through the Job interface, each
 * property in its own SnapshotValue wrapper. The copying constructor reads every property from
 * another Job and stores it through the matching setter, while the no-argument constructor leaves
 * every wrapper absent. Each property has four members sharing one field: a getter that falls back
 * to a default when the wrapper is absent or wraps null, a setter that replaces the wrapper, a
 * getNull_ test and a setNull_ clear. has reports per field name whether a wrapper exists, and the
 * remaining entity methods only return fixed answers.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

/**
 * Implements Job by value rather than by reference to stored data, so later changes to the source
 * job are not seen here, and every lifecycle method is answered locally with a constant or an
 * empty body.
 */
public class JobSnapshot extends AbstractSnapshotEntity implements Job {

    /**
     * Each property field has three states: null (never set, or cleared by setNull_), a wrapper
     * whose isNull() is true, or a wrapper holding a value; getNull_ merges the first two, has
     * tells them apart.
     */
    private SnapshotValue job;
    private SnapshotValue processId;
    private SnapshotValue process;
    private SnapshotValue number;
    private SnapshotValue processNumber;
    private SnapshotValue description;
    private SnapshotValue occupation;
    private SnapshotValue project;
    private SnapshotValue external;
    private SnapshotValue employee;
    private SnapshotValue beginDatePlanning;
    private SnapshotValue endDatePlanning;
    private SnapshotValue processEstimatedTime;
    private SnapshotValue estimatedTime;
    private SnapshotValue actualTime;
    private SnapshotValue timeToCompletion;
    private SnapshotValue assessableTime;
    private SnapshotValue billedTime;
    private SnapshotValue state;
    private SnapshotValue priority;
    private SnapshotValue closed;
    private SnapshotValue link;
    private SnapshotValue fixed;
    private SnapshotValue free;
    private SnapshotValue note;
    private SnapshotValue mSProjectId;
    private SnapshotValue mSProjectRessourceId;
    private SnapshotValue mSProjectDuration;
    private SnapshotValue mSProjectShare;
    private SnapshotValue sortIndex;
    private SnapshotValue automatedReleaseForTimeTracker;
    private SnapshotValue lastTimeTracking;
    private SnapshotValue standbyMode;
    private SnapshotValue clearedEstimatedTime;
    private SnapshotValue clearedBeginDatePlanning;
    private SnapshotValue clearedEndDatePlanning;

    /**
     * Every field starts null, so each getter returns its default and has() answers false for
     * every name until a setter runs.
     */
    public JobSnapshot() {
    }

    /**
     * Copies all properties in declaration order; original must be non-null, otherwise the first
     * call original.getJob() throws NullPointerException.
     */
    public JobSnapshot( Job original ) {
        setJob( original.getJob() );
        setProcessId( original.getProcessId() );
        // The four entity references (process, occupation, project, employee) are read in their
        // own try blocks because their getters declare DataNotFoundException; the exception is
        // thrown before the setter runs, so that field stays null and has() reports it absent
        // while the other properties are still copied.
        try {
            setProcess( original.getProcess() );
        } catch( DataNotFoundException ex ) { ; }
        setNumber( original.getNumber() );
        setProcessNumber( original.getProcessNumber() );
        setDescription( original.getDescription() );
        try {
            setOccupation( original.getOccupation() );
        } catch( DataNotFoundException ex ) { ; }
        try {
            setProject( original.getProject() );
        } catch( DataNotFoundException ex ) { ; }
        // Primitive properties are copied as plain values, so a source whose external flag was
        // absent arrives here as a present wrapper holding the source getter's fallback, for
        // example false, and has("external") becomes true.
        setExternal( original.getExternal() );
        try {
            setEmployee( original.getEmployee() );
        } catch( DataNotFoundException ex ) { ; }
        // A null Date returned by the source is still wrapped, so has() answers true for it while
        // getNull_ answers true as well.
        setBeginDatePlanning( original.getBeginDatePlanning() );
        setEndDatePlanning( original.getEndDatePlanning() );
        setProcessEstimatedTime( original.getProcessEstimatedTime() );
        setEstimatedTime( original.getEstimatedTime() );
        setActualTime( original.getActualTime() );
        setTimeToCompletion( original.getTimeToCompletion() );
        setAssessableTime( original.getAssessableTime() );
        setBilledTime( original.getBilledTime() );
        setState( original.getState() );
        setPriority( original.getPriority() );
        setClosed( original.getClosed() );
        setLink( original.getLink() );
        setFixed( original.getFixed() );
        setFree( original.getFree() );
        setNote( original.getNote() );
        setMSProjectId( original.getMSProjectId() );
        setMSProjectRessourceId( original.getMSProjectRessourceId() );
        setMSProjectDuration( original.getMSProjectDuration() );
        setMSProjectShare( original.getMSProjectShare() );
        setSortIndex( original.getSortIndex() );
        setAutomatedReleaseForTimeTracker( original.getAutomatedReleaseForTimeTracker() );
        setLastTimeTracking( original.getLastTimeTracking() );
        setStandbyMode( original.getStandbyMode() );
        setClearedEstimatedTime( original.getClearedEstimatedTime() );
        setClearedBeginDatePlanning( original.getClearedBeginDatePlanning() );
        setClearedEndDatePlanning( original.getClearedEndDatePlanning() );
    }

    /**
     * Checks the null state first so stringValue() is never called on a missing wrapper; with job
     * == null this returns DEFAULT_Job, with a wrapper holding a string it returns that string.
     */
    public String getJob() {

        if( getNull_Job() ) {
            return DEFAULT_Job;
        }
        return job.stringValue();
    }

    /**
     * Always creates a fresh wrapper, even for null, which is what makes has("job") true after
     * setJob(null).
     */
    public void setJob( String value ) {

        job = new SnapshotValue( value );
    }

    /**
     * Short-circuits on the field reference before calling isNull(), so it is safe to call on a
     * snapshot built by the no-argument constructor.
     */
    public boolean getNull_Job() {

        return job == null || job.isNull();
    }

    /**
     * Drops the wrapper entirely. has("job") then reports false, but it still reports true after
     * setJob(null).
     */
    public void setNull_Job() {

        job = null;
    }

    public String getProcessId() {

        if( getNull_ProcessId() ) {
            return DEFAULT_ProcessId;
        }
        return processId.stringValue();
    }

    public void setProcessId( String value ) {

        processId = new SnapshotValue( value );
    }

    public boolean getNull_ProcessId() {

        return processId == null || processId.isNull();
    }

    public void setNull_ProcessId() {

        processId = null;
    }

    /**
     * The cast holds for values stored here, because setProcess accepts only Process;
     * entityValue() may raise DataNotFoundException, which this getter passes on to the caller.
     */
    public de.norvovex.pmkernel2.entities.Process getProcess() throws DataNotFoundException {

        if( getNull_Process() ) {
            return DEFAULT_Process;
        }
        return (de.norvovex.pmkernel2.entities.Process)process.entityValue();
    }

    /**
     * Takes the fully qualified Process type, so the name does not clash with java.lang.Process,
     * which is imported automatically.
     */
    public void setProcess( de.norvovex.pmkernel2.entities.Process value ) {

        process = new SnapshotValue( value );
    }

    public boolean getNull_Process() {

        return process == null || process.isNull();
    }

    public void setNull_Process() {

        process = null;
    }

    public String getNumber() {

        if( getNull_Number() ) {
            return DEFAULT_Number;
        }
        return number.stringValue();
    }

    public void setNumber( String value ) {

        number = new SnapshotValue( value );
    }

    public boolean getNull_Number() {

        return number == null || number.isNull();
    }

    public void setNull_Number() {

        number = null;
    }

    public String getProcessNumber() {

        if( getNull_ProcessNumber() ) {
            return DEFAULT_ProcessNumber;
        }
        return processNumber.stringValue();
    }

    public void setProcessNumber( String value ) {

        processNumber = new SnapshotValue( value );
    }

    public boolean getNull_ProcessNumber() {

        return processNumber == null || processNumber.isNull();
    }

    public void setNull_ProcessNumber() {

        processNumber = null;
    }

    public String getDescription() {

        if( getNull_Description() ) {
            return DEFAULT_Description;
        }
        return description.stringValue();
    }

    public void setDescription( String value ) {

        description = new SnapshotValue( value );
    }

    public boolean getNull_Description() {

        return description == null || description.isNull();
    }

    public void setNull_Description() {

        description = null;
    }

    /**
     * Occupation is held as a plain Entity, so unlike project, employee and process no cast is
     * applied on read.
     */
    public Entity getOccupation() throws DataNotFoundException {

        if( getNull_Occupation() ) {
            return DEFAULT_Occupation;
        }
        return occupation.entityValue();
    }

    public void setOccupation( Entity value ) {

        occupation = new SnapshotValue( value );
    }

    public boolean getNull_Occupation() {

        return occupation == null || occupation.isNull();
    }

    public void setNull_Occupation() {

        occupation = null;
    }

    /**
     * Same pattern as getProcess: a missing or null wrapper yields DEFAULT_Project, otherwise the
     * wrapped entity is cast back to Project.
     */
    public Project getProject() throws DataNotFoundException {

        if( getNull_Project() ) {
            return DEFAULT_Project;
        }
        return (Project)project.entityValue();
    }

    public void setProject( Project value ) {

        project = new SnapshotValue( value );
    }

    public boolean getNull_Project() {

        return project == null || project.isNull();
    }

    public void setNull_Project() {

        project = null;
    }

    /**
     * Boolean properties fall back to a literal false rather than a DEFAULT_ constant, so an
     * absent flag and one explicitly set to false read the same; use getNull_External to tell them
     * apart.
     */
    public boolean getExternal() {

        if( getNull_External() ) {
            return false;
        }
        return external.booleanValue();
    }

    /**
     * The parameter is a primitive, so this setter can never store a null value; only
     * setNull_External makes the property absent again.
     */
    public void setExternal( boolean value ) {

        external = new SnapshotValue( value );
    }

    public boolean getNull_External() {

        return external == null || external.isNull();
    }

    public void setNull_External() {

        external = null;
    }

    public Employee getEmployee() throws DataNotFoundException {

        if( getNull_Employee() ) {
            return DEFAULT_Employee;
        }
        return (Employee)employee.entityValue();
    }

    public void setEmployee( Employee value ) {

        employee = new SnapshotValue( value );
    }

    public boolean getNull_Employee() {

        return employee == null || employee.isNull();
    }

    public void setNull_Employee() {

        employee = null;
    }

    public Date getBeginDatePlanning() {

        if( getNull_BeginDatePlanning() ) {
            return DEFAULT_BeginDatePlanning;
        }
        return beginDatePlanning.dateValue();
    }

    public void setBeginDatePlanning( Date value ) {

        beginDatePlanning = new SnapshotValue( value );
    }

    public boolean getNull_BeginDatePlanning() {

        return beginDatePlanning == null || beginDatePlanning.isNull();
    }

    public void setNull_BeginDatePlanning() {

        beginDatePlanning = null;
    }

    public Date getEndDatePlanning() {

        if( getNull_EndDatePlanning() ) {
            return DEFAULT_EndDatePlanning;
        }
        return endDatePlanning.dateValue();
    }

    public void setEndDatePlanning( Date value ) {

        endDatePlanning = new SnapshotValue( value );
    }

    public boolean getNull_EndDatePlanning() {

        return endDatePlanning == null || endDatePlanning.isNull();
    }

    public void setNull_EndDatePlanning() {

        endDatePlanning = null;
    }

    /**
     * Every double property returns a literal 0.0 when absent, so a recorded zero and a missing
     * value are indistinguishable through the getter alone.
     */
    public double getProcessEstimatedTime() {

        if( getNull_ProcessEstimatedTime() ) {
            return 0.0;
        }
        return processEstimatedTime.doubleValue();
    }

    public void setProcessEstimatedTime( double value ) {

        processEstimatedTime = new SnapshotValue( value );
    }

    public boolean getNull_ProcessEstimatedTime() {

        return processEstimatedTime == null || processEstimatedTime.isNull();
    }

    public void setNull_ProcessEstimatedTime() {

        processEstimatedTime = null;
    }

    public double getEstimatedTime() {

        if( getNull_EstimatedTime() ) {
            return 0.0;
        }
        return estimatedTime.doubleValue();
    }

    public void setEstimatedTime( double value ) {

        estimatedTime = new SnapshotValue( value );
    }

    public boolean getNull_EstimatedTime() {

        return estimatedTime == null || estimatedTime.isNull();
    }

    public void setNull_EstimatedTime() {

        estimatedTime = null;
    }

    public double getActualTime() {

        if( getNull_ActualTime() ) {
            return 0.0;
        }
        return actualTime.doubleValue();
    }

    public void setActualTime( double value ) {

        actualTime = new SnapshotValue( value );
    }

    public boolean getNull_ActualTime() {

        return actualTime == null || actualTime.isNull();
    }

    public void setNull_ActualTime() {

        actualTime = null;
    }

    public double getTimeToCompletion() {

        if( getNull_TimeToCompletion() ) {
            return 0.0;
        }
        return timeToCompletion.doubleValue();
    }

    public void setTimeToCompletion( double value ) {

        timeToCompletion = new SnapshotValue( value );
    }

    public boolean getNull_TimeToCompletion() {

        return timeToCompletion == null || timeToCompletion.isNull();
    }

    public void setNull_TimeToCompletion() {

        timeToCompletion = null;
    }

    public double getAssessableTime() {

        if( getNull_AssessableTime() ) {
            return 0.0;
        }
        return assessableTime.doubleValue();
    }

    public void setAssessableTime( double value ) {

        assessableTime = new SnapshotValue( value );
    }

    public boolean getNull_AssessableTime() {

        return assessableTime == null || assessableTime.isNull();
    }

    public void setNull_AssessableTime() {

        assessableTime = null;
    }

    public double getBilledTime() {

        if( getNull_BilledTime() ) {
            return 0.0;
        }
        return billedTime.doubleValue();
    }

    public void setBilledTime( double value ) {

        billedTime = new SnapshotValue( value );
    }

    public boolean getNull_BilledTime() {

        return billedTime == null || billedTime.isNull();
    }

    public void setNull_BilledTime() {

        billedTime = null;
    }

    /**
     * State is stored and returned as a double and defaults to 0.0 like the time properties, not
     * to a DEFAULT_ constant.
     */
    public double getState() {

        if( getNull_State() ) {
            return 0.0;
        }
        return state.doubleValue();
    }

    public void setState( double value ) {

        state = new SnapshotValue( value );
    }

    public boolean getNull_State() {

        return state == null || state.isNull();
    }

    public void setNull_State() {

        state = null;
    }

    /**
     * Priority is a string property here, so its fallback is DEFAULT_Priority rather than a
     * numeric zero.
     */
    public String getPriority() {

        if( getNull_Priority() ) {
            return DEFAULT_Priority;
        }
        return priority.stringValue();
    }

    public void setPriority( String value ) {

        priority = new SnapshotValue( value );
    }

    public boolean getNull_Priority() {

        return priority == null || priority.isNull();
    }

    public void setNull_Priority() {

        priority = null;
    }

    public Date getClosed() {

        if( getNull_Closed() ) {
            return DEFAULT_Closed;
        }
        return closed.dateValue();
    }

    public void setClosed( Date value ) {

        closed = new SnapshotValue( value );
    }

    public boolean getNull_Closed() {

        return closed == null || closed.isNull();
    }

    public void setNull_Closed() {

        closed = null;
    }

    /**
     * Returns whatever collectionValue() yields from the wrapper, or DEFAULT_Link when the wrapper
     * is missing or wraps null.
     */
    public Collection getLink() {

        if( getNull_Link() ) {
            return DEFAULT_Link;
        }
        return link.collectionValue();
    }

    /**
     * Wraps the given Collection as is; a null collection still produces a present wrapper.
     */
    public void setLink( Collection value ) {

        link = new SnapshotValue( value );
    }

    public boolean getNull_Link() {

        return link == null || link.isNull();
    }

    public void setNull_Link() {

        link = null;
    }

    public boolean getFixed() {

        if( getNull_Fixed() ) {
            return false;
        }
        return fixed.booleanValue();
    }

    public void setFixed( boolean value ) {

        fixed = new SnapshotValue( value );
    }

    public boolean getNull_Fixed() {

        return fixed == null || fixed.isNull();
    }

    public void setNull_Fixed() {

        fixed = null;
    }

    public boolean getFree() {

        if( getNull_Free() ) {
            return false;
        }
        return free.booleanValue();
    }

    public void setFree( boolean value ) {

        free = new SnapshotValue( value );
    }

    public boolean getNull_Free() {

        return free == null || free.isNull();
    }

    public void setNull_Free() {

        free = null;
    }

    public String getNote() {

        if( getNull_Note() ) {
            return DEFAULT_Note;
        }
        return note.stringValue();
    }

    public void setNote( String value ) {

        note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {

        return note == null || note.isNull();
    }

    public void setNull_Note() {

        note = null;
    }

    /**
     * The mSProject fields follow the same wrapper pattern as the others; the string ones fall
     * back to their DEFAULT_ constants and the double ones to 0.0.
     */
    public String getMSProjectId() {

        if( getNull_MSProjectId() ) {
            return DEFAULT_MSProjectId;
        }
        return mSProjectId.stringValue();
    }

    public void setMSProjectId( String value ) {

        mSProjectId = new SnapshotValue( value );
    }

    public boolean getNull_MSProjectId() {

        return mSProjectId == null || mSProjectId.isNull();
    }

    public void setNull_MSProjectId() {

        mSProjectId = null;
    }

    public String getMSProjectRessourceId() {

        if( getNull_MSProjectRessourceId() ) {
            return DEFAULT_MSProjectRessourceId;
        }
        return mSProjectRessourceId.stringValue();
    }

    public void setMSProjectRessourceId( String value ) {

        mSProjectRessourceId = new SnapshotValue( value );
    }

    public boolean getNull_MSProjectRessourceId() {

        return mSProjectRessourceId == null || mSProjectRessourceId.isNull();
    }

    public void setNull_MSProjectRessourceId() {

        mSProjectRessourceId = null;
    }

    public double getMSProjectDuration() {

        if( getNull_MSProjectDuration() ) {
            return 0.0;
        }
        return mSProjectDuration.doubleValue();
    }

    public void setMSProjectDuration( double value ) {

        mSProjectDuration = new SnapshotValue( value );
    }

    public boolean getNull_MSProjectDuration() {

        return mSProjectDuration == null || mSProjectDuration.isNull();
    }

    public void setNull_MSProjectDuration() {

        mSProjectDuration = null;
    }

    public double getMSProjectShare() {

        if( getNull_MSProjectShare() ) {
            return 0.0;
        }
        return mSProjectShare.doubleValue();
    }

    public void setMSProjectShare( double value ) {

        mSProjectShare = new SnapshotValue( value );
    }

    public boolean getNull_MSProjectShare() {

        return mSProjectShare == null || mSProjectShare.isNull();
    }

    public void setNull_MSProjectShare() {

        mSProjectShare = null;
    }

    /**
     * The sort index is kept as a string, so any ordering built on it follows string comparison,
     * not numeric order.
     */
    public String getSortIndex() {

        if( getNull_SortIndex() ) {
            return DEFAULT_SortIndex;
        }
        return sortIndex.stringValue();
    }

    public void setSortIndex( String value ) {

        sortIndex = new SnapshotValue( value );
    }

    public boolean getNull_SortIndex() {

        return sortIndex == null || sortIndex.isNull();
    }

    public void setNull_SortIndex() {

        sortIndex = null;
    }

    public boolean getAutomatedReleaseForTimeTracker() {

        if( getNull_AutomatedReleaseForTimeTracker() ) {
            return false;
        }
        return automatedReleaseForTimeTracker.booleanValue();
    }

    public void setAutomatedReleaseForTimeTracker( boolean value ) {

        automatedReleaseForTimeTracker = new SnapshotValue( value );
    }

    public boolean getNull_AutomatedReleaseForTimeTracker() {

        return automatedReleaseForTimeTracker == null || automatedReleaseForTimeTracker.isNull();
    }

    public void setNull_AutomatedReleaseForTimeTracker() {

        automatedReleaseForTimeTracker = null;
    }

    /**
     * Reads through dateTimeValue(), whereas every other Date property in this class reads through
     * dateValue().
     */
    public Date getLastTimeTracking() {

        if( getNull_LastTimeTracking() ) {
            return DEFAULT_LastTimeTracking;
        }
        return lastTimeTracking.dateTimeValue();
    }

    public void setLastTimeTracking( Date value ) {

        lastTimeTracking = new SnapshotValue( value );
    }

    public boolean getNull_LastTimeTracking() {

        return lastTimeTracking == null || lastTimeTracking.isNull();
    }

    public void setNull_LastTimeTracking() {

        lastTimeTracking = null;
    }

    public String getStandbyMode() {

        if( getNull_StandbyMode() ) {
            return DEFAULT_StandbyMode;
        }
        return standbyMode.stringValue();
    }

    public void setStandbyMode( String value ) {

        standbyMode = new SnapshotValue( value );
    }

    public boolean getNull_StandbyMode() {

        return standbyMode == null || standbyMode.isNull();
    }

    public void setNull_StandbyMode() {

        standbyMode = null;
    }

    public double getClearedEstimatedTime() {

        if( getNull_ClearedEstimatedTime() ) {
            return 0.0;
        }
        return clearedEstimatedTime.doubleValue();
    }

    public void setClearedEstimatedTime( double value ) {

        clearedEstimatedTime = new SnapshotValue( value );
    }

    public boolean getNull_ClearedEstimatedTime() {

        return clearedEstimatedTime == null || clearedEstimatedTime.isNull();
    }

    public void setNull_ClearedEstimatedTime() {

        clearedEstimatedTime = null;
    }

    /**
     * The cleared planning dates mirror the planning dates: absent or null-wrapped values yield
     * the matching DEFAULT_ constant.
     */
    public Date getClearedBeginDatePlanning() {

        if( getNull_ClearedBeginDatePlanning() ) {
            return DEFAULT_ClearedBeginDatePlanning;
        }
        return clearedBeginDatePlanning.dateValue();
    }

    public void setClearedBeginDatePlanning( Date value ) {

        clearedBeginDatePlanning = new SnapshotValue( value );
    }

    public boolean getNull_ClearedBeginDatePlanning() {

        return clearedBeginDatePlanning == null || clearedBeginDatePlanning.isNull();
    }

    public void setNull_ClearedBeginDatePlanning() {

        clearedBeginDatePlanning = null;
    }

    public Date getClearedEndDatePlanning() {

        if( getNull_ClearedEndDatePlanning() ) {
            return DEFAULT_ClearedEndDatePlanning;
        }
        return clearedEndDatePlanning.dateValue();
    }

    public void setClearedEndDatePlanning( Date value ) {

        clearedEndDatePlanning = new SnapshotValue( value );
    }

    public boolean getNull_ClearedEndDatePlanning() {

        return clearedEndDatePlanning == null || clearedEndDatePlanning.isNull();
    }

    public void setNull_ClearedEndDatePlanning() {

        clearedEndDatePlanning = null;
    }

    /**
     * The identifier is the job property itself, so getId() returns DEFAULT_Job when the job
     * wrapper is absent or wraps null.
     */
    public String getId() {

        return getJob();
    }

    /**
     * Delegates to setJob, so setting the id also makes has("job") true, and setNull_Job clears
     * the id as well.
     */
    public void setId( String value ) {

        setJob( value );
    }

    // true when the named field currently holds a snapshot value
    public boolean has( String field ) {
        // Only a field reference of exactly null counts as absent. A property set to a null
        // value, or one read from an original that returned null, counts as present. An
        // unrecognised name returns false, and a null name throws NullPointerException from
        // field.equals.
        if( field.equals( "job" ) ) return job != null;
        else if( field.equals( "processId" ) ) return processId != null;
        else if( field.equals( "process" ) ) return process != null;
        else if( field.equals( "number" ) ) return number != null;
        else if( field.equals( "processNumber" ) ) return processNumber != null;
        else if( field.equals( "description" ) ) return description != null;
        else if( field.equals( "occupation" ) ) return occupation != null;
        else if( field.equals( "project" ) ) return project != null;
        else if( field.equals( "external" ) ) return external != null;
        else if( field.equals( "employee" ) ) return employee != null;
        else if( field.equals( "beginDatePlanning" ) ) return beginDatePlanning != null;
        else if( field.equals( "endDatePlanning" ) ) return endDatePlanning != null;
        else if( field.equals( "processEstimatedTime" ) ) return processEstimatedTime != null;
        else if( field.equals( "estimatedTime" ) ) return estimatedTime != null;
        else if( field.equals( "actualTime" ) ) return actualTime != null;
        else if( field.equals( "timeToCompletion" ) ) return timeToCompletion != null;
        else if( field.equals( "assessableTime" ) ) return assessableTime != null;
        else if( field.equals( "billedTime" ) ) return billedTime != null;
        else if( field.equals( "state" ) ) return state != null;
        else if( field.equals( "priority" ) ) return priority != null;
        else if( field.equals( "closed" ) ) return closed != null;
        else if( field.equals( "link" ) ) return link != null;
        else if( field.equals( "fixed" ) ) return fixed != null;
        else if( field.equals( "free" ) ) return free != null;
        else if( field.equals( "note" ) ) return note != null;
        else if( field.equals( "mSProjectId" ) ) return mSProjectId != null;
        else if( field.equals( "mSProjectRessourceId" ) ) return mSProjectRessourceId != null;
        else if( field.equals( "mSProjectDuration" ) ) return mSProjectDuration != null;
        else if( field.equals( "mSProjectShare" ) ) return mSProjectShare != null;
        else if( field.equals( "sortIndex" ) ) return sortIndex != null;
        else if( field.equals( "automatedReleaseForTimeTracker" ) ) return automatedReleaseForTimeTracker != null;
        else if( field.equals( "lastTimeTracking" ) ) return lastTimeTracking != null;
        else if( field.equals( "standbyMode" ) ) return standbyMode != null;
        else if( field.equals( "clearedEstimatedTime" ) ) return clearedEstimatedTime != null;
        else if( field.equals( "clearedBeginDatePlanning" ) ) return clearedBeginDatePlanning != null;
        else if( field.equals( "clearedEndDatePlanning" ) ) return clearedEndDatePlanning != null;
        else return false;
    }


    /**
     * Always returns null, so callers that need the entity type must not rely on a snapshot for
     * it.
     */
    public com.cyteto.v20.entity.EntityType getEntityType() {
        return null;
    }


    /**
     * Always returns null; the snapshot is attached to no realm.
     */
    public EntityRealm getRealm() {
        return null;
    }


    /**
     * Performs no validation and returns null rather than a validity result, so callers must
     * handle a null answer.
     */
    public com.cyteto.v20.document.DocumentValidity checkValid() {
        return null;
    }


    /**
     * Empty body: saving a snapshot writes nothing, and both declared exceptions are never thrown
     * here.
     */
    public void save() throws ApplicationException, DatastoreException {

    }


    /**
     * Ignores updateHints and, like the no-argument save, does nothing.
     */
    public void save( UpdateHints updateHints )
            throws ApplicationException, DatastoreException {
    }


    /**
     * Empty body, consistent with getRemoveAllowed reporting false.
     */
    public void remove() throws ApplicationException, DatastoreException {

    }


    /**
     * Always false, so code that checks this before calling remove() will not try to remove a
     * snapshot.
     */
    public boolean getRemoveAllowed() {
        return false;
    }


    /**
     * Always true, even though save() does not persist anything; setters change only the in-memory
     * wrappers.
     */
    public boolean getUpdateAllowed() {
        return true;
    }


    /**
     * Returns null whatever includeType is, so captions for snapshots must be built by the caller.
     */
    public String getCaption( boolean includeType ) {
        return null;
    }


    /**
     * Empty body: reloading neither refreshes properties from a source nor resets them.
     */
    public void reload() throws DatastoreException {

    }


    /**
     * This overload takes an Entity and always returns false, even when the argument is this same
     * object; calls whose argument has static type Object still resolve to Object.equals, which
     * compares identity.
     */
    public boolean equals( Entity entity ) {
        return false;
    }


    /**
     * Always false, matching save(), which stores nothing.
     */
    public boolean isPersistent() {
        return false;
    }


    /**
     * Always true, so read checks never block access to a snapshot's properties.
     */
    public boolean getReadAllowed() {
        return true;
    }


    /**
     * Returns null for any application, so no view is available for a snapshot.
     */
    public View createView( Application application ) {
        return null;
    }


    /**
     * Always null; the value passed to setIndividualAccessRights is not kept.
     */
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }


    /**
     * Discards the argument, so a following getIndividualAccessRights() still returns null.
     */
    public void setIndividualAccessRights(
            IndividualAccessRights individualAccessRights ) {
    }


    /**
     * Always false, in line with setIndividualAccessRights, which changes nothing.
     */
    public boolean rightsHaveChanged() {
        return false;
    }
}
