/*
 * Detached, in-memory copy of a ProjectTiming that keeps each field in its own SnapshotValue
 * reference instead of a data store. A field is null when its reference is null or its
 * SnapshotValue says isNull. Getters then return the matching DEFAULT_ constant, or 0 for the int
 * fields. The copy constructor reads any ProjectTiming through its getters, and has() reports
 * which references are set. As in ProjectTimingImpl, the id is not stored but computed from jobA
 * and jobB. The entity-lifecycle methods at the end return fixed values or do nothing.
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
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.ProjectTiming;

public class ProjectTimingSnapshot
    extends
        AbstractSnapshotEntity
    implements
        ProjectTiming {

    /**
     * A null reference means the field was never set or was cleared. A non-null reference may
     * still hold a value that reports isNull.
     */
    private SnapshotValue jobA;
    private SnapshotValue jobB;
    private SnapshotValue project;
    private SnapshotValue projectOrder;
    private SnapshotValue minTime;
    private SnapshotValue maxTime;
    private SnapshotValue daysPerWeek;
    private SnapshotValue note;

    public ProjectTimingSnapshot() {
    }

    /**
     * Each entity field is copied in its own try block. A DataNotFoundException on one, such as a
     * missing JobA, leaves only that reference null while the copy goes on with JobB and Project.
     * The string and int fields are always wrapped, so after this constructor has() is true for
     * projectOrder, minTime, maxTime, daysPerWeek and note.
     */
    public ProjectTimingSnapshot(
            ProjectTiming original ) {

        try {
            setJobA( original.getJobA() );
        } catch( DataNotFoundException x ) { /* Handled by null flag */ }
        try {
            setJobB( original.getJobB() );
        } catch( DataNotFoundException x ) { /* Handled by null flag */ }
        try {
            setProject( original.getProject() );
        } catch( DataNotFoundException x ) { /* Handled by null flag */ }
        setProjectOrder( original.getProjectOrder() );
        setMinTime( original.getMinTime() );
        setMaxTime( original.getMaxTime() );
        setDaysPerWeek( original.getDaysPerWeek() );
        setNote( original.getNote() );

    }

    public Entity getJobA() throws DataNotFoundException {
        // The null test runs first, so an unset jobA returns DEFAULT_JobA instead of dereferencing
        // a null reference.
        if( getNull_JobA() ) return DEFAULT_JobA;
        return this.jobA.entityValue();
    }

    public void setJobA(
            Entity value ) {
        this.jobA = new SnapshotValue( value );
    }

    public boolean getNull_JobA() {
        return jobA == null || this.jobA.isNull();
    }

    public void setNull_JobA() {
        this.jobA = null;
    }

    public Entity getJobB() throws DataNotFoundException {
        if( getNull_JobB() ) return DEFAULT_JobB;
        return this.jobB.entityValue();
    }

    public void setJobB(
            Entity value ) {
        this.jobB = new SnapshotValue( value );
    }

    public boolean getNull_JobB() {
        return jobB == null || this.jobB.isNull();
    }

    public void setNull_JobB() {
        this.jobB = null;
    }

    public Entity getProject() throws DataNotFoundException {
        if( getNull_Project() ) return DEFAULT_Project;
        return this.project.entityValue();
    }

    public void setProject(
            Entity value ) {
        this.project = new SnapshotValue( value );
    }

    public boolean getNull_Project() {
        return project == null || this.project.isNull();
    }

    public void setNull_Project() {
        this.project = null;
    }

    public String getProjectOrder() {
        if( getNull_ProjectOrder() ) return DEFAULT_ProjectOrder;
        return this.projectOrder.stringValue();
    }

    public void setProjectOrder(
            String value ) {
        this.projectOrder = new SnapshotValue( value );
    }

    public boolean getNull_ProjectOrder() {
        return projectOrder == null || this.projectOrder.isNull();
    }

    public void setNull_ProjectOrder() {
        this.projectOrder = null;
    }

    public int getMinTime() {
        // Returns 0 both for an unset field and for a stored 0; only getNull_MinTime tells them
        // apart.
        if( getNull_MinTime() ) return 0;
        return this.minTime.intValue();
    }

    public void setMinTime(
            int value ) {
        this.minTime = new SnapshotValue( value );
    }

    public boolean getNull_MinTime() {
        return minTime == null || this.minTime.isNull();
    }

    public void setNull_MinTime() {
        // Setting the reference to null also turns has("minTime") false.
        this.minTime = null;
    }

    public int getMaxTime() {
        if( getNull_MaxTime() ) return 0;
        return this.maxTime.intValue();
    }

    public void setMaxTime(
            int value ) {
        this.maxTime = new SnapshotValue( value );
    }

    public boolean getNull_MaxTime() {
        return maxTime == null || this.maxTime.isNull();
    }

    public void setNull_MaxTime() {
        this.maxTime = null;
    }

    public int getDaysPerWeek() {
        if( getNull_DaysPerWeek() ) return 0;
        return this.daysPerWeek.intValue();
    }

    public void setDaysPerWeek(
            int value ) {
        this.daysPerWeek = new SnapshotValue( value );
    }

    public boolean getNull_DaysPerWeek() {
        return daysPerWeek == null || this.daysPerWeek.isNull();
    }

    public void setNull_DaysPerWeek() {
        this.daysPerWeek = null;
    }

    public String getNote() {
        if( getNull_Note() ) return DEFAULT_Note;
        return this.note.stringValue();
    }

    public void setNote(
            String value ) {
        this.note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {
        return note == null || this.note.isNull();
    }

    public void setNull_Note() {
        this.note = null;
    }

    /**
     * Computes the id from this snapshot's own jobA and jobB. An unset job gives its DEFAULT_
     * constant instead, and any exception from the getters or from EntityUtils.getId yields null.
     */
    public String getId() {
		try {
            return EntityUtils.getId( getJobA(), getJobB() );
        } catch( Exception x ) {
            return null;
        }
	}

    /**
     * Ignores its argument because the id is derived, not stored.
     */
    public void setId(
            String id ) {
    }

    /**
     * True means the field is set (reference not null); unknown names return false. Names are
     * lower-camel, not the store's field names.
     */
    public boolean has(
            String field ) {
        
        // Names are matched case-sensitively against the lower-camel field names, and a null name
        // throws NullPointerException here.
        if( field.equals( "jobA" ) ) {
            return jobA != null;
        }
        
        if( field.equals( "jobB" ) ) {
            return jobB != null;
        }
        
        if( field.equals( "project" ) ) {
            return project != null;
        }
        
        if( field.equals( "projectOrder" ) ) {
            return projectOrder != null;
        }
        
        if( field.equals( "minTime" ) ) {
            return minTime != null;
        }
        
        if( field.equals( "maxTime" ) ) {
            return maxTime != null;
        }
        
        if( field.equals( "daysPerWeek" ) ) {
            return daysPerWeek != null;
        }
        
        if( field.equals( "note" ) ) {
            return note != null;
        }
        
        // Any name not matched above returns false, including the store's capitalised names such
        // as "JobA" or "MinTime".
        return false;
        
    }

    /**
     * Returns null. getRealm, checkValid, getCaption, createView and getIndividualAccessRights
     * below also return null, so callers must check these results before use.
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
	 * Removal is reported as not allowed, while getUpdateAllowed and getReadAllowed report true.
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
	 * returns false for every argument, this snapshot included.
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
