/*
 * Declares a release version record that belongs to a release head and carries version, validity,
 * installation and licence data, plus raw collections of projects, jobs, include and exclude items
 * and module versions. Each property uses the five-member group of default constant, getter,
 * setter, getNull_ query and setNull_ call. Only the ReleaseHead getter declares
 * DataNotFoundException. Dates are java.util.Date values with null defaults, and the one count,
 * LicenceAmount, is an int defaulting to 0.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface ReleaseVersion extends Entity {

    String DEFAULT_Id = null;
    public String getId ();
    public void setId ( String value );
    public boolean getNull_Id();
    public void setNull_Id();

    /**
     * ReleaseHead is typed Entity even though a ReleaseHead interface exists, so the setter
     * accepts any Entity and code reading it must check and cast before calling ReleaseHead
     * methods.
     */
    Entity DEFAULT_ReleaseHead = null;
    public Entity getReleaseHead () throws DataNotFoundException;
    public void setReleaseHead (Entity value);
    public boolean getNull_ReleaseHead();
    public void setNull_ReleaseHead();

    String DEFAULT_Name = null;
    public String getName ();
    public void setName ( String value );
    public boolean getNull_Name();
    public void setNull_Name();

    String DEFAULT_Description = null;
    public String getDescription ();
    public void setDescription ( String value );
    public boolean getNull_Description();
    public void setNull_Description();

    /**
     * VersionNumber is a String, so comparing versions as text can misorder them: with
     * String.compareTo, "1.10" sorts before "1.9" because '1' comes before '9'.
     */
    String DEFAULT_VersionNumber = null;
    public String getVersionNumber ();
    public void setVersionNumber ( String value );
    public boolean getNull_VersionNumber();
    public void setNull_VersionNumber();

    Date DEFAULT_VersionDate = null;
    public Date getVersionDate ();
    public void setVersionDate ( Date value );
    public boolean getNull_VersionDate();
    public void setNull_VersionDate();

    /**
     * ValidFrom and ValidTo are independent dates with null defaults; the interface does not
     * require ValidFrom to come before ValidTo, so callers that test a date against the range must
     * handle either end being unset.
     */
    Date DEFAULT_ValidFrom = null;
    public Date getValidFrom ();
    public void setValidFrom ( Date value );
    public boolean getNull_ValidFrom();
    public void setNull_ValidFrom();

    Date DEFAULT_ValidTo = null;
    public Date getValidTo ();
    public void setValidTo ( Date value );
    public boolean getNull_ValidTo();
    public void setNull_ValidTo();

    Date DEFAULT_InstallationDate = null;
    public Date getInstallationDate ();
    public void setInstallationDate ( Date value );
    public boolean getNull_InstallationDate();
    public void setNull_InstallationDate();

    /**
     * InstallationBy is a raw Collection rather than a single reference, so a version can list
     * several installers, and the element type is left to the code that fills it.
     */
    Collection DEFAULT_InstallationBy = null;
    public Collection getInstallationBy ();
    public void setInstallationBy ( Collection value );
    public boolean getNull_InstallationBy();
    public void setNull_InstallationBy();

    String DEFAULT_InstallationType = null;
    public String getInstallationType ();
    public void setInstallationType ( String value );
    public boolean getNull_InstallationType();
    public void setNull_InstallationType();

    /**
     * LicenceAmount is a primitive int, so getLicenceAmount can't return null and an unset value
     * reads as 0 unless getNull_LicenceAmount is checked.
     */
    int DEFAULT_LicenceAmount = 0;
    public int getLicenceAmount ();
    public void setLicenceAmount ( int value );
    public boolean getNull_LicenceAmount();
    public void setNull_LicenceAmount();

    /**
     * LicenceBegin and LicenceEnd are independent Date properties; the interface does not tie
     * their order to each other or to ValidFrom and ValidTo.
     */
    Date DEFAULT_LicenceBegin = null;
    public Date getLicenceBegin ();
    public void setLicenceBegin ( Date value );
    public boolean getNull_LicenceBegin();
    public void setNull_LicenceBegin();

    Date DEFAULT_LicenceEnd = null;
    public Date getLicenceEnd ();
    public void setLicenceEnd ( Date value );
    public boolean getNull_LicenceEnd();
    public void setNull_LicenceEnd();

    String DEFAULT_ReleaseIndex = null;
    public String getReleaseIndex ();
    public void setReleaseIndex ( String value );
    public boolean getNull_ReleaseIndex();
    public void setNull_ReleaseIndex();

    String DEFAULT_Patch = null;
    public String getPatch ();
    public void setPatch ( String value );
    public boolean getNull_Patch();
    public void setNull_Patch();

    String DEFAULT_Rules = null;
    public String getRules ();
    public void setRules ( String value );
    public boolean getNull_Rules();
    public void setNull_Rules();

    Collection DEFAULT_Projects = null;
    public Collection getProjects ();
    public void setProjects ( Collection value );
    public boolean getNull_Projects();
    public void setNull_Projects();

    Collection DEFAULT_Jobs = null;
    public Collection getJobs ();
    public void setJobs ( Collection value );
    public boolean getNull_Jobs();
    public void setNull_Jobs();

    /**
     * Include and Exclude repeat the same property names as on ReleaseHead but are separate
     * properties here; the interface defines no link between the version's lists and its head's
     * lists.
     */
    Collection DEFAULT_Include = null;
    public Collection getInclude ();
    public void setInclude ( Collection value );
    public boolean getNull_Include();
    public void setNull_Include();

    Collection DEFAULT_Exclude = null;
    public Collection getExclude ();
    public void setExclude ( Collection value );
    public boolean getNull_Exclude();
    public void setNull_Exclude();

    Collection DEFAULT_ModuleVersions = null;
    public Collection getModuleVersions ();
    public void setModuleVersions ( Collection value );
    public boolean getNull_ModuleVersions();
    public void setNull_ModuleVersions();

}
