/*
 * Implements the Job entity as a typed view over a named-data store held in the inherited data
 * field, reading and writing every property by passing a fixed string key such as "Job" or
 * "EstimatedTime" to that store. Each property has four methods, a typed getter, a setter, a
 * getNull_ check and a setNull_ clearer, all on the same key, so the store holds all state and
 * this class keeps none of its own. The four constructors differ only in where the store comes
 * from, and each passes the JOB realm type and the name "Job" to the superclass. Entity-valued
 * getters cast what the store returns, and getId and setId route through the "Job" key.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

/**
 * rawtypes covers the raw Collection used by the Link accessors; serial silences the compiler
 * warning that a Serializable class declares no serialVersionUID.
 */
@SuppressWarnings( { "rawtypes", "serial" } )
public class JobImpl extends AbstractEntityImpl implements Job {

  
  // Wraps an already prepared store as it is, so the caller decides its contents.
  public JobImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.JOB, data, Job.class.getSimpleName() );
  }

  
  // Builds the store around a Document; the realm must really be an AbstractEntityRealm, because
  // the cast throws ClassCastException for any other EntityRealm implementation.
  public JobImpl( EntityRealm realm, Document document ) {
    super( realm, PMKernelEntityRealmType.JOB, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), Job.class.getSimpleName() );
  }

  
  // Starts from a new SimpleNamedDataSupport, for a Job built in memory rather than from a
  // Document.
  public JobImpl( EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.JOB, new SimpleNamedDataSupport(), Job.class.getSimpleName() );
  }

  
  // Reuses whatever store the other entity's getData() returns instead of building one, so both
  // entities address the same object; the other entity must not be null or the call throws
  // NullPointerException.
  public JobImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.JOB, entity.getData(), Job.class.getSimpleName() );
  }
  

  // The "Job" key also serves as this entity's id through getId and setId, so writing it here
  // changes the id as well.
  @Override
  public String getJob() {
    return data.stringValue( "Job" );
  }

  
  @Override
  public void setJob( String v ) {
    data.setValue( "Job", v );
  }

  
  // Checks the null state of the key without reading a value; every other getNull_ method follows
  // the same pattern for its own key.
  @Override
  public boolean getNull_Job() {
    return data.getNull( "Job" );
  }

  
  @Override
  public void setNull_Job() {
    data.setNull( "Job" );
  }

  
  // ProcessId and ProcessNumber are plain strings stored beside the Process entity reference; none
  // of the three is filled in from the others here.
  @Override
  public String getProcessId() {
    return data.stringValue( "ProcessId" );
  }

  
  @Override
  public void setProcessId( String v ) {
    data.setValue( "ProcessId", v );
  }

  
  @Override
  public boolean getNull_ProcessId() {
    return data.getNull( "ProcessId" );
  }

  
  @Override
  public void setNull_ProcessId() {
    data.setNull( "ProcessId" );
  }

  
  // Written out in full because an unqualified Process would resolve to java.lang.Process, which
  // is always imported implicitly. The stored value is cast, so an entity of another type under
  // this key fails here with ClassCastException.
  @Override
  public de.norvovex.pmkernel2.entities.Process getProcess() throws DataNotFoundException {
    return (de.norvovex.pmkernel2.entities.Process) data.entityValue( "Process" );
  }

  
  // The cast to Entity hands the value to setValue the same way setOccupation does with its Entity
  // argument.
  @Override
  public void setProcess( de.norvovex.pmkernel2.entities.Process v ) {
    data.setValue( "Process", (Entity) v );
  }

  
  @Override
  public boolean getNull_Process() {
    return data.getNull( "Process" );
  }

  
  @Override
  public void setNull_Process() {
    data.setNull( "Process" );
  }

  
  // The key strings are repeated as literals in each getter, setter and null method; renaming a
  // key means changing all four places, or the methods will address different entries.
  @Override
  public String getNumber() {
    return data.stringValue( "Number" );
  }

  
  @Override
  public void setNumber( String v ) {
    data.setValue( "Number", v );
  }

  
  @Override
  public boolean getNull_Number() {
    return data.getNull( "Number" );
  }

  
  @Override
  public void setNull_Number() {
    data.setNull( "Number" );
  }

  
  @Override
  public String getProcessNumber() {
    return data.stringValue( "ProcessNumber" );
  }

  
  @Override
  public void setProcessNumber( String v ) {
    data.setValue( "ProcessNumber", v );
  }

  
  @Override
  public boolean getNull_ProcessNumber() {
    return data.getNull( "ProcessNumber" );
  }

  
  @Override
  public void setNull_ProcessNumber() {
    data.setNull( "ProcessNumber" );
  }

  
  @Override
  public String getDescription() {
    return data.stringValue( "Description" );
  }

  
  @Override
  public void setDescription( String v ) {
    data.setValue( "Description", v );
  }

  
  @Override
  public boolean getNull_Description() {
    return data.getNull( "Description" );
  }

  
  @Override
  public void setNull_Description() {
    data.setNull( "Description" );
  }

  
  // Unlike Process, Project and Employee, Occupation is returned and accepted as a plain Entity
  // with no cast, so an entity of any type can be stored and read under this key.
  @Override
  public Entity getOccupation() throws DataNotFoundException {
    return data.entityValue( "Occupation" );
  }

  
  @Override
  public void setOccupation( Entity v ) {
    data.setValue( "Occupation", v );
  }

  
  @Override
  public boolean getNull_Occupation() {
    return data.getNull( "Occupation" );
  }

  
  @Override
  public void setNull_Occupation() {
    data.setNull( "Occupation" );
  }

  
  // Cast from the stored Entity like Process; a DataNotFoundException from the store is not caught
  // and reaches the caller unchanged.
  @Override
  public Project getProject() throws DataNotFoundException {
    return (Project) data.entityValue( "Project" );
  }

  
  @Override
  public void setProject( Project v ) {
    data.setValue( "Project", (Entity) v );
  }

  
  @Override
  public boolean getNull_Project() {
    return data.getNull( "Project" );
  }

  
  @Override
  public void setNull_Project() {
    data.setNull( "Project" );
  }

  
  // A primitive boolean cannot express absence, so a caller that must tell an unset value from
  // false has to call getNull_External first.
  @Override
  public boolean getExternal() {
    return data.booleanValue( "External" );
  }

  
  @Override
  public void setExternal( boolean v ) {
    data.setValue( "External", v );
  }

  
  @Override
  public boolean getNull_External() {
    return data.getNull( "External" );
  }

  
  @Override
  public void setNull_External() {
    data.setNull( "External" );
  }

  
  // Cast like Project and Process, so only an Employee stored under this key reads back without
  // ClassCastException.
  @Override
  public Employee getEmployee() throws DataNotFoundException {
    return (Employee) data.entityValue( "Employee" );
  }

  
  @Override
  public void setEmployee( Employee v ) {
    data.setValue( "Employee", (Entity) v );
  }

  
  @Override
  public boolean getNull_Employee() {
    return data.getNull( "Employee" );
  }

  
  @Override
  public void setNull_Employee() {
    data.setNull( "Employee" );
  }

  
  // Planning dates are read through dateValue; LastTimeTracking is the only Date field here read
  // through dateTimeValue.
  @Override
  public Date getBeginDatePlanning() {
    return data.dateValue( "BeginDatePlanning" );
  }

  
  @Override
  public void setBeginDatePlanning( Date v ) {
    data.setValue( "BeginDatePlanning", v );
  }

  
  @Override
  public boolean getNull_BeginDatePlanning() {
    return data.getNull( "BeginDatePlanning" );
  }

  
  @Override
  public void setNull_BeginDatePlanning() {
    data.setNull( "BeginDatePlanning" );
  }

  
  @Override
  public Date getEndDatePlanning() {
    return data.dateValue( "EndDatePlanning" );
  }

  
  @Override
  public void setEndDatePlanning( Date v ) {
    data.setValue( "EndDatePlanning", v );
  }

  
  @Override
  public boolean getNull_EndDatePlanning() {
    return data.getNull( "EndDatePlanning" );
  }

  
  @Override
  public void setNull_EndDatePlanning() {
    data.setNull( "EndDatePlanning" );
  }

  
  // Time fields come back as primitive doubles and so can never be null; check
  // getNull_ProcessEstimatedTime before reading when absence matters. ProcessEstimatedTime and
  // EstimatedTime are separate keys that nothing here keeps in step.
  @Override
  public double getProcessEstimatedTime() {
    return data.doubleValue( "ProcessEstimatedTime" );
  }

  
  @Override
  public void setProcessEstimatedTime( double v ) {
    data.setValue( "ProcessEstimatedTime", v );
  }

  
  @Override
  public boolean getNull_ProcessEstimatedTime() {
    return data.getNull( "ProcessEstimatedTime" );
  }

  
  @Override
  public void setNull_ProcessEstimatedTime() {
    data.setNull( "ProcessEstimatedTime" );
  }

  
  @Override
  public double getEstimatedTime() {
    return data.doubleValue( "EstimatedTime" );
  }

  
  @Override
  public void setEstimatedTime( double v ) {
    data.setValue( "EstimatedTime", v );
  }

  
  @Override
  public boolean getNull_EstimatedTime() {
    return data.getNull( "EstimatedTime" );
  }

  
  @Override
  public void setNull_EstimatedTime() {
    data.setNull( "EstimatedTime" );
  }

  
  @Override
  public double getActualTime() {
    return data.doubleValue( "ActualTime" );
  }

  
  @Override
  public void setActualTime( double v ) {
    data.setValue( "ActualTime", v );
  }

  
  @Override
  public boolean getNull_ActualTime() {
    return data.getNull( "ActualTime" );
  }

  
  @Override
  public void setNull_ActualTime() {
    data.setNull( "ActualTime" );
  }

  
  // TimeToCompletion is stored, not derived: nothing here recomputes it from EstimatedTime or
  // ActualTime when those change.
  @Override
  public double getTimeToCompletion() {
    return data.doubleValue( "TimeToCompletion" );
  }

  
  @Override
  public void setTimeToCompletion( double v ) {
    data.setValue( "TimeToCompletion", v );
  }

  
  @Override
  public boolean getNull_TimeToCompletion() {
    return data.getNull( "TimeToCompletion" );
  }

  
  @Override
  public void setNull_TimeToCompletion() {
    data.setNull( "TimeToCompletion" );
  }

  
  @Override
  public double getAssessableTime() {
    return data.doubleValue( "AssessableTime" );
  }

  
  @Override
  public void setAssessableTime( double v ) {
    data.setValue( "AssessableTime", v );
  }

  
  @Override
  public boolean getNull_AssessableTime() {
    return data.getNull( "AssessableTime" );
  }

  
  @Override
  public void setNull_AssessableTime() {
    data.setNull( "AssessableTime" );
  }

  
  @Override
  public double getBilledTime() {
    return data.doubleValue( "BilledTime" );
  }

  
  @Override
  public void setBilledTime( double v ) {
    data.setValue( "BilledTime", v );
  }

  
  @Override
  public boolean getNull_BilledTime() {
    return data.getNull( "BilledTime" );
  }

  
  @Override
  public void setNull_BilledTime() {
    data.setNull( "BilledTime" );
  }

  
  // State is a double while Priority is a String; each passes to the store under its own key
  // without conversion.
  @Override
  public double getState() {
    return data.doubleValue( "State" );
  }

  
  @Override
  public void setState( double v ) {
    data.setValue( "State", v );
  }

  
  @Override
  public boolean getNull_State() {
    return data.getNull( "State" );
  }

  
  @Override
  public void setNull_State() {
    data.setNull( "State" );
  }

  
  @Override
  public String getPriority() {
    return data.stringValue( "Priority" );
  }

  
  @Override
  public void setPriority( String v ) {
    data.setValue( "Priority", v );
  }

  
  @Override
  public boolean getNull_Priority() {
    return data.getNull( "Priority" );
  }

  
  @Override
  public void setNull_Priority() {
    data.setNull( "Priority" );
  }

  
  @Override
  public Date getClosed() {
    return data.dateValue( "Closed" );
  }

  
  @Override
  public void setClosed( Date v ) {
    data.setValue( "Closed", v );
  }

  
  @Override
  public boolean getNull_Closed() {
    return data.getNull( "Closed" );
  }

  
  @Override
  public void setNull_Closed() {
    data.setNull( "Closed" );
  }

  
  // Returns the raw Collection stored under "Link"; element types are not checked here, so callers
  // cast elements themselves.
  @Override
  public Collection getLink() {
    return data.collectionValue( "Link" );
  }

  
  @Override
  public void setLink( Collection v ) {
    data.setValue( "Link", v );
  }

  
  @Override
  public boolean getNull_Link() {
    return data.getNull( "Link" );
  }

  
  @Override
  public void setNull_Link() {
    data.setNull( "Link" );
  }

  
  // Fixed and Free are independent keys; nothing here stops both from being true at once.
  @Override
  public boolean getFixed() {
    return data.booleanValue( "Fixed" );
  }

  
  @Override
  public void setFixed( boolean v ) {
    data.setValue( "Fixed", v );
  }

  
  @Override
  public boolean getNull_Fixed() {
    return data.getNull( "Fixed" );
  }

  
  @Override
  public void setNull_Fixed() {
    data.setNull( "Fixed" );
  }

  
  @Override
  public boolean getFree() {
    return data.booleanValue( "Free" );
  }

  
  @Override
  public void setFree( boolean v ) {
    data.setValue( "Free", v );
  }

  
  @Override
  public boolean getNull_Free() {
    return data.getNull( "Free" );
  }

  
  @Override
  public void setNull_Free() {
    data.setNull( "Free" );
  }

  
  @Override
  public String getNote() {
    return data.stringValue( "Note" );
  }

  
  @Override
  public void setNote( String v ) {
    data.setValue( "Note", v );
  }

  
  @Override
  public boolean getNull_Note() {
    return data.getNull( "Note" );
  }

  
  @Override
  public void setNull_Note() {
    data.setNull( "Note" );
  }

  
  // The MSProject keys are plain stored values like the rest; this class does no conversion
  // between them and the planning dates or times.
  @Override
  public String getMSProjectId() {
    return data.stringValue( "MSProjectId" );
  }

  
  @Override
  public void setMSProjectId( String v ) {
    data.setValue( "MSProjectId", v );
  }

  
  @Override
  public boolean getNull_MSProjectId() {
    return data.getNull( "MSProjectId" );
  }

  
  @Override
  public void setNull_MSProjectId() {
    data.setNull( "MSProjectId" );
  }

  
  @Override
  public String getMSProjectRessourceId() {
    return data.stringValue( "MSProjectRessourceId" );
  }

  
  @Override
  public void setMSProjectRessourceId( String v ) {
    data.setValue( "MSProjectRessourceId", v );
  }

  
  @Override
  public boolean getNull_MSProjectRessourceId() {
    return data.getNull( "MSProjectRessourceId" );
  }

  
  @Override
  public void setNull_MSProjectRessourceId() {
    data.setNull( "MSProjectRessourceId" );
  }

  
  @Override
  public double getMSProjectDuration() {
    return data.doubleValue( "MSProjectDuration" );
  }

  
  @Override
  public void setMSProjectDuration( double v ) {
    data.setValue( "MSProjectDuration", v );
  }

  
  @Override
  public boolean getNull_MSProjectDuration() {
    return data.getNull( "MSProjectDuration" );
  }

  
  @Override
  public void setNull_MSProjectDuration() {
    data.setNull( "MSProjectDuration" );
  }

  
  @Override
  public double getMSProjectShare() {
    return data.doubleValue( "MSProjectShare" );
  }

  
  @Override
  public void setMSProjectShare( double v ) {
    data.setValue( "MSProjectShare", v );
  }

  
  @Override
  public boolean getNull_MSProjectShare() {
    return data.getNull( "MSProjectShare" );
  }

  
  @Override
  public void setNull_MSProjectShare() {
    data.setNull( "MSProjectShare" );
  }

  
  @Override
  public String getSortIndex() {
    return data.stringValue( "SortIndex" );
  }

  
  @Override
  public void setSortIndex( String v ) {
    data.setValue( "SortIndex", v );
  }

  
  @Override
  public boolean getNull_SortIndex() {
    return data.getNull( "SortIndex" );
  }

  
  @Override
  public void setNull_SortIndex() {
    data.setNull( "SortIndex" );
  }

  
  @Override
  public boolean getAutomatedReleaseForTimeTracker() {
    return data.booleanValue( "AutomatedReleaseForTimeTracker" );
  }

  
  @Override
  public void setAutomatedReleaseForTimeTracker( boolean v ) {
    data.setValue( "AutomatedReleaseForTimeTracker", v );
  }

  
  @Override
  public boolean getNull_AutomatedReleaseForTimeTracker() {
    return data.getNull( "AutomatedReleaseForTimeTracker" );
  }

  
  @Override
  public void setNull_AutomatedReleaseForTimeTracker() {
    data.setNull( "AutomatedReleaseForTimeTracker" );
  }

  
  // Read through dateTimeValue rather than the dateValue used by the other Date fields, while the
  // setter passes the Date to the same setValue they use.
  @Override
  public Date getLastTimeTracking() {
    return data.dateTimeValue( "LastTimeTracking" );
  }

  
  @Override
  public void setLastTimeTracking( Date v ) {
    data.setValue( "LastTimeTracking", v );
  }

  
  @Override
  public boolean getNull_LastTimeTracking() {
    return data.getNull( "LastTimeTracking" );
  }

  
  @Override
  public void setNull_LastTimeTracking() {
    data.setNull( "LastTimeTracking" );
  }

  
  @Override
  public String getStandbyMode() {
    return data.stringValue( "StandbyMode" );
  }

  
  @Override
  public void setStandbyMode( String v ) {
    data.setValue( "StandbyMode", v );
  }

  
  @Override
  public boolean getNull_StandbyMode() {
    return data.getNull( "StandbyMode" );
  }

  
  @Override
  public void setNull_StandbyMode() {
    data.setNull( "StandbyMode" );
  }

  
  // The Cleared keys hold values kept apart from EstimatedTime, BeginDatePlanning and
  // EndDatePlanning; nothing here copies between the two sets.
  @Override
  public double getClearedEstimatedTime() {
    return data.doubleValue( "ClearedEstimatedTime" );
  }

  
  @Override
  public void setClearedEstimatedTime( double v ) {
    data.setValue( "ClearedEstimatedTime", v );
  }

  
  @Override
  public boolean getNull_ClearedEstimatedTime() {
    return data.getNull( "ClearedEstimatedTime" );
  }

  
  @Override
  public void setNull_ClearedEstimatedTime() {
    data.setNull( "ClearedEstimatedTime" );
  }

  
  @Override
  public Date getClearedBeginDatePlanning() {
    return data.dateValue( "ClearedBeginDatePlanning" );
  }

  
  @Override
  public void setClearedBeginDatePlanning( Date v ) {
    data.setValue( "ClearedBeginDatePlanning", v );
  }

  
  @Override
  public boolean getNull_ClearedBeginDatePlanning() {
    return data.getNull( "ClearedBeginDatePlanning" );
  }

  
  @Override
  public void setNull_ClearedBeginDatePlanning() {
    data.setNull( "ClearedBeginDatePlanning" );
  }

  
  @Override
  public Date getClearedEndDatePlanning() {
    return data.dateValue( "ClearedEndDatePlanning" );
  }

  
  @Override
  public void setClearedEndDatePlanning( Date v ) {
    data.setValue( "ClearedEndDatePlanning", v );
  }

  
  @Override
  public boolean getNull_ClearedEndDatePlanning() {
    return data.getNull( "ClearedEndDatePlanning" );
  }

  
  @Override
  public void setNull_ClearedEndDatePlanning() {
    data.setNull( "ClearedEndDatePlanning" );
  }

  
  // The id is the "Job" value, so two Jobs holding the same Job string report the same id, and an
  // entity whose Job key is unset reports whatever getJob returns for it.
  @Override
  public String getId() {
    return getJob();
  }


  // Writes through setJob, so setId and setJob change the same stored entry; there is no separate
  // id key.
  public void setId( String id ) {
    setJob( id );
  }
  


}
