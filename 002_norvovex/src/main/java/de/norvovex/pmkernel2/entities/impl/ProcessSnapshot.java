/*
 * Keeps an in-memory copy of a Process with fifteen properties, each in its own SnapshotValue
 * field. The fields are filled either by the setters or all at once by the copying constructor.
 * Each property uses the same four methods: the setter wraps the value in a new holder, setNull_
 * drops the holder, getNull_ reports a missing holder or one that wraps null, and the getter falls
 * back in that case. has() reads the same fields, so it can tell a never-set or cleared property
 * from one set to null. The remaining Entity methods return fixed values or have empty bodies.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

public class ProcessSnapshot extends AbstractSnapshotEntity
	implements de.norvovex.pmkernel2.entities.Process {

	/**
	 * The same rule holds for all fifteen fields: null means never set or cleared by setNull_, and
	 * a non-null holder means set, even when it wraps a null value.
	 */
	private SnapshotValue processId;
	private SnapshotValue processNumber;
	private SnapshotValue description;
	private SnapshotValue occupation;
	private SnapshotValue project;
	private SnapshotValue external;
	private SnapshotValue beginDatePlanning;
	private SnapshotValue endDatePlanning;
	private SnapshotValue processEstimatedTime;
	private SnapshotValue estimatedTime;
	private SnapshotValue actualTime;
	private SnapshotValue timeToCompletion;
	private SnapshotValue assessableTime;
	private SnapshotValue billedTime;
	private SnapshotValue jobs;

	/**
	 * Leaves every field null, so each getter returns its fallback and has() returns false for
	 * every known name until a setter runs.
	 */
	public ProcessSnapshot() {
		super();
	}

	/**
	 * Copies each property through its setter, so afterwards every field has a holder and has()
	 * returns true for it, even where the original only returned a default. Only occupation and
	 * project can stay unset.
	 */
	public ProcessSnapshot( de.norvovex.pmkernel2.entities.Process original ) {
		super();
		this.setProcessId( original.getProcessId() );
		this.setProcessNumber( original.getProcessNumber() );
		this.setDescription( original.getDescription() );
		// If the original cannot resolve its occupation, the exception is dropped and the field
		// stays null. getOccupation() then returns DEFAULT_Occupation, has("occupation") returns
		// false, and the copy of the remaining properties still goes ahead.
		try { this.setOccupation( original.getOccupation() ); } catch( DataNotFoundException ex ) { }
		// Same handling as occupation: an unresolvable project leaves the field null instead of
		// aborting the copy.
		try { this.setProject( original.getProject() ); } catch( DataNotFoundException ex ) { }
		// The boolean and double values can never be null, so from here on each holder always
		// carries a real value after copying.
		this.setExternal( original.getExternal() );
		this.setBeginDatePlanning( original.getBeginDatePlanning() );
		this.setEndDatePlanning( original.getEndDatePlanning() );
		this.setProcessEstimatedTime( original.getProcessEstimatedTime() );
		this.setEstimatedTime( original.getEstimatedTime() );
		this.setActualTime( original.getActualTime() );
		this.setTimeToCompletion( original.getTimeToCompletion() );
		this.setAssessableTime( original.getAssessableTime() );
		this.setBilledTime( original.getBilledTime() );
		this.setJobs( original.getJobs() );
	}

	@Override
	public String getProcessId() {
		// A missing holder and one wrapping null both yield DEFAULT_ProcessId, so the getter
		// cannot tell them apart; has("processId") can.
		if( getNull_ProcessId() ) return DEFAULT_ProcessId;
		return processId.stringValue();
	}

	@Override
	public void setProcessId( String value ) {
		// A null argument still creates a holder. getNull_ProcessId() then returns true through
		// isNull(), while has("processId") stays true.
		processId = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ProcessId() {
		// The null test must come first; the short-circuit keeps isNull() from being called on a
		// missing holder.
		return processId == null || processId.isNull();
	}

	@Override
	public void setNull_ProcessId() {
		// Setting the field to Java null also makes has("processId") return false.
		processId = null;
	}

	@Override
	public String getProcessNumber() {
		if( getNull_ProcessNumber() ) return DEFAULT_ProcessNumber;
		return processNumber.stringValue();
	}

	@Override
	public void setProcessNumber( String value ) {
		processNumber = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ProcessNumber() {
		return processNumber == null || processNumber.isNull();
	}

	@Override
	public void setNull_ProcessNumber() {
		processNumber = null;
	}

	@Override
	public String getDescription() {
		if( getNull_Description() ) return DEFAULT_Description;
		return description.stringValue();
	}

	@Override
	public void setDescription( String value ) {
		description = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Description() {
		return description == null || description.isNull();
	}

	@Override
	public void setNull_Description() {
		description = null;
	}

	@Override
	public Entity getOccupation() throws DataNotFoundException {
		// The checked exception can come only from entityValue(); the default branch returns
		// without resolving anything.
		if( getNull_Occupation() ) return DEFAULT_Occupation;
		return occupation.entityValue();
	}

	@Override
	public void setOccupation( Entity value ) {
		occupation = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Occupation() {
		return occupation == null || occupation.isNull();
	}

	@Override
	public void setNull_Occupation() {
		occupation = null;
	}

	@Override
	public Project getProject() throws DataNotFoundException {
		if( getNull_Project() ) return DEFAULT_Project;
		// The cast holds because only setProject writes this field and it accepts only Project, so
		// the holder never wraps another entity type.
		return (Project)project.entityValue();
	}

	@Override
	public void setProject( Project value ) {
		project = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Project() {
		return project == null || project.isNull();
	}

	@Override
	public void setNull_Project() {
		project = null;
	}

	@Override
	public boolean getExternal() {
		// Unlike the object getters, the fallback is the literal false rather than a DEFAULT_
		// constant, so an unset flag reads the same as one set to false; getNull_External() tells
		// them apart.
		if( getNull_External() ) return false;
		return external.booleanValue();
	}

	@Override
	public void setExternal( boolean value ) {
		external = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_External() {
		return external == null || external.isNull();
	}

	@Override
	public void setNull_External() {
		external = null;
	}

	@Override
	public Date getBeginDatePlanning() {
		if( getNull_BeginDatePlanning() ) return DEFAULT_BeginDatePlanning;
		return beginDatePlanning.dateValue();
	}

	@Override
	public void setBeginDatePlanning( Date value ) {
		beginDatePlanning = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_BeginDatePlanning() {
		return beginDatePlanning == null || beginDatePlanning.isNull();
	}

	@Override
	public void setNull_BeginDatePlanning() {
		beginDatePlanning = null;
	}

	@Override
	public Date getEndDatePlanning() {
		if( getNull_EndDatePlanning() ) return DEFAULT_EndDatePlanning;
		return endDatePlanning.dateValue();
	}

	@Override
	public void setEndDatePlanning( Date value ) {
		endDatePlanning = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_EndDatePlanning() {
		return endDatePlanning == null || endDatePlanning.isNull();
	}

	@Override
	public void setNull_EndDatePlanning() {
		endDatePlanning = null;
	}

	@Override
	public double getProcessEstimatedTime() {
		// An unset time reads as 0, the same as a time set to 0. This holds for all six double
		// getters, and only getNull_ or has() separates the two cases.
		if( getNull_ProcessEstimatedTime() ) return 0;
		return processEstimatedTime.doubleValue();
	}

	@Override
	public void setProcessEstimatedTime( double value ) {
		processEstimatedTime = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ProcessEstimatedTime() {
		return processEstimatedTime == null || processEstimatedTime.isNull();
	}

	@Override
	public void setNull_ProcessEstimatedTime() {
		processEstimatedTime = null;
	}

	@Override
	public double getEstimatedTime() {
		if( getNull_EstimatedTime() ) return 0;
		return estimatedTime.doubleValue();
	}

	@Override
	public void setEstimatedTime( double value ) {
		estimatedTime = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_EstimatedTime() {
		return estimatedTime == null || estimatedTime.isNull();
	}

	@Override
	public void setNull_EstimatedTime() {
		estimatedTime = null;
	}

	@Override
	public double getActualTime() {
		if( getNull_ActualTime() ) return 0;
		return actualTime.doubleValue();
	}

	@Override
	public void setActualTime( double value ) {
		actualTime = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ActualTime() {
		return actualTime == null || actualTime.isNull();
	}

	@Override
	public void setNull_ActualTime() {
		actualTime = null;
	}

	@Override
	public double getTimeToCompletion() {
		if( getNull_TimeToCompletion() ) return 0;
		return timeToCompletion.doubleValue();
	}

	@Override
	public void setTimeToCompletion( double value ) {
		timeToCompletion = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_TimeToCompletion() {
		return timeToCompletion == null || timeToCompletion.isNull();
	}

	@Override
	public void setNull_TimeToCompletion() {
		timeToCompletion = null;
	}

	@Override
	public double getAssessableTime() {
		if( getNull_AssessableTime() ) return 0;
		return assessableTime.doubleValue();
	}

	@Override
	public void setAssessableTime( double value ) {
		assessableTime = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_AssessableTime() {
		return assessableTime == null || assessableTime.isNull();
	}

	@Override
	public void setNull_AssessableTime() {
		assessableTime = null;
	}

	@Override
	public double getBilledTime() {
		if( getNull_BilledTime() ) return 0;
		return billedTime.doubleValue();
	}

	@Override
	public void setBilledTime( double value ) {
		billedTime = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_BilledTime() {
		return billedTime == null || billedTime.isNull();
	}

	@Override
	public void setNull_BilledTime() {
		billedTime = null;
	}

	@Override
	public Collection getJobs() {
		// An unset jobs field yields DEFAULT_Jobs; otherwise the getter returns whatever
		// collection the holder gives back.
		if( getNull_Jobs() ) return DEFAULT_Jobs;
		return jobs.collectionValue();
	}

	@Override
	public void setJobs( Collection value ) {
		jobs = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Jobs() {
		return jobs == null || jobs.isNull();
	}

	@Override
	public void setNull_Jobs() {
		jobs = null;
	}

	/**
	 * The entity id is the process id. getId and setId read and write the processId field, so
	 * has("processId") covers both.
	 */
	@Override
	public String getId() {
		return getProcessId();
	}

	/**
	 * Forwards to setProcessId, so a null id still creates a holder and has("processId") becomes
	 * true.
	 */
	public void setId( String value ) {
		setProcessId( value );
	}

	/**
	 * Returns true when the field's holder is not Java-null, which means set and not cleared with
	 * setNull_. A field explicitly set to null returns true. Names are matched case-sensitively,
	 * and an unknown name returns false. A null field name throws NullPointerException.
	 */
	@Override
	public boolean has( String field ) {

		if( field.equals( "processId" ) )
			return processId != null;

		if( field.equals( "processNumber" ) )
			return processNumber != null;

		if( field.equals( "description" ) )
			return description != null;

		if( field.equals( "occupation" ) )
			return occupation != null;

		if( field.equals( "project" ) )
			return project != null;

		if( field.equals( "external" ) )
			return external != null;

		if( field.equals( "beginDatePlanning" ) )
			return beginDatePlanning != null;

		if( field.equals( "endDatePlanning" ) )
			return endDatePlanning != null;

		if( field.equals( "processEstimatedTime" ) )
			return processEstimatedTime != null;

		if( field.equals( "estimatedTime" ) )
			return estimatedTime != null;

		if( field.equals( "actualTime" ) )
			return actualTime != null;

		if( field.equals( "timeToCompletion" ) )
			return timeToCompletion != null;

		if( field.equals( "assessableTime" ) )
			return assessableTime != null;

		if( field.equals( "billedTime" ) )
			return billedTime != null;

		if( field.equals( "jobs" ) )
			return jobs != null;

		// Only the fifteen lowercase field names match. For example, has("id") ends here and
		// returns false even though getId() works.
		return false;
	}

	@Override
	public EntityType getEntityType() {
		return null;
	}

	@Override
	public EntityRealm getRealm() {
		return null;
	}

	@Override
	public DocumentValidity checkValid() {
		return null;
	}

	@Override
	public void save() throws ApplicationException, DatastoreException {
	}

	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException {
	}

	/**
	 * These permissions are fixed: the snapshot reports that it may be read and updated but not
	 * removed, whatever is passed to setIndividualAccessRights, whose body is empty.
	 */
	@Override
	public boolean getRemoveAllowed() {
		return false;
	}

	@Override
	public boolean getUpdateAllowed() {
		return true;
	}

	@Override
	public String getCaption( boolean includeType ) {
		return null;
	}

	@Override
	public void reload() throws DatastoreException {
	}

	public boolean equals( Entity entity ) {
		return false;
	}

	/**
	 * Always false; save, remove and reload have empty bodies, so nothing in the snapshot is
	 * written to or read from a datastore.
	 */
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean getReadAllowed() {
		return true;
	}

	@Override
	public View createView( Application application ) {
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}

	@Override
	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
	}

	@Override
	public boolean rightsHaveChanged() {
		return false;
	}

}
