package de.norvovex.pmkernel;

import java.util.List;

/**
 * Release definition of a customer, with parent, sub releases, versions and linked projects and
 * jobs.
 */
public interface ReleaseHead extends Entity
{

	public String getId();

	public void setId( String id );
	/**
	 * Returns the name.
	 * @return the name
	 */

	public String getName();

	/**
	 * Sets the name.
	 * @param name the name
	 */

	public void setName( String name );

	/**
	 * Returns the description.
	 * @return the description
	 */

	public String getDescription();

	/**
	 * Sets the description.
	 * @param description the description
	 */

	public void setDescription( String description );

	/**
	 * Returns the customer.
	 * @return the customer
	 */

	public Customer getCustomer();

	/**
	 *
	 * Sets the customer
	 * @param customer the customer
	 */

	public void setCustomer( Customer customer );

	/**
	 * Returns the parent.
	 * @return the parent
	 */

	public ReleaseHead getParent();

	/**
	 * Sets the parent.
	 * @param parent the parent
	 */
	public void setParent( ReleaseHead parent );

	/**
	 * Include and exclude lists are kept apart; nothing here says how they are combined.
	 */
	public EntityList getInclude();

	public void setInclude( EntityList include );

	public EntityList getExclude();

	public void setExclude( EntityList exclude );

	/**
	 * Returns the subreleases.
	 * @return the sub releases
	 */
	public EntityList getSubReleases();

	/**
	 * Sets the sub releases.
	 * @param subReleases the subreleases
	 */
	public void setSubReleases( EntityList subReleases );

	/**
	 * Returns the OperatingSystem.
	 * @return the OperatingSystem
	 */
	public String getOperatingSystem();

	/**
	 * Sets the OperatingSystem.
	 * @param operatingSystem the OperatingSystem
	 */

	public void setOperatingSystem( String operatingSystem );


	/**
	 * Returns the Database.
	 * @return the Database
	 */

	public String getDatabase();

	/**
	 * Sets the Database.
	 * @param database the Database
	 */

	public void setDatabase( String database );

	/**
	 * Returns the Projects.
	 * @return the Projects
	 */

	public EntityList getProjects();

	/**
	 * Sets the Projects.
	 * @param projects the Projects
	 */

	public void setProjects( EntityList projects );

	/**
	 * Returns the Jobs.
	 * @return the Jobs
	 */

	public EntityList getJobs();

	/**
	 * Sets the Jobs.
	 * @param jobs the Jobs
	 */

	public void setJobs( EntityList jobs );

	/**
	 * Versions of this release.
	 */
	public EntityList getVersions();

	public void setVersions( EntityList versions );

	/**
	 * Builds a module listing; the element type is not fixed by this interface.
	 */
	public List createModuleListing();

}
