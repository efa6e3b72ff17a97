/*
 * Holds a module head's plain attributes and caches its related entities, which subclasses load on
 * demand. Each relation getter, from keywords to versions, calls its abstract load method only
 * while the cached field is null and then returns the field, so a loader is expected to store its
 * result through the setter or the protected field. Calling a setter first skips loading, and
 * setting null makes the next get load again. Equality and hash code both go through one entity
 * address that is built on first use and then reused.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ModuleHead;

import java.util.SortedSet;

public abstract class ModuleHeadData implements ModuleHead {

    
    private String name;
    
    public String getName() {
        return name;
    }
    
    public void setName( String name ) {
        this.name = name;
    }

    private String description;
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription( String description ) {
        this.description = description;
    }

    private String type;
    
    public String getType() {
        return type;
    }
    
    public void setType( String type ) {
        this.type = type;
    }

    /**
     * Cached keyword list; null means not yet loaded, so a loader that leaves it null makes every
     * getKeywords call load again.
     */
    private EntityList keywords;

    public EntityList getKeywords() {
        if ( keywords == null ) {
            loadKeywords();
        }
        return keywords;
    }

    public void setKeywords( EntityList keywords ) {
        this.keywords = keywords;
    }

    /**
     * Called by getKeywords while the field is null; the getter returns whatever the field holds
     * afterwards, so the implementation has to fill it, for example through setKeywords.
     */
    protected abstract void loadKeywords();

    private ModuleHead parent;

    /**
     * No top-level check comes first, so while the parent stays null each call runs loadParent
     * again.
     */
    public ModuleHead getParent() {
        if ( parent == null ) {
            loadParent();
        }
        return parent;
    }

    public void setParent( ModuleHead parent ) {
        this.parent = parent;
    }

    protected abstract void loadParent();

    private EntityList subModules;

    public EntityList getSubModules() {
        if ( subModules == null ) {
            loadSubModules();
        }
        return subModules;
    }

    public void setSubModules( EntityList subModules ) {
        this.subModules = subModules;
    }

    protected abstract void loadSubModules();

    private EntityList informed;

    public EntityList getInformed() {
        if ( informed == null ) {
            loadInformed();
        }
        return informed;
    }

    public void setInformed( EntityList informed ) {
        this.informed = informed;
    }

    protected abstract void loadInformed();

    private EntityList developers;

    public EntityList getDevelopers() {
        if ( developers == null ) {
            loadDevelopers();
        }
        return developers;
    }

    public void setDevelopers( EntityList developers ) {
        this.developers = developers;
    }

    protected abstract void loadDevelopers();

    private EntityList testers;

    public EntityList getTesters() {
        if ( testers == null ) {
            loadTesters();
        }
        return testers;
    }

    public void setTesters( EntityList testers ) {
        this.testers = testers;
    }

    protected abstract void loadTesters();

    private EntityList approvers;

    public EntityList getApprovers() {
        if ( approvers == null ) {
            loadApprovers();
        }
        return approvers;
    }

    public void setApprovers( EntityList approvers ) {
        this.approvers = approvers;
    }

    protected abstract void loadApprovers();

    private EntityList projects;

    public EntityList getProjects() {
        if ( projects == null ) {
            loadProjects();
        }
        return projects;
    }

    public void setProjects( EntityList projects ) {
        this.projects = projects;
    }

    protected abstract void loadProjects();

    private EntityList dependentModuleHeads;

    public EntityList getDependentModuleHeads() {
        if ( dependentModuleHeads == null ) {
            loadDependentModuleHeads();
        }
        return dependentModuleHeads;
    }

    public void setDependentModuleHeads( EntityList dependentModuleHeads ) {
        this.dependentModuleHeads = dependentModuleHeads;
    }

    protected abstract void loadDependentModuleHeads();

    private EntityList dependsOnModuleHeads;

    public EntityList getDependsOnModuleHeads() {
        if ( dependsOnModuleHeads == null ) {
            loadDependsOnModuleHeads();
        }
        return dependsOnModuleHeads;
    }

    public void setDependsOnModuleHeads( EntityList dependsOnModuleHeads ) {
        this.dependsOnModuleHeads = dependsOnModuleHeads;
    }

    protected abstract void loadDependsOnModuleHeads();

    private EntityList jobs;

    public EntityList getJobs() {
        if ( jobs == null ) {
            loadJobs();
        }
        return jobs;
    }

    public void setJobs( EntityList jobs ) {
        this.jobs = jobs;
    }

    protected abstract void loadJobs();

    private EntityList tickets;

    public EntityList getTickets() {
        if ( tickets == null ) {
            loadTickets();
        }
        return tickets;
    }

    public void setTickets( EntityList tickets ) {
        this.tickets = tickets;
    }

    protected abstract void loadTickets();

    private String obtainingMode;

    public String getObtainingMode() {
        return obtainingMode;
    }

    public void setObtainingMode(String obtainingMode) {
        this.obtainingMode = obtainingMode;
    }

    private Customer supplier;

    public Customer getSupplier() {
        if ( supplier == null ) {
            loadSupplier();
        }
        return supplier;
    }

    public void setSupplier( Customer supplier ) {
        this.supplier = supplier;
    }

    protected abstract void loadSupplier();

    /**
     * Plain number, not derived from the versions set; it is 0 until set.
     */
    private int currentVersionNumber;

    public int getCurrentVersionNumber() {
        return currentVersionNumber;
    }

    public void setCurrentVersionNumber(int currentVersionNumber) {
        this.currentVersionNumber = currentVersionNumber;
    }

    /**
     * Protected, unlike the other cached fields of this class, so loadVersions in a subclass can
     * assign the sorted set directly instead of through setVersions; null still means not loaded.
     */
    protected SortedSet versions;

    public SortedSet getVersions() {
        if ( versions == null ) {
            loadVersions();
        }
        return versions;
    }

    public void setVersions( SortedSet versions ) {
        this.versions = versions;
    }

    protected abstract void loadVersions();

    /**
     * Fixed type used by getCaption and so by toString.
     */
    public EntityType getEntityType() {
        return EntityType.MODULE_HEAD;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Joins the type's string form, a space and the id; with includeType false the empty prefix
     * still leaves the leading space before the id.
     */
    public String getCaption(boolean includeType) {
        return ( includeType ? getEntityType().toString() : "" )
                + " " + getId();
    }

    /**
     * Hash and equality both delegate to the entity address, so module heads with equal addresses
     * count as the same key in maps and sets.
     */
    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    /**
     * Compares with the other object's entity address after casting it to Entity, so the argument
     * is expected to be an Entity.
     */
    public boolean equals( Object obj ) {
        return getEntityAddress().equals( ((Entity) obj).getEntityAddress() );
    }

    private EntityAddress entityAddress;

    /**
     * Built once from this object on the first call and reused by hashCode and equals afterwards.
     */
    public EntityAddress getEntityAddress() {
        if (entityAddress == null) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    /**
     * Same text as getCaption(true).
     */
    public String toString() {
        return getCaption(true);
    }

}
