/*
 * Holds a detached, in-memory copy of a Deadline's six properties, each in its own SnapshotValue
 * field, where a null field means the property was never set or was cleared. Getters return the
 * matching DEFAULT_ constant whenever getNull_ reports the property missing, and has() reports by
 * lowercase field name whether a wrapper exists. The copy constructor fills the fields from any
 * Deadline. The persistence, realm, view and rights methods do nothing or return null or fixed
 * flags.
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

import de.norvovex.pmkernel2.entities.Deadline;
import de.norvovex.pmkernel2.entities.Milestone;

import java.util.Date;

/**
 * Snapshot implementation of interface Deadline.
 */
public class DeadlineSnapshot extends AbstractSnapshotEntity implements Deadline {


    public DeadlineSnapshot() {
    }


    /**
     * Copies each property through its public getter, and every setter wraps whatever it receives,
     * so after copying has() is true for deadline, reportDate, milestoneDate and note even when
     * the source lacked them.
     */
    public DeadlineSnapshot( Deadline original ) {
        setDeadline( original.getDeadline() );
        try {
            // When getMilestone throws DataNotFoundException, the field stays null, so
            // getNull_Milestone() reports it missing and has("milestone") returns false.
            setMilestone( original.getMilestone() );
        }
        catch ( DataNotFoundException ex ) {
            // not set
        }
        setReportDate( original.getReportDate() );
        setMilestoneDate( original.getMilestoneDate() );
        try {
            // Same handling as the milestone: a failed employee lookup leaves that field unset.
            setEmployee( original.getEmployee() );
        }
        catch ( DataNotFoundException ex ) {
            // not set
        }
        setNote( original.getNote() );
    }


	private SnapshotValue deadline;

	@Override
	public String getDeadline() {
		// The absence check must come first; without it, a never-set field would throw
		// NullPointerException on deadline.stringValue().
		if ( getNull_Deadline() ) {
			return DEFAULT_Deadline;
		}
		return deadline.stringValue();
	}

	@Override
	public void setDeadline( String value ) {
		// Every set creates a new SnapshotValue, even for a null argument, so has("deadline") is
		// true afterwards.
		deadline = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Deadline() {
		// Missing means either never set or cleared (null field), or set to a SnapshotValue that
		// itself reports null.
		return deadline == null || deadline.isNull();
	}

	@Override
	public void setNull_Deadline() {
		// Clearing drops the wrapper entirely, which also makes has("deadline") return false.
		deadline = null;
	}


	private SnapshotValue milestone;

	@Override
	public Milestone getMilestone() throws DataNotFoundException {
		if ( getNull_Milestone() ) {
			return DEFAULT_Milestone;
		}
		return (Milestone) milestone.entityValue();
	}

	@Override
	public void setMilestone( Milestone value ) {
		milestone = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Milestone() {
		return milestone == null || milestone.isNull();
	}

	@Override
	public void setNull_Milestone() {
		milestone = null;
	}


	private SnapshotValue reportDate;

	@Override
	public Date getReportDate() {
		if ( getNull_ReportDate() ) {
			return DEFAULT_ReportDate;
		}
		return reportDate.dateValue();
	}

	@Override
	public void setReportDate( Date value ) {
		reportDate = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ReportDate() {
		return reportDate == null || reportDate.isNull();
	}

	@Override
	public void setNull_ReportDate() {
		reportDate = null;
	}


	private SnapshotValue milestoneDate;

	@Override
	public Date getMilestoneDate() {
		if ( getNull_MilestoneDate() ) {
			return DEFAULT_MilestoneDate;
		}
		return milestoneDate.dateValue();
	}

	@Override
	public void setMilestoneDate( Date value ) {
		milestoneDate = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_MilestoneDate() {
		return milestoneDate == null || milestoneDate.isNull();
	}

	@Override
	public void setNull_MilestoneDate() {
		milestoneDate = null;
	}


	private SnapshotValue employee;

	@Override
	public Entity getEmployee() throws DataNotFoundException {
		if ( getNull_Employee() ) {
			return DEFAULT_Employee;
		}
		return employee.entityValue();
	}

	@Override
	public void setEmployee( Entity value ) {
		employee = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Employee() {
		return employee == null || employee.isNull();
	}

	@Override
	public void setNull_Employee() {
		employee = null;
	}


	private SnapshotValue note;

	@Override
	public String getNote() {
		if ( getNull_Note() ) {
			return DEFAULT_Note;
		}
		return note.stringValue();
	}

	@Override
	public void setNote( String value ) {
		note = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Note() {
		return note == null || note.isNull();
	}

	@Override
	public void setNull_Note() {
		note = null;
	}



	@Override
	public String getId() {
		return getDeadline();
	}


	public void setId( String value ) {
		setDeadline( value );
	}


	@Override
	public boolean has( String field ) {

		// Names here are lowercase camel case, unlike the capitalised keys DeadlineImpl uses. The
		// test checks only that the wrapper exists, so it can differ from getNull_. A null field
		// name throws NullPointerException at this first equals call.
		if ( field.equals( "deadline" ) ) {
			return deadline != null;
		}
		if ( field.equals( "milestone" ) ) {
			return milestone != null;
		}
		if ( field.equals( "reportDate" ) ) {
			return reportDate != null;
		}
		if ( field.equals( "milestoneDate" ) ) {
			return milestoneDate != null;
		}
		if ( field.equals( "employee" ) ) {
			return employee != null;
		}
		if ( field.equals( "note" ) ) {
			return note != null;
		}
		else {
			// Any unrecognised name, including a capitalised one such as "Deadline", returns
			// false.
			return false;
		}

	}


	@Override
	public EntityType getEntityType() {
		// A snapshot has no entity type or realm, so callers get null here and from getRealm().
		return null;
	}


	@Override
	public EntityRealm getRealm() {
		return null;
	}


	@Override
	public DocumentValidity checkValid() {
		// Returns null rather than a validity result, so callers must handle null.
		return null;
	}


	@Override
	public void save() throws ApplicationException, DatastoreException {
		// Does nothing in a snapshot.
	}


	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
		// Does nothing in a snapshot.
	}


	@Override
	public void remove() throws ApplicationException, DatastoreException {
		// Does nothing in a snapshot.
	}


	@Override
	public boolean getRemoveAllowed() {
		// Removal is always refused, whereas updates and reads are reported as allowed; remove()
		// is a no-op either way.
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
		// Does nothing in a snapshot.
	}


	public boolean equals( Entity entity ) {
		// Returns false for every argument, including this snapshot itself.
		return false;
	}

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
		// do nothing
	}

	@Override
	public boolean rightsHaveChanged() {
		return false;
	}
}
