/*
 * Holds an occupation's name, description, note and three hourly prices, and caches its parent and
 * sub-occupations, which subclasses load on demand. The relation getters call their abstract
 * loaders only while the cached field is null; the parent getter first returns null for a top
 * occupation without loading. Equality and hash code go through one entity address built on first
 * use.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Occupation;

public abstract class OccupationData implements Occupation {

    
    private String occupation;

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Three separate hourly rates held as given; none is derived from another here.
     */
    private double hourlyPrice;

    public double getHourlyPrice() {
        return hourlyPrice;
    }

    public void setHourlyPrice(double hourlyPrice) {
        this.hourlyPrice = hourlyPrice;
    }

    private double hourlyPriceInternal;

    public double getHourlyPriceInternal() {
        return hourlyPriceInternal;
    }

    public void setHourlyPriceInternal(double hourlyPriceInternal) {
        this.hourlyPriceInternal = hourlyPriceInternal;
    }

    private double hourlyPriceProduction;

    public double getHourlyPriceProduction() {
        return hourlyPriceProduction;
    }

    public void setHourlyPriceProduction(double hourlyPriceProduction) {
        this.hourlyPriceProduction = hourlyPriceProduction;
    }

    private Occupation parentOccupation;

    /**
     * Returns null for a top occupation even when a parent was set, and only otherwise loads the
     * parent if none is cached yet.
     */
    public Occupation getParentOccupation() {
        if ( getIsTopOccupation() ) {
            return null;
        }
        if ( parentOccupation == null ) {
            loadParentOccupation();
        }
        return parentOccupation;
    }

    /**
     * Raw cached parent for subclasses: no top check and no loading, so it returns null until a
     * parent was set or loaded.
     */
    protected Occupation getParentOccupationRef() {
        return parentOccupation;
    }

    public void setParentOccupation( Occupation parentOccupation ) {
        this.parentOccupation = parentOccupation;
    }

    protected abstract void loadParentOccupation();

    private EntityList subOccupations;

    /**
     * Loaded on first access like the parent; setting null makes the next call load again.
     */
    public EntityList getSubOccupations() {
        if ( subOccupations == null ) {
            loadSubOccupations();
        }
        return subOccupations;
    }

    public void setSubOccupations( EntityList subOccupations ) {
        this.subOccupations = subOccupations;
    }

    protected abstract void loadSubOccupations();

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }


    public EntityType getEntityType() {
        return EntityType.OCCUPATION;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Type string, a space and the id; without the type the result still begins with the space.
     */
    public String getCaption(boolean includeType) {
        return ( includeType ? getEntityType().toString() : "" )
               + " " + getId();
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    /**
     * Equal when the entity addresses are equal; the argument is cast to Entity first.
     */
    public boolean equals( Object obj ) {
        return getEntityAddress().equals( ((Entity) obj).getEntityAddress() );
    }

    private EntityAddress entityAddress;

    /**
     * Created from this object once and reused for hashCode and equals.
     */
    public EntityAddress getEntityAddress() {
        if (entityAddress == null) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public String toString() {
        return getCaption(true);
    }

}
