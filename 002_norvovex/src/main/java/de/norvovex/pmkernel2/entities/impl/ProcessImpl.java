/*
 * Implements the Process entity on top of a NamedDataSupport held in the inherited data field.
 * Every accessor reads or writes one named key there, so the class keeps no field state of its
 * own. The four constructors differ only in where that data comes from: a given store, a Document
 * wrapped in DocumentNamedDataSupport, a new SimpleNamedDataSupport, or whatever another entity's
 * getData returns. Each constructor passes PROCESS as the realm type and "ProcessId" as the key
 * field. Each key has a getter, a setter, getNull_ and setNull_, and getId and setId route to
 * ProcessId.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

public class ProcessImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.Process {

	public ProcessImpl(EntityRealm realm, NamedDataSupport data) {
		// "ProcessId" names the key field for the base class; it must stay equal to the key read
		// by getProcessId, because getId returns that value.
		super(realm, PMKernelEntityRealmType.PROCESS, data, "ProcessId");
	}

	public ProcessImpl(EntityRealm realm, Document document) {
		// The realm is cast to AbstractEntityRealm, so passing any other EntityRealm
		// implementation throws ClassCastException here.
		super(realm, PMKernelEntityRealmType.PROCESS, new DocumentNamedDataSupport((AbstractEntityRealm) realm, document),
				"ProcessId");
	}

	public ProcessImpl(EntityRealm realm) {
		// Starts from an empty SimpleNamedDataSupport, so every key initially has no value.
		super(realm, PMKernelEntityRealmType.PROCESS, new SimpleNamedDataSupport(), "ProcessId");
	}

	public ProcessImpl(EntityRealm realm, AbstractEntityImpl entity) {
		// Uses the result of the other entity's getData as this entity's data, with this entity's
		// own realm and the PROCESS type.
		super(realm, PMKernelEntityRealmType.PROCESS, entity.getData(), "ProcessId");
	}

	public String getProcessId() {
		// Keys are literal strings equal to the ProcessFields constants; renaming one side without
		// the other makes them refer to different entries.
		return data.stringValue("ProcessId");
	}

	public void setProcessId(String ProcessId) {
		data.setValue("ProcessId", ProcessId);
	}

	public boolean getNull_ProcessId() {
		return data.getNull("ProcessId");
	}

	public void setNull_ProcessId() {
		data.setNull("ProcessId");
	}

	public String getProcessNumber() {
		return data.stringValue("ProcessNumber");
	}

	public void setProcessNumber(String ProcessNumber) {
		data.setValue("ProcessNumber", ProcessNumber);
	}

	public boolean getNull_ProcessNumber() {
		return data.getNull("ProcessNumber");
	}

	public void setNull_ProcessNumber() {
		data.setNull("ProcessNumber");
	}

	public String getDescription() {
		return data.stringValue("Description");
	}

	public void setDescription(String Description) {
		data.setValue("Description", Description);
	}

	public boolean getNull_Description() {
		return data.getNull("Description");
	}

	public void setNull_Description() {
		data.setNull("Description");
	}

	public com.cyteto.v20.entity.Entity getOccupation() throws com.cyteto.v20.datastore.DataNotFoundException {
		// Occupation is returned as a plain Entity with no cast, so it accepts any entity type;
		// Project below is cast and would fail on a non-Project value.
		return data.entityValue("Occupation");
	}

	public void setOccupation(com.cyteto.v20.entity.Entity Occupation) {
		data.setValue("Occupation", Occupation);
	}

	public boolean getNull_Occupation() {
		return data.getNull("Occupation");
	}

	public void setNull_Occupation() {
		data.setNull("Occupation");
	}

	public de.norvovex.pmkernel2.entities.Project getProject() throws com.cyteto.v20.datastore.DataNotFoundException {
		return (de.norvovex.pmkernel2.entities.Project) data.entityValue("Project");
	}

	public void setProject(de.norvovex.pmkernel2.entities.Project Project) {
		data.setValue("Project", Project);
	}

	public boolean getNull_Project() {
		return data.getNull("Project");
	}

	public void setNull_Project() {
		data.setNull("Project");
	}

	public boolean getExternal() {
		// The getter returns a primitive boolean, so use getNull_External to tell an unset flag
		// from one that is stored.
		return data.booleanValue("External");
	}

	public void setExternal(boolean External) {
		data.setValue("External", External);
	}

	public boolean getNull_External() {
		return data.getNull("External");
	}

	public void setNull_External() {
		data.setNull("External");
	}

	public java.util.Date getBeginDatePlanning() {
		return data.dateValue("BeginDatePlanning");
	}

	public void setBeginDatePlanning(java.util.Date BeginDatePlanning) {
		data.setValue("BeginDatePlanning", BeginDatePlanning);
	}

	public boolean getNull_BeginDatePlanning() {
		return data.getNull("BeginDatePlanning");
	}

	public void setNull_BeginDatePlanning() {
		data.setNull("BeginDatePlanning");
	}

	public java.util.Date getEndDatePlanning() {
		return data.dateValue("EndDatePlanning");
	}

	public void setEndDatePlanning(java.util.Date EndDatePlanning) {
		data.setValue("EndDatePlanning", EndDatePlanning);
	}

	public boolean getNull_EndDatePlanning() {
		return data.getNull("EndDatePlanning");
	}

	public void setNull_EndDatePlanning() {
		data.setNull("EndDatePlanning");
	}

	public double getProcessEstimatedTime() {
		// The time values are read as primitive doubles; as with External, getNull_ is how to tell
		// whether a value is actually present.
		return data.doubleValue("ProcessEstimatedTime");
	}

	public void setProcessEstimatedTime(double ProcessEstimatedTime) {
		data.setValue("ProcessEstimatedTime", ProcessEstimatedTime);
	}

	public boolean getNull_ProcessEstimatedTime() {
		return data.getNull("ProcessEstimatedTime");
	}

	public void setNull_ProcessEstimatedTime() {
		data.setNull("ProcessEstimatedTime");
	}

	public double getEstimatedTime() {
		return data.doubleValue("EstimatedTime");
	}

	public void setEstimatedTime(double EstimatedTime) {
		data.setValue("EstimatedTime", EstimatedTime);
	}

	public boolean getNull_EstimatedTime() {
		return data.getNull("EstimatedTime");
	}

	public void setNull_EstimatedTime() {
		data.setNull("EstimatedTime");
	}

	public double getActualTime() {
		return data.doubleValue("ActualTime");
	}

	public void setActualTime(double ActualTime) {
		data.setValue("ActualTime", ActualTime);
	}

	public boolean getNull_ActualTime() {
		return data.getNull("ActualTime");
	}

	public void setNull_ActualTime() {
		data.setNull("ActualTime");
	}

	public double getTimeToCompletion() {
		return data.doubleValue("TimeToCompletion");
	}

	public void setTimeToCompletion(double TimeToCompletion) {
		data.setValue("TimeToCompletion", TimeToCompletion);
	}

	public boolean getNull_TimeToCompletion() {
		return data.getNull("TimeToCompletion");
	}

	public void setNull_TimeToCompletion() {
		data.setNull("TimeToCompletion");
	}

	public double getAssessableTime() {
		return data.doubleValue("AssessableTime");
	}

	public void setAssessableTime(double AssessableTime) {
		data.setValue("AssessableTime", AssessableTime);
	}

	public boolean getNull_AssessableTime() {
		return data.getNull("AssessableTime");
	}

	public void setNull_AssessableTime() {
		data.setNull("AssessableTime");
	}

	public double getBilledTime() {
		return data.doubleValue("BilledTime");
	}

	public void setBilledTime(double BilledTime) {
		data.setValue("BilledTime", BilledTime);
	}

	public boolean getNull_BilledTime() {
		return data.getNull("BilledTime");
	}

	public void setNull_BilledTime() {
		data.setNull("BilledTime");
	}

	public java.util.Collection getJobs() {
		// Returns a raw Collection with no element type; callers must know what the Jobs entries
		// hold.
		return data.collectionValue("Jobs");
	}

	public void setJobs(java.util.Collection Jobs) {
		data.setValue("Jobs", Jobs);
	}

	public boolean getNull_Jobs() {
		return data.getNull("Jobs");
	}

	public void setNull_Jobs() {
		data.setNull("Jobs");
	}

	@Override
	public String getId() {
		// The entity id is the ProcessId key itself, so getId and getProcessId always return the
		// same value.
		return getProcessId();
	}

	/**
	 * Writing the id writes ProcessId; there is no separate id entry in the data.
	 */
	public void setId(String id) {
		setProcessId(id);
	}

}
