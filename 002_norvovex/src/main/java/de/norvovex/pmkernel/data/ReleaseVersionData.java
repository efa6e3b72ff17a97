/*
 * Represents one version of a release. Its number, dates, installation and licence details and
 * free-text fields are held directly. The owning release head, the installation-by list, projects,
 * jobs, include and exclude entries and module versions come from abstract load hooks that a
 * subclass supplies. Each such getter loads only while its field is null, and the setter stores
 * the loaded or replaced value. Equality and hashing go through a lazily created EntityAddress.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ReleaseHead;
import de.norvovex.pmkernel.ReleaseVersion;

import java.util.Date;

public abstract class ReleaseVersionData
    implements ReleaseVersion {
    
	private ReleaseHead releaseHead;
	private String name;
	private String description;
	private String versionNumber;
	/**
	 * The Date fields are stored and handed back as the same objects the setters received, so
	 * changing a returned Date changes this version too.
	 */
	private Date versionDate;
	private Date validFrom;
	/**
	 * validFrom and validTo are not checked against each other, and either may be null.
	 */
	private Date validTo;
	private Date installationDate;
	private EntityList installationBy;
	private String installationType;
	/**
	 * Defaults to 0 until setLicenceAmount is called.
	 */
	private int licenceAmount;
	private Date licenceBegin;
	private Date licenceEnd;
	/**
	 * releaseIndex, patch and rules are plain strings with no checks on what they hold.
	 */
	private String releaseIndex;
	private String patch;
	private String rules;
	private EntityList projects;
	private EntityList jobs;
	private EntityList include;
	private EntityList exclude;
	private EntityList moduleVersions;
	private String id;
	private EntityAddress entityAddress;

	//--- domain logic -----------------------------------------------------------------------

	public ReleaseHead getReleaseHead() {
		// Loaded on first access through loadReleaseHead, which is expected to store its result
		// with setReleaseHead; a null result leads to a new load on each call.
		if ( releaseHead == null ) { loadReleaseHead(); }
		return releaseHead;
	}
	
	public void setReleaseHead( ReleaseHead releaseHead ) { this.releaseHead = releaseHead; }
	
	protected abstract void loadReleaseHead();

	public String getName() { return name; }

	public void setName( String name ) { this.name = name; }

	public String getDescription() { return description; }

	public void setDescription( String description ) { this.description = description; }

	public String getVersionNumber() { return versionNumber; }
	
	public void setVersionNumber( String versionNumber ) { this.versionNumber = versionNumber; }
	
	public Date getVersionDate() { return versionDate; }
	
	public void setVersionDate( Date versionDate ) { this.versionDate = versionDate; }
	
	public Date getValidFrom() { return validFrom; }
	
	public void setValidFrom( Date validFrom ) { this.validFrom = validFrom; }
	
	public Date getValidTo() { return validTo; }
	
	public void setValidTo( Date validTo ) { this.validTo = validTo; }
	
	public Date getInstallationDate() { return installationDate; }
	
	public void setInstallationDate( Date installationDate ) { this.installationDate = installationDate; }

	public EntityList getInstallationBy() {
		// Same on-demand loading as the release head; the list getters below follow it as well.
		if ( installationBy == null ) { loadInstallationBy(); }
		return installationBy;
	}
	
	public void setInstallationBy( EntityList installationBy ) { this.installationBy = installationBy; }
	
	protected abstract void loadInstallationBy();
	
	public String getInstallationType() { return installationType; }
	
	public void setInstallationType( String installationType ) { this.installationType = installationType; }
	
	public int getLicenceAmount() { return licenceAmount; }
	
	public void setLicenceAmount( int licenceAmount ) { this.licenceAmount = licenceAmount; }
	
	public Date getLicenceBegin() { return licenceBegin; }
	
	public void setLicenceBegin( Date licenceBegin ) { this.licenceBegin = licenceBegin; }
	
	public Date getLicenceEnd() { return licenceEnd; }
	
	public void setLicenceEnd( Date licenceEnd ) { this.licenceEnd = licenceEnd; }
	
	public String getReleaseIndex() { return releaseIndex; }
	
	public void setReleaseIndex( String releaseIndex ) { this.releaseIndex = releaseIndex; }
	
	public String getPatch() { return patch; }
	
	public void setPatch( String patch ) { this.patch = patch; }
	
	public String getRules() { return rules; }
	
	public void setRules( String rules ) { this.rules = rules; }
	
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
	
	public EntityList getModuleVersions() {
		// Loaded only while null, like the other lists.
		if ( moduleVersions == null ) { loadModuleVersions(); }
		return moduleVersions;
	}

	public void setModuleVersions( EntityList moduleVersions ) { this.moduleVersions = moduleVersions; }

	protected abstract void loadModuleVersions();

	public EntityType getEntityType() { return EntityType.RELEASE_VERSION; }

	public String getId() { return id; }

	public void setId( String id ) { this.id = id; }

	public String getCaption( boolean includeType ) {
		// Shows the type and id only; the name and version number are left out.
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

	/**
	 * Prints the caption with its type prefix.
	 */
	public String toString() { return getCaption( true ); }
}
