/*
 * Detached, in-memory copy of a ProjectPlanning that holds each field as a SnapshotValue reference
 * instead of in a data store. A field counts as null when its reference is null or its
 * SnapshotValue reports isNull. In that case the getter returns a DEFAULT_ constant or 0.0 without
 * touching the value. The copy constructor fills the fields from any ProjectPlanning through its
 * getters, and has() tells a field that was never set from one that holds a value. The persistence
 * and access methods at the end return fixed values or have empty bodies, so a snapshot is never
 * saved, reloaded or removed through them.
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

import de.norvovex.pmkernel2.entities.ProjectPlanning;

import java.util.Date;

public class ProjectPlanningSnapshot
    extends
        AbstractSnapshotEntity
    implements
        ProjectPlanning {

    /**
     * A null reference means the field was never set or was cleared by its setNull_ method. A
     * non-null reference can still hold a value that reports isNull.
     */
    private SnapshotValue id;
    private SnapshotValue job;
    private SnapshotValue relativeStart;
    private SnapshotValue relativeEnd;
    private SnapshotValue relativeTime;

    public ProjectPlanningSnapshot() {
    }

    /**
     * Every setter creates a new SnapshotValue, so after this constructor every reference is
     * non-null except job when getJob throws DataNotFoundException. For example, an original with
     * no Job yields has("job") false and getNull_Job() true. The double fields copy whatever
     * number the original's getter returns.
     */
    public ProjectPlanningSnapshot(
            ProjectPlanning original ) {

        setId( original.getId() );
        try {
            setJob( original.getJob() );
        } catch( DataNotFoundException x ) { /* Handled by null flag */ }
        setRelativeStart( original.getRelativeStart() );
        setRelativeEnd( original.getRelativeEnd() );
        setRelativeTime( original.getRelativeTime() );

    }

    public String getId() {
        // The null test runs first so that an unset field returns the default instead of
        // dereferencing a null reference.
        if( getNull_Id() ) return DEFAULT_Id;
        return this.id.stringValue();
    }

    public void setId(
            String value ) {
        this.id = new SnapshotValue( value );
    }

    public boolean getNull_Id() {
        return id == null || this.id.isNull();
    }

    public void setNull_Id() {
        this.id = null;
    }

    public Entity getJob() throws DataNotFoundException {
        if( getNull_Job() ) return DEFAULT_Job;
        return this.job.entityValue();
    }

    public void setJob(
            Entity value ) {
        this.job = new SnapshotValue( value );
    }

    public boolean getNull_Job() {
        return job == null || this.job.isNull();
    }

    public void setNull_Job() {
        this.job = null;
    }

    public double getRelativeStart() {
        // 0.0 is returned both for an unset field and for a stored zero, so only
        // getNull_RelativeStart tells these apart.
        if( getNull_RelativeStart() ) return 0.0;
        return this.relativeStart.doubleValue();
    }

    public void setRelativeStart(
            double value ) {
        this.relativeStart = new SnapshotValue( value );
    }

    public boolean getNull_RelativeStart() {
        return relativeStart == null || this.relativeStart.isNull();
    }

    /**
     * Clears the reference itself, so has("relativeStart") turns false as well as the null flag
     * turning true.
     */
    public void setNull_RelativeStart() {
        this.relativeStart = null;
    }

    public Date getRelativeEnd() {
        if( getNull_RelativeEnd() ) return DEFAULT_RelativeEnd;
        return this.relativeEnd.dateValue();
    }

    public void setRelativeEnd(
            Date value ) {
        this.relativeEnd = new SnapshotValue( value );
    }

    public boolean getNull_RelativeEnd() {
        return relativeEnd == null || this.relativeEnd.isNull();
    }

    public void setNull_RelativeEnd() {
        this.relativeEnd = null;
    }

    public double getRelativeTime() {
        if( getNull_RelativeTime() ) return 0.0;
        return this.relativeTime.doubleValue();
    }

    public void setRelativeTime(
            double value ) {
        this.relativeTime = new SnapshotValue( value );
    }

    public boolean getNull_RelativeTime() {
        return relativeTime == null || this.relativeTime.isNull();
    }

    public void setNull_RelativeTime() {
        this.relativeTime = null;
    }

    /**
     * Returns true when the field is set (reference not null), not when it is unset; unknown
     * names return false. Names are lower-camel, unlike the store's field names.
     */
    public boolean has(
            String field ) {
        
        // Names are compared case-sensitively with equals, and a null argument throws
        // NullPointerException at this first comparison.
        if( field.equals( "id" ) ) {
            return id != null;
        }
        
        if( field.equals( "job" ) ) {
            return job != null;
        }
        
        if( field.equals( "relativeStart" ) ) {
            return relativeStart != null;
        }
        
        if( field.equals( "relativeEnd" ) ) {
            return relativeEnd != null;
        }
        
        if( field.equals( "relativeTime" ) ) {
            return relativeTime != null;
        }
        
        // Any name not matched above returns false, including the store's capitalised names such
        // as "Id" or "RelativeStart".
        return false;
        
    }

    /**
     * Returns null. getRealm, checkValid, getCaption, createView and getIndividualAccessRights
     * below also return null, so callers must check these results before using them.
     */
    public EntityType getEntityType() {
		return null;
	}

	public EntityRealm getRealm() {
		return null;
	}

	public DocumentValidity checkValid() {
		return null;
	}

	public void save(
			) throws ApplicationException, DatastoreException {
	}

	public void save(
			UpdateHints updateHints ) throws ApplicationException,
			DatastoreException {

	}

	public void remove(
			) throws ApplicationException, DatastoreException {
	}

	/**
	 * Removal is reported as not allowed, while getUpdateAllowed and getReadAllowed below report
	 * true.
	 */
	public boolean getRemoveAllowed() {
		return false;
	}

	public boolean getUpdateAllowed() {
		return true;
	}

	public String getCaption(
			boolean includeType ) {
		return null;
	}

	public void reload() throws DatastoreException {
	}

	/**
	 * The parameter is Entity, so this overloads Object.equals instead of overriding it. It
	 * returns false for every argument, including this snapshot itself.
	 */
	public boolean equals(
			Entity entity ) {
		return false;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean getReadAllowed() {
		return true;
	}

	public View createView(
			Application application ) {
		return null;
	}

	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}

	/**
	 * Discards the rights passed in, so getIndividualAccessRights keeps returning null and
	 * rightsHaveChanged keeps returning false.
	 */
	public void setIndividualAccessRights(
			IndividualAccessRights individualAccessRights ) {

	}

	public boolean rightsHaveChanged() {
		return false;
	}

}
