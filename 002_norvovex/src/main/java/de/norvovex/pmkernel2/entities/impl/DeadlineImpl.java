/*
 * Wraps a named-field data holder as a Deadline entity of realm type DEADLINE. Every getter and
 * setter reads or writes one string key in the inherited data holder, and each property has a
 * getNull_ check and a setNull_ clear beside its typed accessors. The four constructors differ
 * only in where that holder comes from: one passed in, one built over a Document, an empty simple
 * one, or the holder of another entity for conversion. The Deadline string also serves as the
 * entity id.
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

import de.norvovex.pmkernel2.entities.Deadline;
import de.norvovex.pmkernel2.entities.Milestone;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/**
 * Implementation of interface {@link de.norvovex.pmkernel2.entities.Deadline}.
 */
public class DeadlineImpl extends AbstractEntityImpl implements Deadline {


	public DeadlineImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, PMKernelEntityRealmType.DEADLINE, data, "Deadline" );
	}


	/**
	 * The realm is cast to AbstractEntityRealm to build the document-backed holder, so passing any
	 * other EntityRealm implementation fails here with a ClassCastException.
	 */
	public DeadlineImpl( EntityRealm realm, Document document ) {
		super( realm, PMKernelEntityRealmType.DEADLINE, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),"Deadline" );
	}


	public DeadlineImpl( EntityRealm realm ) {
		// Starts from a fresh SimpleNamedDataSupport, so no key has been written until a setter
		// runs.
		super( realm, PMKernelEntityRealmType.DEADLINE, new SimpleNamedDataSupport(), "Deadline" );
	}


	/**
	* For converting between different implementations of the Deadline interface.
	* In particular, it allows converting simple and persistent implementations into each other.
	*/
	public DeadlineImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		// No new holder is built; the result of entity.getData() goes to the superclass as it is,
		// and the realm type becomes DEADLINE whatever the source entity was.
		super( realm, PMKernelEntityRealmType.DEADLINE, entity.getData(), "Deadline" );
	}


	@Override
	public String getDeadline() {
		return data.stringValue( "Deadline" );
	}

	@Override
	public void setDeadline( String value ) {
		data.setValue( "Deadline", value );
	}


	@Override
	public boolean getNull_Deadline() {
		return data.getNull( "Deadline" );
	}

	@Override
	public void setNull_Deadline() {
		data.setNull( "Deadline" );
	}

	@Override
	public Milestone getMilestone() throws DataNotFoundException {
		// The cast assumes the entity stored under "Milestone" implements Milestone; any other
		// entity type stored there raises ClassCastException, and a failed lookup passes
		// DataNotFoundException to the caller.
		return (Milestone) data.entityValue( "Milestone" );
	}

	@Override
	public void setMilestone( Milestone value ) {
		data.setValue( "Milestone", value );
	}


	@Override
	public boolean getNull_Milestone() {
		return data.getNull( "Milestone" );
	}

	@Override
	public void setNull_Milestone() {
		data.setNull( "Milestone" );
	}

	@Override
	public Date getReportDate() {
		return data.dateValue( "ReportDate" );
	}

	@Override
	public void setReportDate( Date value ) {
		data.setValue( "ReportDate", value );
	}


	@Override
	public boolean getNull_ReportDate() {
		return data.getNull( "ReportDate" );
	}

	@Override
	public void setNull_ReportDate() {
		data.setNull( "ReportDate" );
	}

	@Override
	public Date getMilestoneDate() {
		return data.dateValue( "MilestoneDate" );
	}

	@Override
	public void setMilestoneDate( Date value ) {
		data.setValue( "MilestoneDate", value );
	}


	@Override
	public boolean getNull_MilestoneDate() {
		return data.getNull( "MilestoneDate" );
	}

	@Override
	public void setNull_MilestoneDate() {
		data.setNull( "MilestoneDate" );
	}

	@Override
	public Entity getEmployee() throws DataNotFoundException {
		// Unlike getMilestone, the employee reference is returned as a plain Entity with no cast,
		// matching setEmployee, which accepts any Entity.
		return data.entityValue( "Employee" );
	}

	@Override
	public void setEmployee( Entity value ) {
		data.setValue( "Employee", value );
	}


	@Override
	public boolean getNull_Employee() {
		return data.getNull( "Employee" );
	}

	@Override
	public void setNull_Employee() {
		data.setNull( "Employee" );
	}

	@Override
	public String getNote() {
		return data.stringValue( "Note" );
	}

	@Override
	public void setNote( String value ) {
		data.setValue( "Note", value );
	}


	@Override
	public boolean getNull_Note() {
		return data.getNull( "Note" );
	}

	@Override
	public void setNull_Note() {
		data.setNull( "Note" );
	}

	@Override
	public String getId() {
		// The id is the "Deadline" key itself, so setId and setDeadline write the same value, and
		// clearing the deadline also clears the id.
		return getDeadline();
	}


	public void setId( String value ) {
		setDeadline( value );
	}


}
