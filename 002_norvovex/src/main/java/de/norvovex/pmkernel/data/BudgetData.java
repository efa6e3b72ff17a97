package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Project;
import java.util.Date;

/**
 * In-memory base of Budget entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class BudgetData implements Budget {

    private Date begin;

    public Date getBegin() {
        return begin;
    }

    public void setBegin( Date begin ) {
        this.begin = begin;
    }

    private Date end;

    public Date getEnd() {
        return end;
    }

    public void setEnd( Date end ) {
        this.end = end;
    }

    private Project project;

    /**
     * The project the budget belongs to, as handed in by the project that loaded it.
     */
    public Project getProject() {
        return project;
    }

    public void setProject( Project project ) {
        this.project = project;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.BUDGET;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // Without the type, the caption starts with a space, e.g. " 42" for id "42". A null id
        // prints as "null".
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Built lazily on first use.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        // Both hashCode and equals depend on the entity address, which keeps them consistent with
        // each other.
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // Any Entity with an equal address counts as equal, not only budgets. A null argument
        // gives false here.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
