/*
 * Declares the accessor contract for a Job Entity. It holds identifying text; links to a Process,
 * a Project, an Employee and an Occupation; planned begin and end dates; a set of time figures; a
 * numeric State; a Closed date; a Link collection; several flags; MSProject fields; a SortIndex;
 * and time-tracking data. Three Cleared properties share the types of EstimatedTime and the
 * planning dates. Every property follows the DEFAULT_ constant, getter, setter, getNull_, setNull_
 * shape. Only the four reference getters declare DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Job extends Entity {

    public static final String DEFAULT_Job = null;

    public String getJob();
    public void setJob( String Job );
    public boolean getNull_Job();
    public void setNull_Job();

    /**
     * ProcessId and ProcessNumber are plain Strings kept beside the Process reference below. The
     * interface declares no link between them, so keeping them consistent is left to callers or
     * implementations.
     */
    public static final String DEFAULT_ProcessId = null;

    public String getProcessId();
    public void setProcessId( String ProcessId );
    public boolean getNull_ProcessId();
    public void setNull_ProcessId();

    /**
     * This getter declares the checked DataNotFoundException, as do the Occupation, Project and
     * Employee getters. Reading any related record needs a catch or a throws clause.
     */
    public static final Process DEFAULT_Process = null;

    public Process getProcess() throws DataNotFoundException;
    public void setProcess( Process Process );
    public boolean getNull_Process();
    public void setNull_Process();

    public static final String DEFAULT_Number = null;

    public String getNumber();
    public void setNumber( String Number );
    public boolean getNull_Number();
    public void setNull_Number();

    public static final String DEFAULT_ProcessNumber = null;

    public String getProcessNumber();
    public void setProcessNumber( String ProcessNumber );
    public boolean getNull_ProcessNumber();
    public void setNull_ProcessNumber();

    public static final String DEFAULT_Description = null;

    public String getDescription();
    public void setDescription( String Description );
    public boolean getNull_Description();
    public void setNull_Description();

    /**
     * Occupation is typed as the general Entity, unlike the typed Project and Employee references,
     * so its concrete type must be checked by the caller.
     */
    public static final Entity DEFAULT_Occupation = null;

    public Entity getOccupation() throws DataNotFoundException;
    public void setOccupation( Entity Occupation );
    public boolean getNull_Occupation();
    public void setNull_Occupation();

    public static final Project DEFAULT_Project = null;

    public Project getProject() throws DataNotFoundException;
    public void setProject( Project Project );
    public boolean getNull_Project();
    public void setNull_Project();

    /**
     * External, Fixed, Free and AutomatedReleaseForTimeTracker are primitive booleans defaulting
     * to false. A false result can mean either an explicit false or a property marked null, and
     * only the matching getNull_ call tells which.
     */
    public static final boolean DEFAULT_External = false;

    public boolean getExternal();
    public void setExternal( boolean External );
    public boolean getNull_External();
    public void setNull_External();

    public static final Employee DEFAULT_Employee = null;

    public Employee getEmployee() throws DataNotFoundException;
    public void setEmployee( Employee Employee );
    public boolean getNull_Employee();
    public void setNull_Employee();

    /**
     * BeginDatePlanning and EndDatePlanning are independent Dates with null defaults. Nothing here
     * requires the begin to precede the end.
     */
    public static final Date DEFAULT_BeginDatePlanning = null;

    public Date getBeginDatePlanning();
    public void setBeginDatePlanning( Date BeginDatePlanning );
    public boolean getNull_BeginDatePlanning();
    public void setNull_BeginDatePlanning();

    public static final Date DEFAULT_EndDatePlanning = null;

    public Date getEndDatePlanning();
    public void setEndDatePlanning( Date EndDatePlanning );
    public boolean getNull_EndDatePlanning();
    public void setNull_EndDatePlanning();

    /**
     * The time figures from ProcessEstimatedTime through BilledTime are separate doubles, each
     * defaulting to 0.0, and the interface computes none of them from another. For example, an
     * EstimatedTime of 10.0 and an ActualTime of 4.0 do not make TimeToCompletion 6.0 unless some
     * code sets it.
     */
    public static final double DEFAULT_ProcessEstimatedTime = 0.0;

    public double getProcessEstimatedTime();
    public void setProcessEstimatedTime( double ProcessEstimatedTime );
    public boolean getNull_ProcessEstimatedTime();
    public void setNull_ProcessEstimatedTime();

    public static final double DEFAULT_EstimatedTime = 0.0;

    public double getEstimatedTime();
    public void setEstimatedTime( double EstimatedTime );
    public boolean getNull_EstimatedTime();
    public void setNull_EstimatedTime();

    public static final double DEFAULT_ActualTime = 0.0;

    public double getActualTime();
    public void setActualTime( double ActualTime );
    public boolean getNull_ActualTime();
    public void setNull_ActualTime();

    public static final double DEFAULT_TimeToCompletion = 0.0;

    public double getTimeToCompletion();
    public void setTimeToCompletion( double TimeToCompletion );
    public boolean getNull_TimeToCompletion();
    public void setNull_TimeToCompletion();

    public static final double DEFAULT_AssessableTime = 0.0;

    public double getAssessableTime();
    public void setAssessableTime( double AssessableTime );
    public boolean getNull_AssessableTime();
    public void setNull_AssessableTime();

    public static final double DEFAULT_BilledTime = 0.0;

    public double getBilledTime();
    public void setBilledTime( double BilledTime );
    public boolean getNull_BilledTime();
    public void setNull_BilledTime();

    /**
     * State is a double defaulting to 0.0 on this entity, not a String as on Issue. Comparisons on
     * it are therefore numeric, and no value is given a meaning here.
     */
    public static final double DEFAULT_State = 0.0;

    public double getState();
    public void setState( double State );
    public boolean getNull_State();
    public void setNull_State();

    public static final String DEFAULT_Priority = null;

    public String getPriority();
    public void setPriority( String Priority );
    public boolean getNull_Priority();
    public void setNull_Priority();

    /**
     * Closed holds a Date with a null default, unlike the boolean Closed on Meeting.
     */
    public static final Date DEFAULT_Closed = null;

    public Date getClosed();
    public void setClosed( Date Closed );
    public boolean getNull_Closed();
    public void setNull_Closed();

    /**
     * Link is a raw Collection defaulting to null, so elements need casts when read, and an unset
     * Link is not an empty collection.
     */
    public static final Collection DEFAULT_Link = null;

    public Collection getLink();
    public void setLink( Collection Link );
    public boolean getNull_Link();
    public void setNull_Link();

    public static final boolean DEFAULT_Fixed = false;

    public boolean getFixed();
    public void setFixed( boolean Fixed );
    public boolean getNull_Fixed();
    public void setNull_Fixed();

    public static final boolean DEFAULT_Free = false;

    public boolean getFree();
    public void setFree( boolean Free );
    public boolean getNull_Free();
    public void setNull_Free();

    public static final String DEFAULT_Note = null;

    public String getNote();
    public void setNote( String Note );
    public boolean getNull_Note();
    public void setNull_Note();

    /**
     * The MSProject properties are two String ids plus two doubles, Duration and Share. None of
     * them has a declared relation to EstimatedTime or the planning dates.
     */
    public static final String DEFAULT_MSProjectId = null;

    public String getMSProjectId();
    public void setMSProjectId( String MSProjectId );
    public boolean getNull_MSProjectId();
    public void setNull_MSProjectId();

    public static final String DEFAULT_MSProjectRessourceId = null;

    public String getMSProjectRessourceId();
    public void setMSProjectRessourceId( String MSProjectRessourceId );
    public boolean getNull_MSProjectRessourceId();
    public void setNull_MSProjectRessourceId();

    public static final double DEFAULT_MSProjectDuration = 0.0;

    public double getMSProjectDuration();
    public void setMSProjectDuration( double MSProjectDuration );
    public boolean getNull_MSProjectDuration();
    public void setNull_MSProjectDuration();

    public static final double DEFAULT_MSProjectShare = 0.0;

    public double getMSProjectShare();
    public void setMSProjectShare( double MSProjectShare );
    public boolean getNull_MSProjectShare();
    public void setNull_MSProjectShare();

    /**
     * SortIndex is a String, so if it is ordered with String comparison, "10" sorts before "9"
     * unless the values are padded to equal length.
     */
    public static final String DEFAULT_SortIndex = null;

    public String getSortIndex();
    public void setSortIndex( String SortIndex );
    public boolean getNull_SortIndex();
    public void setNull_SortIndex();

    public static final boolean DEFAULT_AutomatedReleaseForTimeTracker = false;

    public boolean getAutomatedReleaseForTimeTracker();
    public void setAutomatedReleaseForTimeTracker( boolean AutomatedReleaseForTimeTracker );
    public boolean getNull_AutomatedReleaseForTimeTracker();
    public void setNull_AutomatedReleaseForTimeTracker();

    /**
     * LastTimeTracking is a Date with a null default, separate from the
     * AutomatedReleaseForTimeTracker flag. Nothing here updates one from the other.
     */
    public static final Date DEFAULT_LastTimeTracking = null;

    public Date getLastTimeTracking();
    public void setLastTimeTracking( Date LastTimeTracking );
    public boolean getNull_LastTimeTracking();
    public void setNull_LastTimeTracking();

    /**
     * StandbyMode is a free String with no declared set of allowed values.
     */
    public static final String DEFAULT_StandbyMode = null;

    public String getStandbyMode();
    public void setStandbyMode( String StandbyMode );
    public boolean getNull_StandbyMode();
    public void setNull_StandbyMode();

    /**
     * The three Cleared properties match EstimatedTime, BeginDatePlanning and EndDatePlanning in
     * type and in their defaults of 0.0 and null. The interface copies nothing between the Cleared
     * properties and those three, so keeping them in step is left to callers or implementations.
     */
    public static final double DEFAULT_ClearedEstimatedTime = 0.0;

    public double getClearedEstimatedTime();
    public void setClearedEstimatedTime( double ClearedEstimatedTime );
    public boolean getNull_ClearedEstimatedTime();
    public void setNull_ClearedEstimatedTime();

    public static final Date DEFAULT_ClearedBeginDatePlanning = null;

    public Date getClearedBeginDatePlanning();
    public void setClearedBeginDatePlanning( Date ClearedBeginDatePlanning );
    public boolean getNull_ClearedBeginDatePlanning();
    public void setNull_ClearedBeginDatePlanning();

    public static final Date DEFAULT_ClearedEndDatePlanning = null;

    public Date getClearedEndDatePlanning();
    public void setClearedEndDatePlanning( Date ClearedEndDatePlanning );
    public boolean getNull_ClearedEndDatePlanning();
    public void setNull_ClearedEndDatePlanning();

}
