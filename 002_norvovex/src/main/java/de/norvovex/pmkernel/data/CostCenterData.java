package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import java.util.Date;

/**
 * In-memory base of CostCenter entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class CostCenterData implements CostCenter {

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    private String bookingID;

    public String getBookingID() {
        return bookingID;
    }

    public void setBookingID( String bookingID ) {
        this.bookingID = bookingID;
    }

    /**
     * Stored and returned as the same Date object, not a copy. Nothing here checks it against
     * validEndDate, and either date may be null.
     */
    private Date validBeginDate;

    public Date getValidBeginDate() {
        return validBeginDate;
    }

    public void setValidBeginDate( Date validBeginDate ) {
        this.validBeginDate = validBeginDate;
    }

    private Date validEndDate;

    public Date getValidEndDate() {
        return validEndDate;
    }

    public void setValidEndDate( Date validEndDate ) {
        this.validEndDate = validEndDate;
    }

    private String shortText;

    public String getShortText() {
        return shortText;
    }

    public void setShortText( String shortText ) {
        this.shortText = shortText;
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
        return EntityType.COST_CENTER;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // The space is added in both cases, so with includeType false the caption still starts
        // with one: id "42" gives " 42". A null id shows as "null".
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Built only on the first call and never replaced, so hashCode and equals use the same
        // address object for the life of this entity.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // Also false for null. Any Entity implementation is accepted, so equality depends only on
        // the addresses, not on the class.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
