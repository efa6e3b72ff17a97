/*
 * Holds a detached, in-memory copy of a holiday's field values, each kept in its own SnapshotValue
 * slot rather than in a backing store. A slot that was never set, or was cleared, is reported as
 * null, and its getter then falls back to the interface default (a literal false for HalfDay). The
 * copy constructor fills every slot from another Holyday through its getters. The identifier is
 * derived from the begin date and the Filiale value, as for the stored entity. The entity
 * lifecycle and access methods return fixed values or do nothing.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Holyday;

import java.util.Date;

public class HolydaySnapshot extends AbstractSnapshotEntity
    implements Holyday {

    /**
     * Each slot is null until its setter runs and becomes null again on the matching setNull_
     * call; the getters and has() rely on that.
     */
    private SnapshotValue dateBegin;
    private SnapshotValue filiale;
    private SnapshotValue description;
    private SnapshotValue dateEnd;
    private SnapshotValue halfDay;
    private SnapshotValue note;

    public HolydaySnapshot() { }

    /**
     * Every setter call stores a new SnapshotValue, so after this constructor each slot is filled
     * even when the original's field was null, and has() returns true for all six names. Nullness
     * then depends only on the stored value's isNull.
     */
    public HolydaySnapshot( Holyday original ) {
        setDateBegin( original.getDateBegin() );
        setFiliale( original.getFiliale() );
        setDescription( original.getDescription() );
        setDateEnd( original.getDateEnd() );
        setHalfDay( original.getHalfDay() );
        setNote( original.getNote() );
    }

    public Date getDateBegin() {
        // Checks for null before touching the slot, so a missing SnapshotValue is never
        // dereferenced.
        if ( getNull_DateBegin() )
            return Holyday.DEFAULT_DateBegin;
        return dateBegin.dateValue();
    }

    public void setDateBegin( Date value ) {
        dateBegin = new SnapshotValue( value );
    }

    /**
     * Treats both a missing slot and a slot whose value reports isNull as null. A slot that exists
     * but whose value reports isNull counts as null here, yet still counts as present for has().
     */
    public boolean getNull_DateBegin() {
        return dateBegin == null || dateBegin.isNull();
    }

    /**
     * Drops the slot instead of storing an empty value, so has("dateBegin") turns false
     * afterwards.
     */
    public void setNull_DateBegin() {
        dateBegin = null;
    }

    public String getFiliale() {
        if ( getNull_Filiale() )
            return Holyday.DEFAULT_Filiale;
        return filiale.stringValue();
    }

    public void setFiliale( String value ) {
        filiale = new SnapshotValue( value );
    }

    public boolean getNull_Filiale() {
        return filiale == null || filiale.isNull();
    }

    public void setNull_Filiale() {
        filiale = null;
    }

    public String getDescription() {
        if ( getNull_Description() )
            return Holyday.DEFAULT_Description;
        return description.stringValue();
    }

    public void setDescription( String value ) {
        description = new SnapshotValue( value );
    }

    public boolean getNull_Description() {
        return description == null || description.isNull();
    }

    public void setNull_Description() {
        description = null;
    }

    public Date getDateEnd() {
        if ( getNull_DateEnd() )
            return Holyday.DEFAULT_DateEnd;
        return dateEnd.dateValue();
    }

    public void setDateEnd( Date value ) {
        dateEnd = new SnapshotValue( value );
    }

    public boolean getNull_DateEnd() {
        return dateEnd == null || dateEnd.isNull();
    }

    public void setNull_DateEnd() {
        dateEnd = null;
    }

    public boolean getHalfDay() {
        // Unlike the other fields, a null HalfDay falls back to a literal false rather than an
        // interface default.
        if ( getNull_HalfDay() )
            return false;
        return halfDay.booleanValue();
    }

    public void setHalfDay( boolean value ) {
        halfDay = new SnapshotValue( value );
    }

    public boolean getNull_HalfDay() {
        return halfDay == null || halfDay.isNull();
    }

    public void setNull_HalfDay() {
        halfDay = null;
    }

    public String getNote() {
        if ( getNull_Note() )
            return Holyday.DEFAULT_Note;
        return note.stringValue();
    }

    public void setNote( String value ) {
        note = new SnapshotValue( value );
    }

    public boolean getNull_Note() {
        return note == null || note.isNull();
    }

    public void setNull_Note() {
        note = null;
    }

    @Override
    public String getId() {
        // Reads through the getters, so an unset begin date or Filiale enters the key as its
        // interface default; any exception from key building gives null.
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

    /**
     * Returns true when the field's slot is filled (set and not cleared). Names are lower-camel,
     * unlike the stored field names, and unknown names give
     * false.
     */
    public boolean has( String field ) {
        // Matching uses String.equals, so it is case-sensitive and the argument must not be null:
        // has("Note") is false even after setNote, and has(null) throws NullPointerException.
        if ( field.equals( "dateBegin" ) )
            return dateBegin != null;
        if ( field.equals( "filiale" ) )
            return filiale != null;
        if ( field.equals( "description" ) )
            return description != null;
        if ( field.equals( "dateEnd" ) )
            return dateEnd != null;
        if ( field.equals( "halfDay" ) )
            return halfDay != null;
        if ( field.equals( "note" ) )
            return note != null;
        return false;
    }

    public EntityType getEntityType() {
        return null;
    }

    public EntityRealm getRealm() {
        return null;
    }

    public DocumentValidity checkValid() {
        return null;
    }

    public void save() throws ApplicationException, DatastoreException {        
    }

    public void save(
        UpdateHints hints
    ) throws ApplicationException, DatastoreException {
    }

    public void remove() throws ApplicationException, DatastoreException {
    }

    public boolean getRemoveAllowed() {
        return false;
    }

    public boolean getUpdateAllowed() {
        return true;
    }

    public String getCaption( boolean full ) {
        return null;
    }

    public void reload() throws DatastoreException {
    }

    public boolean equals( Entity entity ) {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean getReadAllowed() {
        return true;
    }

    public View createView( Application application ) {
        return null;
    }

    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    public void setIndividualAccessRights(
        IndividualAccessRights individualAccessRights ) {
    }

    public boolean rightsHaveChanged(){
        return false;
    }

} // HolydaySnapshot
