/*
 * Represents a release with plain descriptive text fields and several related entities and entity
 * lists that a subclass fetches on demand. Each relation getter calls its abstract load hook only
 * while the field is null. The matching setter lets the loader store its result and lets callers
 * replace it. createModuleListing reads the versions this way and merges each version's own module
 * listing into one list. Identity comes from a lazily created EntityAddress.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ReleaseHead;
import de.norvovex.pmkernel.ReleaseVersion;

import java.util.ArrayList;
import java.util.List;

public abstract class ReleaseHeadData
    implements ReleaseHead {
    
	private String name;
	private String description;
	private Customer customer;
	private ReleaseHead parent;
	private EntityList include;
	private EntityList exclude;
    private EntityList subReleases;
    private String operatingSystem;
	private String database;
	private EntityList projects;
	private EntityList jobs;
	private EntityList versions;
	private String id;
	private EntityAddress entityAddress;

	//--- domain logic -----------------------------------------------------------------------

	public String getName() { return name; }

	public void setName( String name ) { this.name = name; }

	public String getDescription() { return description; }

	public void setDescription( String description ) { this.description = description; }

	public Customer getCustomer() {
		// The load hook is expected to fill the field through setCustomer; while the field stays
		// null, every call loads again, and the other relation getters below follow the same rule.
		if ( customer == null ) { loadCustomer(); }
		return customer;
	}

	public void setCustomer( Customer customer ) { this.customer = customer; }

	protected abstract void loadCustomer();

	public ReleaseHead getParent() {
		// A release without a parent keeps a null field, so each call here runs loadParent again.
		if ( parent == null ) { loadParent(); }
		return parent;
	}

	public void setParent( ReleaseHead parent ) { this.parent = parent; }

	protected abstract void loadParent();

	public EntityList getInclude() {
		if ( include == null ) { loadInclude(); }
		return include;
	}

	public void setInclude( EntityList include ) { this.include = include; }

	protected abstract void loadInclude();

	public EntityList getExclude() {
		if ( exclude == null ) { loadExclude(); }
		return exclude;
	}

	public void setExclude( EntityList exclude ) { this.exclude = exclude; }

	protected abstract void loadExclude();

    public EntityList getSubReleases() {
        if ( subReleases == null ) { loadSubReleases(); }
        return subReleases;
    }
    
    public void setSubReleases( EntityList subReleases ) { this.subReleases = subReleases; }

    protected abstract void loadSubReleases();
    
    public String getOperatingSystem() { return operatingSystem; }

	public void setOperatingSystem( String operatingSystem ) { this.operatingSystem = operatingSystem; }

	public String getDatabase() { return database; }

	public void setDatabase( String database ) { this.database = database; }

	public EntityList getProjects() {
		if ( projects == null ) { loadProjects(); }
		return projects;
	}

	public void setProjects( EntityList projects ) { this.projects = projects; }

	protected abstract void loadProjects();

	public EntityList getJobs() {
		if ( jobs == null ) { loadJobs(); }
		return jobs;
	}

	public void setJobs( EntityList jobs ) { this.jobs = jobs; }

	protected abstract void loadJobs();

	public EntityList getVersions() {
		if ( versions == null ) { loadVersions(); }
		return versions;
	}

	public void setVersions( EntityList versions ) { this.versions = versions; }

	protected abstract void loadVersions();

	/**
	 * The modules of all versions of the release, each once, in the order of the versions.
	 */
	public List createModuleListing() {
		List result = new ArrayList();
		// Reading through the getter triggers loadVersions when the list is not yet present.
		EntityList versions = getVersions();
		for ( int i = 0; i < versions.size(); i++ ) {
			// Every entry of the versions list must be a ReleaseVersion for this cast.
			for ( Object module : ( (ReleaseVersion) versions.getEntity( i ) ).createModuleListing() ) {
				// Duplicates are found with contains, that is by equals, and only the first
				// sighting is kept: versions listing [m1, m2] and [m2, m3] give [m1, m2, m3]. Each
				// check scans the whole result built so far.
				if ( !result.contains( module ) ) { result.add( module ); }
			}
		}
		return result;
	}

	public EntityType getEntityType() { return EntityType.RELEASE_HEAD; }

	public String getId() { return id; }

	public void setId( String id ) { this.id = id; }

	public String getCaption( boolean includeType ) {
		// Only the type and id are shown; the name is not part of the caption.
		return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
	}

	//--- global stuff -----------------------------------------------------------------------

	public int hashCode() { return getEntityAddress().hashCode(); }
	/**
	 * Equal when the entity addresses match; the argument must implement Entity.
	 */
	public boolean equals( Object obj ) { return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() ); }

	public EntityAddress getEntityAddress() {
		// Built on first use from this object and reused by later hashCode and equals calls.
		if ( entityAddress == null ) { entityAddress = new EntityAddress( this ); }
		return entityAddress;
	}

	public String toString() { return getCaption( true ); }
}
