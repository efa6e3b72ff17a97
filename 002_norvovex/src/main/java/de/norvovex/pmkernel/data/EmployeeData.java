package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import java.util.Date;

/**
 * In-memory base of Employee entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class EmployeeData implements Employee {

    /**
     * Not read by getEntityAddress here, so changing it does not alter equality or the hash code.
     */
    private Date trackingRestriction;

    public Date getTrackingRestriction() {
        return trackingRestriction;
    }

    public void setTrackingRestriction( Date trackingRestriction ) {
        this.trackingRestriction = trackingRestriction;
    }

    private Date trackingRestrictionPrev;

    public Date getTrackingRestrictionPrev() {
        return trackingRestrictionPrev;
    }

    public void setTrackingRestrictionPrev( Date trackingRestrictionPrev ) {
        this.trackingRestrictionPrev = trackingRestrictionPrev;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.EMPLOYEE;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Built on the first call only and then kept; this method never rebuilds it.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // Any Entity passes, not only this class, so an object of another Entity type is equal
        // when its address is equal. A null argument fails this test and gives false.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
