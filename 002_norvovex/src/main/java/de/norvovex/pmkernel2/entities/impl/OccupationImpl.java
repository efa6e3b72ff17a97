/*
 * Implements the Occupation entity by delegating every property to the inherited data object,
 * which is keyed by string names. The four constructors differ only in where that holder comes
 * from: one passed in, one wrapping a Document, a new SimpleNamedDataSupport, or the one returned
 * by another entity's getData. Each property has a getter, a setter and a getNull_/setNull_ pair,
 * all calling the matching data method with the same literal key; the keys equal the values of the
 * OccupationFields constants. The identity is not a separate field: getId and setId read and write
 * the Occupation value.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Occupation;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/**
 *
 * Implementation class for Occupation
 */
public class OccupationImpl extends AbstractEntityImpl implements Occupation {

    /**
     * A new entity inside a datastore.
     *
     * @param realm The namespace of this entity
     * @param data The datastore for this entity
     */
    public OccupationImpl( EntityRealm realm, NamedDataSupport data ) {
        // Passes the OCCUPATION realm type and the name "Occupation" to the superclass along with
        // the given holder; all four constructors use this same pair.
        super( realm, PMKernelEntityRealmType.OCCUPATION, data, "Occupation" );
    }

    /**
     * A persistent entity within a datastore.
     *
     * @param realm The namespace of this entity
     * @param document The datastore for this entity
     */
    public OccupationImpl( EntityRealm realm, Document document ) {
        // The cast requires realm to be an AbstractEntityRealm. Any other EntityRealm
        // implementation makes this constructor throw ClassCastException before the superclass
        // constructor runs.
        super( realm, PMKernelEntityRealmType.OCCUPATION, new DocumentNamedDataSupport( ( AbstractEntityRealm ) realm, document ), "Occupation" );
    }

    /**
     * A new entity independent of a datastore.
     *
     * @param realm The namespace of this entity
     */
    public OccupationImpl( EntityRealm realm ) {
        // Each instance gets its own new SimpleNamedDataSupport, so at creation it shares no
        // holder with another entity.
        super( realm, PMKernelEntityRealmType.OCCUPATION, new SimpleNamedDataSupport(), "Occupation" );
    }

    /**
     * An entity sharing an existing entity's data.
     *
     * @param realm The namespace of this entity
     * @param entity The entity whose data is used
     */
    public OccupationImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        // entity must not be null, since getData is called on it before the superclass constructor
        // runs.
        super( realm, PMKernelEntityRealmType.OCCUPATION, entity.getData(), "Occupation" );
    }


    @Override
    public String getOccupation() {
        return data.stringValue( "Occupation" );
    }

    @Override
    public void setOccupation( String value ) {
        data.setValue( "Occupation", value );
    }

    @Override
    public boolean getNull_Occupation() {
        return data.getNull( "Occupation" );
    }

    @Override
    public void setNull_Occupation() {
        data.setNull( "Occupation" );
    }

    @Override
    public String getDescription() {
        return data.stringValue( "Description" );
    }

    @Override
    public void setDescription( String value ) {
        data.setValue( "Description", value );
    }

    @Override
    public boolean getNull_Description() {
        return data.getNull( "Description" );
    }

    @Override
    public void setNull_Description() {
        data.setNull( "Description" );
    }

    @Override
    public double getHourlyPrice() {
        // Returns a primitive double, so the result for an unset price comes from
        // data.doubleValue. Use getNull_HourlyPrice to tell an unset price from a stored one; the
        // two other price getters work the same way.
        return data.doubleValue( "HourlyPrice" );
    }

    @Override
    public void setHourlyPrice( double value ) {
        data.setValue( "HourlyPrice", value );
    }

    @Override
    public boolean getNull_HourlyPrice() {
        return data.getNull( "HourlyPrice" );
    }

    @Override
    public void setNull_HourlyPrice() {
        data.setNull( "HourlyPrice" );
    }

    @Override
    public double getHourlyPriceInternal() {
        return data.doubleValue( "HourlyPriceInternal" );
    }

    @Override
    public void setHourlyPriceInternal( double value ) {
        data.setValue( "HourlyPriceInternal", value );
    }

    @Override
    public boolean getNull_HourlyPriceInternal() {
        return data.getNull( "HourlyPriceInternal" );
    }

    @Override
    public void setNull_HourlyPriceInternal() {
        data.setNull( "HourlyPriceInternal" );
    }

    @Override
    public double getHourlyPriceProduction() {
        return data.doubleValue( "HourlyPriceProduction" );
    }

    @Override
    public void setHourlyPriceProduction( double value ) {
        data.setValue( "HourlyPriceProduction", value );
    }

    @Override
    public boolean getNull_HourlyPriceProduction() {
        return data.getNull( "HourlyPriceProduction" );
    }

    @Override
    public void setNull_HourlyPriceProduction() {
        data.setNull( "HourlyPriceProduction" );
    }

    @Override
    public Occupation getParentOccupation() throws DataNotFoundException {
        // The stored entity is cast to Occupation, so a value of another entity type under this
        // key makes the getter throw ClassCastException. A DataNotFoundException from the lookup
        // passes to the caller.
        return ( Occupation ) data.entityValue( "ParentOccupation" );
    }

    @Override
    public void setParentOccupation( Occupation value ) {
        data.setValue( "ParentOccupation", value );
    }

    @Override
    public boolean getNull_ParentOccupation() {
        return data.getNull( "ParentOccupation" );
    }

    @Override
    public void setNull_ParentOccupation() {
        data.setNull( "ParentOccupation" );
    }

    @Override
    public Collection getSubOccupations() {
        // Returns a raw Collection, so the compiler does not check element types; the setter
        // likewise accepts any Collection.
        return data.collectionValue( "SubOccupations" );
    }

    @Override
    public void setSubOccupations( Collection value ) {
        data.setValue( "SubOccupations", value );
    }

    @Override
    public boolean getNull_SubOccupations() {
        return data.getNull( "SubOccupations" );
    }

    @Override
    public void setNull_SubOccupations() {
        data.setNull( "SubOccupations" );
    }

    @Override
    public String getNote() {
        return data.stringValue( "Note" );
    }

    @Override
    public void setNote( String value ) {
        data.setValue( "Note", value );
    }

    @Override
    public boolean getNull_Note() {
        return data.getNull( "Note" );
    }

    @Override
    public void setNull_Note() {
        data.setNull( "Note" );
    }

    
    @Override
    public String getId() {
        // The id is the Occupation value itself. Two occupations with the same name therefore
        // share an id, and setOccupation changes the id too.
        return getOccupation();
    }
    
    public void setId( String value ) {
        // Renaming through setId and through setOccupation has the same effect, since both write
        // the Occupation key.
        setOccupation( value );
    }
    
    
}
