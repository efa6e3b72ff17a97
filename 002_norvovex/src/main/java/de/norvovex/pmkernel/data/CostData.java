package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;

/**
 * In-memory base of Cost entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class CostData implements Cost {

    private String cost;

    public String getCost() {
        return cost;
    }

    public void setCost( String cost ) {
        this.cost = cost;
    }

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * Held apart from subcosts: setting a parent does not add this cost to the parent's list, and
     * setSubcosts does not set the parents of the listed costs.
     */
    private Cost parentCost;

    public Cost getParentCost() {
        return parentCost;
    }

    public void setParentCost( Cost parentCost ) {
        this.parentCost = parentCost;
    }

    /**
     * Null until setSubcosts is called, so callers must expect null rather than an empty list.
     */
    private EntityList subcosts;

    public EntityList getSubcosts() {
        return subcosts;
    }

    public void setSubcosts( EntityList subcosts ) {
        this.subcosts = subcosts;
    }

    private String datevCostAccount;

    public String getDatevCostAccount() {
        return datevCostAccount;
    }

    public void setDatevCostAccount( String datevCostAccount ) {
        this.datevCostAccount = datevCostAccount;
    }

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote( String note ) {
        this.note = note;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.COST;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // includeType false still yields a leading space, e.g. " 7". A null id prints as "null".
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Cached on the first call; a later setId does not make this build a new address.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // null fails instanceof and returns false; the other side may be any Entity type.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
