/*
 * Represents a holiday record whose values live in an inherited named-data store and are read and
 * written by field name. The four constructors differ only in where that store comes from: a given
 * one, a wrapped document, a new empty one, or the store of an existing entity. Each field has a
 * getter, a setter, a null test and a null setter, and all four pass the same literal name to the
 * store. The identifier is built from the begin date and the Filiale value together.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.Holyday;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

public class HolydayImpl extends AbstractEntityImpl implements Holyday {

    public HolydayImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.HOLYDAY, data, "" );
    }

    /**
     * Wraps the document in a DocumentNamedDataSupport. The realm is cast to AbstractEntityRealm,
     * so any other realm implementation fails here with a ClassCastException.
     */
    public HolydayImpl( EntityRealm realm, Document document ) {
        super(
            realm,
            PMKernelEntityRealmType.HOLYDAY,
            new DocumentNamedDataSupport(
                (AbstractEntityRealm) realm, document ),
            ""
        );
    }

    public HolydayImpl( EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.HOLYDAY,
            new SimpleNamedDataSupport(), "" );
    }

    /**
     * Takes over the store object that the other entity's getData returns, instead of starting
     * from a fresh empty store.
     */
    public HolydayImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        super(
            realm,
            PMKernelEntityRealmType.HOLYDAY,
            entity.getData(),
            ""
        );
    }

    public Date getDateBegin() {
        return data.dateValue( "DateBegin" );
    }

    public void setDateBegin( Date value ) {
        data.setValue( "DateBegin", value );
    }

    /**
     * Reports the store's null flag for the field. The typed getter returns whatever the store
     * yields for a null field, so check this first when a null must be told apart from a real
     * value.
     */
    public boolean getNull_DateBegin() {
        return data.getNull( "DateBegin" );
    }

    public void setNull_DateBegin() {
        data.setNull( "DateBegin" );
    }

    public String getFiliale() {
        return data.stringValue( "Filiale" );
    }

    public void setFiliale( String value ) {
        data.setValue( "Filiale", value );
    }

    public boolean getNull_Filiale() {
        return data.getNull( "Filiale" );
    }

    public void setNull_Filiale() {
        data.setNull( "Filiale" );
    }

    public String getDescription() {
        return data.stringValue( "Description" );
    }

    public void setDescription( String value ) {
        data.setValue( "Description", value );
    }

    public boolean getNull_Description() {
        return data.getNull( "Description" );
    }

    public void setNull_Description() {
        data.setNull( "Description" );
    }

    public Date getDateEnd() {
        return data.dateValue( "DateEnd" );
    }

    public void setDateEnd( Date value ) {
        data.setValue( "DateEnd", value );
    }

    public boolean getNull_DateEnd() {
        return data.getNull( "DateEnd" );
    }

    public void setNull_DateEnd() {
        data.setNull( "DateEnd" );
    }

    public boolean getHalfDay() {
        return data.booleanValue( "HalfDay" );
    }

    public void setHalfDay( boolean value ) {
        data.setValue( "HalfDay", value );
    }

    public boolean getNull_HalfDay() {
        return data.getNull( "HalfDay" );
    }

    public void setNull_HalfDay() {
        data.setNull( "HalfDay" );
    }

    public String getNote() {
        return data.stringValue( "Note" );
    }

    public void setNote( String value ) {
        data.setValue( "Note", value );
    }

    public boolean getNull_Note() {
        return data.getNull( "Note" );
    }

    public void setNull_Note() {
        data.setNull( "Note" );
    }

    @Override
    public String getId() {
        // Any exception while building the key, including one from the store lookups, yields null
        // instead of propagating, so callers must handle a null identifier.
        try {
            return EntityUtils.getId( 
                getDateBegin(), 
                getFiliale() );
        } catch ( Exception ex ) { 
            return null;
        }
    }

    public void setId( String value ) {
    }

} // HolydayImpl
