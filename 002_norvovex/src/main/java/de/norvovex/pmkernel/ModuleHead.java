package de.norvovex.pmkernel;

import java.util.List;
import java.util.SortedSet;

/**
 * Head of a module. Is not the module itself, but collects module-wide
 * information and links to versions which are the module itself
 */
public interface ModuleHead extends Entity {
    public String getId();
    public void setId( String id );

    public String getName();
    public void setName(String name);

    public String getDescription();
    public void setDescription(String description);

    public String getType();
    public void setType(String type);

    /**
     * Untyped lists; callers cast each element themselves.
     */
    public EntityList getKeywords();
    public void setKeywords(EntityList keywords);

    /**
     * Parent and subModules make up a tree, which findSubModulesDeep walks.
     */
    public ModuleHead getParent();
    public void setParent(ModuleHead parent);

    public EntityList getSubModules();
    public void setSubModules(EntityList subModules);

    public EntityList getInformed();
    public void setInformed(EntityList informed);

    public EntityList getDevelopers();
    public void setDevelopers(EntityList developers);

    public EntityList getTesters();
    public void setTesters(EntityList testers);

    EntityList getApprovers();
    void setApprovers( EntityList approvers );

    public EntityList getProjects();
    public void setProjects(EntityList projects);

    public EntityList getDependentModuleHeads();
    public void setDependentModuleHeads(EntityList dependentModuleHeads);

    public EntityList getDependsOnModuleHeads();
    public void setDependsOnModuleHeads(EntityList dependsOnModuleHeads);

    public EntityList getJobs();
    public void setJobs(EntityList jobs);

    public EntityList getTickets();
    public void setTickets(EntityList tickets);

    public String getObtainingMode();
    public void setObtainingMode(String obtainingMode);

    public Customer getSupplier();
    public void setSupplier(Customer supplier);

    /**
     * Related to the versions set; findCurrentReleaseVersion decides by versionNumber, not by this
     * value.
     */
    public int getCurrentVersionNumber();
    public void setCurrentVersionNumber(int currentVersionNumber);

    /**
     * Sorted set, so the element type has to be comparable or come with a comparator.
     */
    public SortedSet getVersions();
    public void setVersions(SortedSet versions);

    /**
     * Findet rekursiv alle Sub-Module dieses Moduls und hängt sie an die
     * Liste
     * @param modules
     */
    public void findSubModulesDeep( List modules );

    /**
     * Returns the last version defined, determined by versionNumber.
     * This is not necessarily the planned next target version.
     */
    public ModuleVersion findCurrentReleaseVersion();

    /**
     * Try to find a developer-Version
     */
    public ModuleVersion findCurrentDeveloperVersion();

    /**
     * Returns the assigned versions in descending order.
     */
    public SortedSet getAssignedVersions();
}
