/*
 * Holds a ticket's values behind the Ticket interface as an abstract base class. Plain strings,
 * dates and numbers are stored and returned directly. References to other entities (module head,
 * versions, employees and entity lists) are fetched on demand: each getter calls a
 * subclass-supplied load method only while its field is null. Because the fields are private, a
 * loader can fill them only through the matching setter. Identity rests on an EntityAddress built
 * from this object on first use and then cached; it backs both equals and hashCode, and toString
 * renders the caption with the entity type.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.Ticket;

import java.util.Date;

/**
 * The Class TicketData.
 */
public abstract class TicketData implements Ticket {

	/**
	 * Null here means "not loaded yet" rather than "no module": getModuleHead treats a null field
	 * as a signal to call loadModuleHead.
	 */
	private ModuleHead moduleHead;

	private String name;

	private String nameLong;

	private String description;

	private String description2;

	private String description3;

	private String description4;

	/**
	 * A single keyword string, kept apart from the keywords list; nothing in this class keeps the
	 * two in step.
	 */
	private String keyword;

	/**
	 * Lazily loaded like moduleHead; stays null until getKeywords triggers loadKeywords or
	 * setKeywords stores a list.
	 */
	private EntityList keywords;

	private String type;

	private Date scheduledFrom;

	private Date scheduledTo;

	private Date foundDate;

	private String severity;

	private String status;

	/**
	 * Each version date is a plain field stored independently of its version object, so setting
	 * foundVersion leaves foundVersionDate untouched and the reverse. The same holds for the
	 * first-occurrence and fixed pairs.
	 */
	private Date foundVersionDate;

	private ModuleVersion foundVersion;

	private Date firstOccurrenceVersionDate;

	private ModuleVersion firstOccurrenceVersion;

	private Date fixedVersionDate;

	private ModuleVersion fixedVersion;

	/**
	 * The developers list and the single developer below have separate loaders and setters;
	 * filling one does not fill the other. The same holds for testers and tester.
	 */
	private EntityList developers;

	private EntityList testers;

	private Employee developer;

	private Employee tester;

	/**
	 * As a primitive, the effort starts at 0.0, so an unset estimate cannot be told apart from an
	 * estimate of zero.
	 */
	private double estimatedEffort;

	private double estimatedCosts;

	private String benefit;

	private EntityList projects;

	private EntityList jobs;

	private EntityList relatedTickets;

	private String id;

	/**
	 * Cache for getEntityAddress; once built, it is reused by hashCode and equals for the life of
	 * the object.
	 */
	private EntityAddress entityAddress;

	private Employee foundBy;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getModuleHead()
	 */
	public ModuleHead getModuleHead() {
		// If loadModuleHead does not call setModuleHead, this returns null and every later call
		// runs the loader again. Calling setModuleHead(null) likewise forces a fresh load on the
		// next read.
		if (moduleHead == null)
			loadModuleHead();
		return moduleHead;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setModuleHead(de.norvovex.pmkernel.ModuleHead
	 * )
	 */
	public void setModuleHead(ModuleHead moduleHead) {
		this.moduleHead = moduleHead;
	}

	/**
	 * Contract for subclasses: store the result through setModuleHead, the only way to reach the
	 * private field. It runs from getModuleHead and never during construction.
	 */
	protected abstract void loadModuleHead();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getName()
	 */
	public String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setName(java.lang.String)
	 */
	public void setName(String name) {
		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getNameLong()
	 */
	public String getNameLong() {
		return nameLong;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setNameLong(java.lang.String)
	 */
	public void setNameLong(String nameLong) {
		this.nameLong = nameLong;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getDescription2()
	 */
	public String getDescription2() {
		return description2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setDescription2(java.lang.String)
	 */
	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getDescription3()
	 */
	public String getDescription3() {
		return description3;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setDescription3(java.lang.String)
	 */
	public void setDescription3(String description3) {
		this.description3 = description3;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getDescription4()
	 */
	public String getDescription4() {
		return description4;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setDescription4(java.lang.String)
	 */
	public void setDescription4(String description4) {
		this.description4 = description4;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getKeyword()
	 */
	public String getKeyword() {
		return keyword;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setKeyword(java.lang.String)
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getKeywords()
	 */
	public EntityList getKeywords() {
		// After the first successful load, every call returns the same stored list object without
		// reloading.
		if (keywords == null)
			loadKeywords();
		return keywords;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setKeywords(de.norvovex.pmkernel.EntityList)
	 */
	public void setKeywords(EntityList keywords) {
		this.keywords = keywords;
	}

	protected abstract void loadKeywords();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getType()
	 */
	public String getType() {
		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setType(java.lang.String)
	 */
	public void setType(String type) {
		this.type = type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getScheduledFrom()
	 */
	public Date getScheduledFrom() {
		return scheduledFrom;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setScheduledFrom(java.util.Date)
	 */
	public void setScheduledFrom(Date scheduledFrom) {
		this.scheduledFrom = scheduledFrom;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getScheduledTo()
	 */
	public Date getScheduledTo() {
		return scheduledTo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setScheduledTo(java.util.Date)
	 */
	public void setScheduledTo(Date scheduledTo) {
		this.scheduledTo = scheduledTo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFoundDate()
	 */
	public Date getFoundDate() {
		return foundDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setFoundDate(java.util.Date)
	 */
	public void setFoundDate(Date foundDate) {
		this.foundDate = foundDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getSeverity()
	 */
	public String getSeverity() {
		return severity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setSeverity(java.lang.String)
	 */
	public void setSeverity(String severity) {
		this.severity = severity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getStatus()
	 */
	public String getStatus() {
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setStatus(java.lang.String)
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFoundVersionDate()
	 */
	public Date getFoundVersionDate() {
		return foundVersionDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setFoundVersionDate(java.util.Date)
	 */
	public void setFoundVersionDate(Date foundVersionDate) {
		this.foundVersionDate = foundVersionDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFoundVersion()
	 */
	public ModuleVersion getFoundVersion() {
		// Lazy read with the same rule as getModuleHead; foundVersionDate is never consulted or
		// filled here.
		if (foundVersion == null)
			loadFoundVersion();
		return foundVersion;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setFoundVersion(de.norvovex.pmkernel.ModuleVersion)
	 */
	public void setFoundVersion(ModuleVersion foundVersion) {
		this.foundVersion = foundVersion;
	}

	/**
	 * Must deliver its result through setFoundVersion, or getFoundVersion keeps returning null.
	 */
	protected abstract void loadFoundVersion();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFirstOccurrenceVersionDate()
	 */
	public Date getFirstOccurrenceVersionDate() {
		return firstOccurrenceVersionDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setFirstOccurrenceVersionDate(java.util.Date)
	 */
	public void setFirstOccurrenceVersionDate(Date firstOccurrenceVersionDate) {
		this.firstOccurrenceVersionDate = firstOccurrenceVersionDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFirstOccurrenceVersion()
	 */
	public ModuleVersion getFirstOccurrenceVersion() {
		if (firstOccurrenceVersion == null)
			loadFirstOccurrenceVersion();
		return firstOccurrenceVersion;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setFirstOccurrenceVersion(de.norvovex.pmkernel
	 * .ModuleVersion)
	 */
	public void setFirstOccurrenceVersion(ModuleVersion firstOccurrenceVersion) {
		this.firstOccurrenceVersion = firstOccurrenceVersion;
	}

	protected abstract void loadFirstOccurrenceVersion();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFixedVersionDate()
	 */
	public Date getFixedVersionDate() {
		return fixedVersionDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setFixedVersionDate(java.util.Date)
	 */
	public void setFixedVersionDate(Date fixedVersionDate) {
		this.fixedVersionDate = fixedVersionDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFixedVersion()
	 */
	public ModuleVersion getFixedVersion() {
		// Loads the fixed version only on the first read that finds the field null; a value set
		// earlier through setFixedVersion is returned as is, without loading.
		if (fixedVersion == null)
			loadFixedVersion();
		return fixedVersion;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setFixedVersion(de.norvovex.pmkernel.ModuleVersion
	 * )
	 */
	public void setFixedVersion(ModuleVersion fixedVersion) {
		this.fixedVersion = fixedVersion;
	}

	protected abstract void loadFixedVersion();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getDevelopers()
	 */
	public EntityList getDevelopers() {
		if (developers == null)
			loadDevelopers();
		return developers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setDevelopers(de.norvovex.pmkernel.EntityList
	 * )
	 */
	public void setDevelopers(EntityList developers) {
		this.developers = developers;
	}

	protected abstract void loadDevelopers();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getTesters()
	 */
	public EntityList getTesters() {
		if (testers == null)
			loadTesters();
		return testers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setTesters(de.norvovex.pmkernel.EntityList)
	 */
	public void setTesters(EntityList testers) {
		this.testers = testers;
	}

	protected abstract void loadTesters();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getDeveloper()
	 */
	public Employee getDeveloper() {
		// Same lazy rule for the single developer; it works independently of getDevelopers.
		if (developer == null)
			loadDeveloper();
		return developer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setDeveloper(de.norvovex.pmkernel.Employee)
	 */
	public void setDeveloper(Employee developer) {
		this.developer = developer;
	}

	protected abstract void loadDeveloper();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getTester()
	 */
	public Employee getTester() {
		if (tester == null)
			loadTester();
		return tester;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setTester(de.norvovex.pmkernel.Employee)
	 */
	public void setTester(Employee tester) {
		this.tester = tester;
	}

	protected abstract void loadTester();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getEstimatedEffort()
	 */
	public double getEstimatedEffort() {
		// Returns the stored value; 0.0 when never set, since there is no loader for numeric
		// fields.
		return estimatedEffort;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setEstimatedEffort(double)
	 */
	public void setEstimatedEffort(double estimatedEffort) {
		this.estimatedEffort = estimatedEffort;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getEstimatedCosts()
	 */
	public double getEstimatedCosts() {
		return estimatedCosts;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setEstimatedCosts(double)
	 */
	public void setEstimatedCosts(double estimatedCosts) {
		this.estimatedCosts = estimatedCosts;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getBenefit()
	 */
	public String getBenefit() {
		return benefit;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setBenefit(java.lang.String)
	 */
	public void setBenefit(String benefit) {
		this.benefit = benefit;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getProjects()
	 */
	public EntityList getProjects() {
		if (projects == null)
			loadProjects();
		return projects;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setProjects(de.norvovex.pmkernel.EntityList)
	 */
	public void setProjects(EntityList projects) {
		this.projects = projects;
	}

	protected abstract void loadProjects();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getJobs()
	 */
	public EntityList getJobs() {
		// Jobs are loaded on demand like projects; a loader that leaves the field null makes each
		// call retry.
		if (jobs == null)
			loadJobs();
		return jobs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setJobs(de.norvovex.pmkernel.EntityList)
	 */
	public void setJobs(EntityList jobs) {
		this.jobs = jobs;
	}

	protected abstract void loadJobs();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getRelatedTickets()
	 */
	public EntityList getRelatedTickets() {
		// Related tickets follow the same null-triggers-load rule as the other entity lists.
		if (relatedTickets == null)
			loadRelatedTickets();
		return relatedTickets;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setRelatedTickets(de.norvovex.pmkernel.
	 * EntityList)
	 */
	public void setRelatedTickets(EntityList relatedTickets) {
		this.relatedTickets = relatedTickets;
	}

	protected abstract void loadRelatedTickets();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getEntityType()
	 */
	public EntityType getEntityType() {
		// This is a fixed value, not a field, so every ticket reports TICKET unless a subclass
		// overrides this method; getCaption builds on it.
		return EntityType.TICKET;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getId()
	 */
	public String getId() {
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#setId(java.lang.String)
	 */
	public void setId(String id) {
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getCaption(boolean)
	 */
	public String getCaption(boolean includeType) {
		// With id "42", false gives " 42" (the separating space is kept, so the result has a
		// leading space), while true gives the type's toString, a space, then "42". A null id
		// appears as "null".
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Delegates to the cached address, so calling this is enough to create it; it matches
		// equals because both use the same address object.
		return getEntityAddress().hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Null fails the instanceof test and yields false. Any Entity implementation with an equal
		// address counts as equal, even one of another class.
		if (!(obj instanceof Entity))
			return false;
		return getEntityAddress().equals(((Entity) obj).getEntityAddress());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getEntityAddress()
	 */
	public EntityAddress getEntityAddress() {
		// The address is built once from this object and kept; a later setId does not replace the
		// cached instance.
		if (entityAddress == null)
			entityAddress = new EntityAddress(this);
		return entityAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Same as getCaption(true), so the text includes the entity type ahead of the id.
		return getCaption(true);
	}

	/**
	 * Must fill the field through setFoundBy; getFoundBy calls it only while foundBy is null.
	 */
	protected abstract void loadFoundBy();

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Ticket#getFoundBy()
	 */
	public Employee getFoundBy() {
		// Lazy read of the employee who found the ticket, following the same rule as the other
		// entity getters.
		if (foundBy == null)
			loadFoundBy();
		return foundBy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.Ticket#setFoundBy(de.norvovex.pmkernel.Employee)
	 */
	public void setFoundBy(Employee foundBy) {
		this.foundBy = foundBy;
	}
	
}
