/*
 * Declares a release head record made of identity and text fields, a customer, a parent release
 * head, and several raw collections of related items. Each property follows the five-member
 * pattern of default, getter, setter, getNull_ query and setNull_ call. Only the Customer and
 * Parent getters declare DataNotFoundException; the collection getters declare nothing, so reading
 * them has no declared failure.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface ReleaseHead extends Entity {
    String DEFAULT_Id = null;
    public String getId ();
    public void setId ( String value );
    public boolean getNull_Id();
    public void setNull_Id();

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

    Customer DEFAULT_Customer = null;
    public Customer getCustomer () throws DataNotFoundException;
    public void setCustomer (Customer value);
    public boolean getNull_Customer();
    public void setNull_Customer();

    /**
     * Parent is typed ReleaseHead, not Entity, so the compiler keeps this link to the same
     * interface, and heads can chain upward through repeated getParent calls.
     */
    ReleaseHead DEFAULT_Parent = null;
    public ReleaseHead getParent () throws DataNotFoundException;
    public void setParent (ReleaseHead value);
    public boolean getNull_Parent();
    public void setNull_Parent();

    /**
     * Include and Exclude are separate raw collections; the interface does not say which one wins
     * if an item appears in both, so that rule belongs to the code that reads them.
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

    /**
     * SubReleases is stored as its own collection and is not derived here from Parent, so the two
     * directions of the hierarchy stay in step only if the writing code updates both.
     */
    Collection DEFAULT_SubReleases = null;
    public Collection getSubReleases ();
    public void setSubReleases ( Collection value );
    public boolean getNull_SubReleases();
    public void setNull_SubReleases();

    /**
     * OperatingSystem and Database are free Strings with null defaults; no set of allowed values
     * is declared here.
     */
    String DEFAULT_OperatingSystem = null;
    public String getOperatingSystem ();
    public void setOperatingSystem ( String value );
    public boolean getNull_OperatingSystem();
    public void setNull_OperatingSystem();

    String DEFAULT_Database = null;
    public String getDatabase ();
    public void setDatabase ( String value );
    public boolean getNull_Database();
    public void setNull_Database();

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

    Collection DEFAULT_Versions = null;
    public Collection getVersions ();
    public void setVersions ( Collection value );
    public boolean getNull_Versions();
    public void setNull_Versions();

}
