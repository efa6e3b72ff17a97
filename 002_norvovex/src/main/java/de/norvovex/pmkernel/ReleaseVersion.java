package de.norvovex.pmkernel;

import java.util.Date;
import java.util.List;

/**
 * A single version of a release head, with validity, installation and licence data.
 */
public interface ReleaseVersion extends Entity
{

	public String getId();

	public void setId( String id );

	/**
	  * Returns the ReleaseHead.
	  * @return the ReleaseHead
	  */

	public ReleaseHead getReleaseHead();


	/**
	 * Sets the ReleaseHead.
	 * @param releaseHead the ReleaseHead
	 */
	public void setReleaseHead( ReleaseHead releaseHead );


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
	 * Returns the Version.
	 * @return the Version
	 */
	public String getVersionNumber();

	/**
	 * Sets the Version.
	 * @param str the Version
	 */
	public void setVersionNumber( String str );

	/**
	 * Returns the VersionDate.
	 * @return the VersionDate
	 */
	public Date getVersionDate();

	/**
	 * Sets the VersionDate.
	 * @param date the VersionDate
	 */
	public void setVersionDate( Date date );

	/**
	 * Returns the ValidFrom.
	 * @return the ValidFrom
	 */
	public Date getValidFrom();

	/**
	 * Sets the ValidFrom.
	 * @param date the ValidFrom
	 */
	public void setValidFrom( Date date );

	/**
	 * Returns the ValidTo.
	 * @return the ValidTo
	 */
	public Date getValidTo();

	/**
	 * Sets the ValidTo.
	 * @param date the ValidTo
	 */
	public void setValidTo( Date date );

	/**
	 * Returns the InstallationDate.
	 * @return the InstallationDate
	 */
	public Date getInstallationDate();

	/**
	 * Sets the InstallationDate.
	 * @param date the InstallationDate
	 */
	public void setInstallationDate( Date date );


	/**
	 * Returns the InstallationBy.
	 * @return the InstallationBy
	 */
	public EntityList getInstallationBy();

	/**
	 * Sets InstallationBy.
	 * @param installationBy the InstallationBy
	 */

	public void setInstallationBy( EntityList installationBy );

	/**
	 * Returns the InstallationType.
	 * @return the InstallationType
	 */
	public String getInstallationType();

	/**
	 * Sets the InstallationType.
	 * @param str the InstallationType
	 */
	public void setInstallationType( String str );

	/**
	 * Returns the LicenceAmount.
	 * @return the LicenceAmount
	 */
	public int getLicenceAmount();

	/**
	 * Sets the LicenceAmount.
	 * @param licenceAmount the LicenceAmount
	 */

	public void setLicenceAmount( int licenceAmount );

	/**
	 * Returns the LicenceBegin.
	 * @return the LicenceBegin
	 */
	public Date getLicenceBegin();

	/**
	 * Sets the LicenceBegin.
	 * @param date the LicenceBegin
	 */
	public void setLicenceBegin( Date date );

	/**
	 * Returns the LicenceEnd.
	 * @return the LicenceEnd
	 */
	public Date getLicenceEnd();

	/**
	 * Sets the LicenceEnd.
	 * @param date the LicenceEnd
	 */
	public void setLicenceEnd( Date date );


	/**
	 * Returns the ReleaseIndex.
	 * @return the ReleaseIndex
	 */
	public String getReleaseIndex();

	/**
	 * Sets the ReleaseIndex.
	 * @param releaseIndex the ReleaseIndex
	 */
	public void setReleaseIndex( String releaseIndex );


	/**
	 * Returns the Patch.
	 * @return the Patch
	 */
	public String getPatch();

	/**
	 * Sets the Patch.
	 * @param patch the Patch
	 */
	public void setPatch( String patch );


	/**
	 * Returns the Rules.
	 * @return the Rules
	 */
	public String getRules();

	/**
	 * Sets the Rules.
	 * @param rules the Rules
	 */
	public void setRules( String rules );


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
	 * Include and exclude lists of this version, kept apart as on the head.
	 */
	public EntityList getInclude();

	public void setInclude( EntityList include );

	public EntityList getExclude();

	public void setExclude( EntityList exclude );

	/**
	 * Module versions belonging to this version.
	 */
	public EntityList getModuleVersions();

	public void setModuleVersions( EntityList moduleVersions );

	/**
	 * Builds a module listing for this version; the element type is not fixed here.
	 */
	public List createModuleListing();

}
