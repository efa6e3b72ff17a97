package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;

/**
 * In-memory base of Currency entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class CurrencyData implements Currency {

    private String printConstant;

    public String getPrintConstant() {
        return printConstant;
    }

    public void setPrintConstant( String printConstant ) {
        this.printConstant = printConstant;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.CURRENCY;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // The space is always there; without the type, id "5" gives " 5", and a null id gives "
        // null".
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Created on the first call only, then shared by hashCode and equals.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // False for null; otherwise only the two addresses are compared.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
