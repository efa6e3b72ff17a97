/*
 * Holds a portfolio's id and its project list, which a subclass loads the first time getProjects
 * finds it null; equality and hash code go through an entity address built once on first use.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Portfolio;

public abstract class PortfolioData implements Portfolio {

    
    public EntityType getEntityType() {
        return EntityType.PORTFOLIO;
    }

    private EntityList projects;

    /**
     * Calls loadProjects only while the list is null, so setProjects beforehand skips loading and
     * setProjects(null) makes the next call load again.
     */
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

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

  

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        return getEntityAddress().equals( ((Entity) obj).getEntityAddress() );
    }

    private EntityAddress entityAddress;

    public EntityAddress getEntityAddress() {
        if (entityAddress == null) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

}
