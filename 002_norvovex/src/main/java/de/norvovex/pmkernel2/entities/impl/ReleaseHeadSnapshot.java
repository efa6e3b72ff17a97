/*
 * Holds a detached, in-memory copy of a release head's properties, one SnapshotValue per property,
 * instead of reading through a data store. The copy constructor pulls each value from another
 * ReleaseHead through its getters. Afterwards the snapshot answers the same ReleaseHead calls from
 * its own fields. When a field is absent or its value reports null, the getters fall back to the
 * inherited DEFAULT_ constants. The Entity lifecycle methods at the end do no persistence work and
 * return fixed values, so saving, reloading or removing a snapshot leaves it unchanged.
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

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.ReleaseHead;

import java.util.Collection;

public class ReleaseHeadSnapshot extends AbstractSnapshotEntity
	implements ReleaseHead {

	// ------------------------------------------------------------------------
	// Instance fields
	// ------------------------------------------------------------------------

	private SnapshotValue id;
	/**
	 * Each field is null until its setter runs, and again after its setNull method. The has method
	 * tests only that reference, while the getNull_ methods also consult the value's own isNull.
	 */
	private SnapshotValue name;
	private SnapshotValue description;
	private SnapshotValue customer;
	private SnapshotValue parent;
	private SnapshotValue include;
	private SnapshotValue exclude;
	private SnapshotValue subReleases;
	private SnapshotValue operatingSystem;
	private SnapshotValue database;
	private SnapshotValue projects;
	private SnapshotValue jobs;
	private SnapshotValue versions;

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

	public ReleaseHeadSnapshot() {}

	/**
	 * Copies the properties in interface order. If the Customer or Parent lookup throws
	 * DataNotFoundException, it is caught and ignored, leaving that field null, so its getNull_
	 * method reports true and has returns false for it. Every other field is assigned whenever the
	 * original's getter returns, even if it returned a default.
	 */
	public ReleaseHeadSnapshot(ReleaseHead original) {
		setId(original.getId());
		setName(original.getName());
		setDescription(original.getDescription());
		try {
			setCustomer(original.getCustomer());
		} catch (DataNotFoundException ex) {
		}
		try {
			setParent(original.getParent());
		} catch (DataNotFoundException ex) {
		}
		setInclude(original.getInclude());
		setExclude(original.getExclude());
		setSubReleases(original.getSubReleases());
		setOperatingSystem(original.getOperatingSystem());
		setDatabase(original.getDatabase());
		setProjects(original.getProjects());
		setJobs(original.getJobs());
		setVersions(original.getVersions());
	}

	// ------------------------------------------------------------------------
	// Field access methods
	// ------------------------------------------------------------------------

	public String getId() {
		// The null test must come before stringValue: an unset field has a null reference, so
		// calling stringValue on it would throw NullPointerException.
		if (getNull_Id()) return DEFAULT_Id;
		return id.stringValue();
	}

	public void setId(String value) {
		// Wraps the value even when it is null, so has("id") becomes true; whether getNull_Id then
		// reports true depends on SnapshotValue.isNull.
		id = new SnapshotValue(value);
	}

	public boolean getNull_Id() {
		return id == null || id.isNull();
	}

	public void setNull_Id() {
		// Clears the reference itself rather than storing a null value, so has("id") turns false
		// as well.
		id = null;
	}
	
	public String getName() {
		if (getNull_Name()) return DEFAULT_Name;
		return name.stringValue();
	}

	public void setName(String value) {
		name = new SnapshotValue(value);
	}

	public boolean getNull_Name() {
		return name == null || name.isNull();
	}

	public void setNull_Name() {
		name = null;
	}
	
	public String getDescription() {
		if (getNull_Description()) return DEFAULT_Description;
		return description.stringValue();
	}

	public void setDescription(String value) {
		description = new SnapshotValue(value);
	}

	public boolean getNull_Description() {
		return description == null || description.isNull();
	}

	public void setNull_Description() {
		description = null;
	}

	public Customer getCustomer() throws DataNotFoundException {
		if (getNull_Customer()) return DEFAULT_Customer;
		// Same default-then-read order as getId; the cast to Customer matches what setCustomer
		// accepts.
		return (Customer)customer.entityValue();
	}

	public void setCustomer(Customer value) {
		customer = new SnapshotValue(value);
	}

	public boolean getNull_Customer() {
		return customer == null || customer.isNull();
	}

	public void setNull_Customer() {
		customer = null;
	}

	public ReleaseHead getParent() throws DataNotFoundException {
		if (getNull_Parent()) return DEFAULT_Parent;
		// Mirrors getCustomer, casting the stored entity to ReleaseHead.
		return (ReleaseHead)parent.entityValue();
	}

	public void setParent(ReleaseHead value) {
		parent = new SnapshotValue(value);
	}

	public boolean getNull_Parent() {
		return parent == null || parent.isNull();
	}

	public void setNull_Parent() {
		parent = null;
	}

	public Collection getInclude() {
		if (getNull_Include()) return DEFAULT_Include;
		// Whether this is the same collection passed to setInclude or a copy depends on
		// SnapshotValue, so later changes to the caller's collection should not be relied on to
		// appear here.
		return include.collectionValue();
	}

	public void setInclude(Collection value) {
		include = new SnapshotValue(value);
	}

	public boolean getNull_Include() {
		return include == null || include.isNull();
	}

	public void setNull_Include() {
		include = null;
	}

	public Collection getExclude() {
		if (getNull_Exclude()) return DEFAULT_Exclude;
		return exclude.collectionValue();
	}

	public void setExclude(Collection value) {
		exclude = new SnapshotValue(value);
	}

	public boolean getNull_Exclude() {
		return exclude == null || exclude.isNull();
	}

	public void setNull_Exclude() {
		exclude = null;
	}

	public Collection getSubReleases() {
		if (getNull_SubReleases()) return DEFAULT_SubReleases;
		return subReleases.collectionValue();
	}

	public void setSubReleases(Collection value) {
		subReleases = new SnapshotValue(value);
	}

	public boolean getNull_SubReleases() {
		return subReleases == null || subReleases.isNull();
	}

	public void setNull_SubReleases() {
		subReleases = null;
	}

	public String getOperatingSystem() {
		if (getNull_OperatingSystem()) return DEFAULT_OperatingSystem;
		return operatingSystem.stringValue();
	}

	public void setOperatingSystem(String value) {
		operatingSystem = new SnapshotValue(value);
	}

	public boolean getNull_OperatingSystem() {
		return operatingSystem == null || operatingSystem.isNull();
	}

	public void setNull_OperatingSystem() {
		operatingSystem = null;
	}

	public String getDatabase() {
		if (getNull_Database()) return DEFAULT_Database;
		return database.stringValue();
	}

	public void setDatabase(String value) {
		database = new SnapshotValue(value);
	}

	public boolean getNull_Database() {
		return database == null || database.isNull();
	}

	public void setNull_Database() {
		database = null;
	}

	public Collection getProjects() {
		if (getNull_Projects()) return DEFAULT_Projects;
		return projects.collectionValue();
	}

	public void setProjects(Collection value) {
		projects = new SnapshotValue(value);
	}

	public boolean getNull_Projects() {
		return projects == null || projects.isNull();
	}

	public void setNull_Projects() {
		projects = null;
	}

	public Collection getJobs() {
		if (getNull_Jobs()) return DEFAULT_Jobs;
		return jobs.collectionValue();
	}

	public void setJobs(Collection value) {
		jobs = new SnapshotValue(value);
	}

	public boolean getNull_Jobs() {
		return jobs == null || jobs.isNull();
	}

	public void setNull_Jobs() {
		jobs = null;
	}

	public Collection getVersions() {
		if (getNull_Versions()) return DEFAULT_Versions;
		return versions.collectionValue();
	}

	public void setVersions(Collection value) {
		versions = new SnapshotValue(value);
	}

	public boolean getNull_Versions() {
		return versions == null || versions.isNull();
	}

	public void setNull_Versions() {
		versions = null;
	}

	// ------------------------------------------------------------------------
	// Other methods
	// ------------------------------------------------------------------------

	public boolean has(String field) {
		// Field names here start lower-case ("id", "subReleases"), unlike the capitalised data
		// keys. Each returns true exactly when the backing reference is non-null, and an unknown name
		// returns false.
		if (field.equals("id")) return id != null;
		if (field.equals("name")) return name != null;
		if (field.equals("description")) return description != null;
		if (field.equals("customer")) return customer != null;
		if (field.equals("parent")) return parent != null;
		if (field.equals("include")) return include != null;
		if (field.equals("exclude")) return exclude != null;
		if (field.equals("subReleases")) return subReleases != null;
		if (field.equals("operatingSystem")) return operatingSystem != null;
		if (field.equals("database")) return database != null;
		if (field.equals("projects")) return projects != null;
		if (field.equals("jobs")) return jobs != null;
		if (field.equals("versions")) return versions != null;
		return false;
	}

    /**
     * Entity type, realm, validity and caption (below) all come back as null, so callers reaching
     * a snapshot through the Entity interface must handle null.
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

    /**
     * Both save variants, remove and reload are empty, so edits made through the setters stay in
     * this object only.
     */
    public void save() throws ApplicationException, DatastoreException {
    }

    public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {
    }

    public void remove() throws ApplicationException, DatastoreException {
    }

    /**
     * Removal is reported as not allowed, while update and read are allowed, which fits setters
     * that change the local fields.
     */
    public boolean getRemoveAllowed() {
        return false;
    }

    public boolean getUpdateAllowed() {
        return true;
    }

    public String getCaption(boolean includeType) {
        return null;
    }

    public void reload() throws DatastoreException {
    }

    /**
     * This overloads rather than overrides equals(Object), so hash-based collections and any
     * equals call with an Object-typed argument use the inherited equality instead of this method.
     */
    public boolean equals(Entity entity) {
        return false;
    }

    /**
     * Returns false, since the values exist only in this object.
     */
    public boolean isPersistent() {
        return false;
    }

    public boolean getReadAllowed() {
        return true;
    }

    public View createView(Application application) {
        return null;
    }

    /**
     * Access rights are not kept: the getter returns null, the setter discards its argument, and
     * rightsHaveChanged always returns false.
     */
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
    }

    public boolean rightsHaveChanged() {
        return false;
    }

}
