package de.norvovex.pmkernel;

import java.util.Date;

/**
 * A ticket such as an incident, feature or change request, with schedule, versions, staff and
 * effort attached; type, severity and status are free strings.
 */
public interface Ticket extends Entity {

    /**
     * Returns the ID.
     * 
     * This attribute is unique for the ticket and has no literal meaning.
     * 
     * @return the ID, or if the value isn't set or empty, the string representation of the entity Id.<BR>
     * Must not be null.
     */
    String getId(); 
    
    /**
     * Sets the ID.
     * 
     * @param aID
     *            the ID, or empty string for no ID.<BR>
     * Must not be null, blanks are trimmed.
     */
    void setId(String aID); 

    
    /**
     * Returns the module head.
     * 
     * @return the module head, could be null
     */
    ModuleHead getModuleHead();

    /**
     * Sets the module head.
     * 
     * @param aValue
     *            the module head
     */

    void setModuleHead(ModuleHead aValue);

    /**
     * Returns the name.
     * 
     * This attribute is a short name for the ticket and should not duplicate
     * the information in 'Long Name', which is used to add more supportive
     * information to the ticket.
     * 
     * @return the short name of the ticket, could be null
     */
    String getName();

    /**
     * Sets the name.
     * 
     * This attribute is a short name for the ticket and should not duplicate
     * the information in 'Long Name', which is used to add more supportive
     * information to the ticket.
     * 
     * @param aValue
     *            the short name of the ticket, could be null
     */
    void setName(String aValue);

    /**
     * Returns the long name.
     * 
     * 'Long Name' is used to provide extensive information on what is to be done
     * for the ticket.
     * 
     * @return the long name of the ticket, could be null
     */
    String getNameLong();

    /**
     * Sets the long name.
     * 
     * 'Long Name' is used to provide extensive information on what is to be done
     * for the ticket.
     * 
     * @param aValue
     *            the long name of the ticket, could be null
     */
    void setNameLong(String aValue);

    /**
     * Returns the description.
     * 
     * @return the description of the ticket, could be null
     */
    String getDescription();

    /**
     * Sets the description.
     * 
     * @param aValue
     *            the description of the ticket, could be null
     */
    void setDescription(String aValue);

    /**
     * Returns the second description.
     * 
     * @return the second description of the ticket, could be null
     */
    String getDescription2();

    /**
     * Sets the second description.
     * 
     * @param aValue
     *            the second description of the ticket, could be null
     */
    void setDescription2(String aValue);

    /**
     * Returns the third description.
     * 
     * @return the third description of the ticket, could be null
     */
    String getDescription3();

    /**
     * Sets the third description.
     * 
     * @param aValue
     *            the third description of the ticket, could be null
     */
    void setDescription3(String aValue);

    /**
     * Returns the fourth description.
     * 
     * @return the fourth description of the ticket, could be null
     */
    String getDescription4();

    /**
     * Sets the fourth description.
     * 
     * @param aValue
     *            the fourth description of the ticket, could be null
     */
    void setDescription4(String aValue);

	/**
	 * Get the keyword.
	 * 
	 */
	String getKeyword();

	/**
	 * Set the keyword.
	 * 
	 */
	public void setKeyword(String aValue);

	/**
	 * Get the keywords.
	 * 
	 */
	EntityList getKeywords();

    /**
     * Set the keywords.
     * 
     */
    public void setKeywords(EntityList aValue);
    
    /**
     * Returns the ticket type.
     * 
     * @return the type of the ticket like incident, new feature, or change request, could be null
     */
    String getType();

    /**
     * Sets the ticket type.
     * 
     * @param aTicketType
     *            the type of the ticket like incident, new feature, or change request, could be null
     */
    void setType(String aTicketType);

    /**
     * Returns the starting date.
     * 
     * @return the starting date of the ticket, could be null
     */
    Date getScheduledFrom();

    /**
     * Sets the starting date.
     * 
     * @param aValue
     *            the starting date of the ticket, could be null
     */
    void setScheduledFrom(Date aValue);

    /**
     * Returns the date to be finished.
     * 
     * @return the date to be finished of the ticket, could be null
     */
    Date getScheduledTo();

    /**
     * Sets the date to be finished.
     * 
     * @param aValue
     *            the date to be finished of the ticket, could be null
     */
    void setScheduledTo(Date aValue);

    /**
     * Returns the employee who found the problem.
     * 
     * @return the employee who found the problem, could be null
     */
    Employee getFoundBy();

    /**
     * Sets the employee who found the problem.
     * 
     * @param aValue
     *            the employee who found the problem, could be null
     */
    void setFoundBy(Employee aValue);

	/**
	 * Returns the date when the problem was found.
	 * 
	 * @return the date when the problem was found
	 */
	Date getFoundDate();

    /**
     * Sets the date when the problem was found.
     * 
     * @param aValue
     *            the date when the problem was found
     */
    void setFoundDate(Date aValue);

    /**
     * Returns the severity.
     * 
     * @return the severity of the problem, could be null
     */
    String getSeverity();

    /**
     * Sets the severity.
     * 
     * @param aSeverity
     *            the severity of the problem, could be null
     */
    void setSeverity(String aSeverity);

    /**
     * Returns the ticket status.
     * 
     * @return the status of the ticket, could be null
     */
    String getStatus();

    /**
     * Sets the ticket status.
     * 
     * @param aStatus
     *            the status of the ticket, could be null
     */
    void setStatus(String aStatus);
    
    /**
     * The version in which the problem was found, with its own date, which is held separately from
     * the found date of the problem itself.
     */
    Date getFoundVersionDate();
    void setFoundVersionDate(Date aValue);
    ModuleVersion getFoundVersion();
    void setFoundVersion(ModuleVersion aValue);

    Date getFirstOccurrenceVersionDate();
    void setFirstOccurrenceVersionDate(Date aValue);
    /**
     * The first-occurrence version and its date are held separately from the found and fixed
     * versions.
     */
    ModuleVersion getFirstOccurrenceVersion();
    void setFirstOccurrenceVersion(ModuleVersion aValue);

    /**
     * The version holding the fix, again with a separate date.
     */
    Date getFixedVersionDate();
    void setFixedVersionDate(Date aValue);
    ModuleVersion getFixedVersion();
    void setFixedVersion(ModuleVersion aValue);

    /**
     * The lists of developers and testers sit beside the single developer and tester set below;
     * the single ones are held as their own attributes.
     */
    EntityList getDevelopers();
    void setDevelopers(EntityList aValue);

    EntityList getTesters();
    void setTesters(EntityList aValue);

    Employee getDeveloper();
    void setDeveloper(Employee aValue);

    Employee getTester();
    void setTester(Employee aValue);

    /**
     * Estimated effort and costs are plain doubles; the unit is not fixed by this interface.
     */
    double getEstimatedEffort();
    void setEstimatedEffort(double aValue);

    double getEstimatedCosts();
    void setEstimatedCosts(double aValue);

    /**
     * Benefit is free text describing what resolving the ticket is worth.
     */
    String getBenefit();
    void setBenefit(String aValue);

    /**
     * Projects the ticket belongs to; a ticket may span several projects.
     */
    EntityList getProjects();
    void setProjects(EntityList aValue);

    /**
     * Retrieve all jobs attached to a ticket.
     *
     * @return the list itself, could be an empty list, but not null.
     */
    EntityList getJobs();

    /**
     * Set the jobs attached to a ticket.
     *
     * @param aValue
     *            the list of jobs.
     */
    void setJobs(EntityList aValue);
    /**
     * Tickets linked to this one, in the same list type as the jobs.
     */
    EntityList getRelatedTickets();

    /**
     * Set the related tickets for a ticket.
     *
     * @param aValue
     *            the list of related tickets.
     */
    void setRelatedTickets(EntityList aValue);

}
