/*
 * Adapts a generic named-data store to the ReleaseHead interface. Every property is read and
 * written through the inherited data object under a fixed capitalised key, so the class itself
 * declares no fields for property values. The constructors differ only in where that store comes
 * from: supplied directly, wrapped around a Document, freshly created, or taken from another
 * entity. Each constructor also tags the entity with the RELEASE_HEAD realm type and the "Id" key.
 * Every property has four methods sharing one key string (getter, setter, null test and null
 * setter), so renaming a key means changing all four.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ReleaseHead;

import java.util.Collection;

/**
 * Customer and Parent are references to other entities, with Parent typed as another release head
 * so heads can form a chain. Include, Exclude, SubReleases, Projects, Jobs and Versions hold raw,
 * untyped collections.
 */
public class ReleaseHeadImpl extends AbstractEntityImpl
	implements ReleaseHead {

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

	public ReleaseHeadImpl(EntityRealm realm, NamedDataSupport data) {
		// The trailing "Id" is the same key that getId and setId use; the data object passed in is
		// handed to the superclass as given.
		super(realm, PMKernelEntityRealmType.RELEASE_HEAD, data, "Id");
	}

	public ReleaseHeadImpl(EntityRealm realm, Document document) {
		// The realm is cast to AbstractEntityRealm while the constructor arguments are evaluated,
		// so any other EntityRealm implementation throws ClassCastException before the superclass
		// constructor runs.
		super(
			realm,
			PMKernelEntityRealmType.RELEASE_HEAD,
			new DocumentNamedDataSupport((AbstractEntityRealm)realm, document),
			"Id"
		);
	}

	public ReleaseHeadImpl(EntityRealm realm) {
		// Starts from a newly created SimpleNamedDataSupport instead of existing data, for an
		// entity that is then filled in through the setters.
		super(realm, PMKernelEntityRealmType.RELEASE_HEAD, new SimpleNamedDataSupport(), "Id");
	}

	public ReleaseHeadImpl(EntityRealm realm, AbstractEntityImpl entity) {
		// Uses whatever the other entity's getData returns, so an existing entity's data can be
		// viewed as a release head; a null entity throws NullPointerException here.
		super(realm, PMKernelEntityRealmType.RELEASE_HEAD, entity.getData(), "Id");
	}

	// ------------------------------------------------------------------------
	// Field access methods
	// ------------------------------------------------------------------------

	public String getId() {
		return data.stringValue("Id");
	}

	public void setId(String value) {
		data.setValue("Id", value);
	}

	public boolean getNull_Id() {
		return data.getNull("Id");
	}

	public void setNull_Id() {
		data.setNull("Id");
	}
	
	public String getName() {
		return data.stringValue("Name");
	}

	public void setName(String value) {
		data.setValue("Name", value);
	}

	public boolean getNull_Name() {
		return data.getNull("Name");
	}

	public void setNull_Name() {
		data.setNull("Name");
	}
	
	public String getDescription() {
		return data.stringValue("Description");
	}

	public void setDescription(String value) {
		data.setValue("Description", value);
	}

	public boolean getNull_Description() {
		return data.getNull("Description");
	}

	public void setNull_Description() {
		data.setNull("Description");
	}

	public Customer getCustomer() throws DataNotFoundException {
		// The stored entity is cast to Customer, so a different entity type under this key fails
		// with ClassCastException; DataNotFoundException from the lookup is passed on to the
		// caller.
		return (Customer)data.entityValue("Customer");
	}

	public void setCustomer(Customer value) {
		data.setValue("Customer", value);
	}

	public boolean getNull_Customer() {
		return data.getNull("Customer");
	}

	public void setNull_Customer() {
		data.setNull("Customer");
	}

	public ReleaseHead getParent() throws DataNotFoundException {
		// Same lookup and cast as getCustomer, but the target type is ReleaseHead.
		return (ReleaseHead)data.entityValue("Parent");
	}

	public void setParent(ReleaseHead value) {
		data.setValue("Parent", value);
	}

	public boolean getNull_Parent() {
		return data.getNull("Parent");
	}

	public void setNull_Parent() {
		data.setNull("Parent");
	}

	public Collection getInclude() {
		// Returns the raw collection under the key; nothing here checks its element type, so
		// callers must know what it holds.
		return data.collectionValue("Include");
	}

	public void setInclude(Collection value) {
		data.setValue("Include", value);
	}

	public boolean getNull_Include() {
		return data.getNull("Include");
	}

	public void setNull_Include() {
		data.setNull("Include");
	}

	public Collection getExclude() {
		return data.collectionValue("Exclude");
	}

	public void setExclude(Collection value) {
		data.setValue("Exclude", value);
	}

	public boolean getNull_Exclude() {
		return data.getNull("Exclude");
	}

	public void setNull_Exclude() {
		data.setNull("Exclude");
	}

	public Collection getSubReleases() {
		return data.collectionValue("SubReleases");
	}

	public void setSubReleases(Collection value) {
		data.setValue("SubReleases", value);
	}

	public boolean getNull_SubReleases() {
		return data.getNull("SubReleases");
	}

	public void setNull_SubReleases() {
		data.setNull("SubReleases");
	}

	public String getOperatingSystem() {
		return data.stringValue("OperatingSystem");
	}

	public void setOperatingSystem(String value) {
		data.setValue("OperatingSystem", value);
	}

	public boolean getNull_OperatingSystem() {
		return data.getNull("OperatingSystem");
	}

	public void setNull_OperatingSystem() {
		data.setNull("OperatingSystem");
	}

	public String getDatabase() {
		return data.stringValue("Database");
	}

	public void setDatabase(String value) {
		data.setValue("Database", value);
	}

	public boolean getNull_Database() {
		return data.getNull("Database");
	}

	public void setNull_Database() {
		data.setNull("Database");
	}

	public Collection getProjects() {
		return data.collectionValue("Projects");
	}

	public void setProjects(Collection value) {
		data.setValue("Projects", value);
	}

	public boolean getNull_Projects() {
		return data.getNull("Projects");
	}

	public void setNull_Projects() {
		data.setNull("Projects");
	}

	public Collection getJobs() {
		return data.collectionValue("Jobs");
	}

	public void setJobs(Collection value) {
		data.setValue("Jobs", value);
	}

	public boolean getNull_Jobs() {
		return data.getNull("Jobs");
	}

	public void setNull_Jobs() {
		data.setNull("Jobs");
	}

	public Collection getVersions() {
		return data.collectionValue("Versions");
	}

	public void setVersions(Collection value) {
		data.setValue("Versions", value);
	}

	public boolean getNull_Versions() {
		return data.getNull("Versions");
	}

	public void setNull_Versions() {
		data.setNull("Versions");
	}
}
