/*
 * Holds a standalone copy of a ModuleVersion's fifteen properties, each kept in its own
 * SnapshotValue field. The copy constructor reads every property from a source through its getters
 * and stores it through the matching setter. Each getter checks its getNull_ method first and
 * returns a DEFAULT_ constant (or 0 for the file count) when the field is unset; otherwise it
 * converts the stored SnapshotValue. The setNull_ methods drop the holder, so the field counts as
 * unset again. The remaining entity methods are stubs: save, remove and reload do nothing, and the
 * query methods return null or a fixed boolean.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.ModuleVersion;

import java.util.Date;

/**
 *
 * Snapshot for ModuleVersion
 */
public class ModuleVersionSnapshot extends AbstractSnapshotEntity implements ModuleVersion {

    /**
     * Leaves every field null, so each getNull_ method returns true, each getter returns its
     * default and has returns false for every name until a setter runs.
     */
    public ModuleVersionSnapshot() {

    }

    /**
     * Copies each property of original in turn, so original must not be null: its getId is called
     * first. Values go through the public setters, so every field ends up holding a new
     * SnapshotValue even where the source value is null.
     */
    public ModuleVersionSnapshot( ModuleVersion original ) {
        setId( original.getId() );
        try {
            // If the source cannot load its module head, the exception is caught here and
            // moduleHead stays null. The copy then reports getNull_ModuleHead as true, and the
            // remaining properties are still copied.
            setModuleHead( original.getModuleHead() );
        } catch( DataNotFoundException ex ) {
        }
        setName( original.getName() );
        setVersionNumber( original.getVersionNumber() );
        setVersionDate( original.getVersionDate() );
        setReleaseDate( original.getReleaseDate() );
        setDescription( original.getDescription() );
        setVersionState( original.getVersionState() );
        setValidFrom( original.getValidFrom() );
        setValidTo( original.getValidTo() );
        setReleaseIndex( original.getReleaseIndex() );
        setPatch( original.getPatch() );
        setRules( original.getRules() );
        // The count is copied as a primitive int, so the source's unset state for it is not
        // carried over; as for the other properties, the copy holds a SnapshotValue for it after
        // construction.
        setNumberOfFiles( original.getNumberOfFiles() );
        setNote( original.getNote() );
    }

    /**
     * One holder per property. A null reference means the property was never set or was cleared
     * with setNull_, and both the getNull_ methods and has treat that as unset.
     */
    private SnapshotValue id;
    private SnapshotValue moduleHead;
    private SnapshotValue name;
    private SnapshotValue versionNumber;
    private SnapshotValue versionDate;
    private SnapshotValue releaseDate;
    private SnapshotValue description;
    private SnapshotValue versionState;
    private SnapshotValue validFrom;
    private SnapshotValue validTo;
    private SnapshotValue releaseIndex;
    private SnapshotValue patch;
    private SnapshotValue rules;
    private SnapshotValue numberOfFiles;
    private SnapshotValue note;

    @Override
    public String getId() {
        // The null check must come before id.stringValue(), since id is null both after the no-arg
        // constructor and after setNull_Id. Every getter below uses the same guard.
        if( getNull_Id() ) return DEFAULT_Id;
        return id.stringValue();
    }

    @Override
    public void setId( String value ) {
        // Always stores a new holder, even for a null value. After setId(null), has("id") returns
        // true, while getNull_Id still depends on the holder's isNull.
        id = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Id() {
        // Unset covers two cases: no holder at all, or a holder whose isNull is true.
        return id == null || id.isNull();
    }

    @Override
    public void setNull_Id() {
        // Dropping the holder rather than storing an empty one makes has("id") return false again.
        id = null;
    }

    @Override
    public Entity getModuleHead() throws DataNotFoundException {
        if( getNull_ModuleHead() ) return DEFAULT_ModuleHead;
        // Any DataNotFoundException raised here reaches the caller; only the copy constructor
        // catches it.
        return moduleHead.entityValue();
    }

    @Override
    public void setModuleHead( Entity value ) {
        moduleHead = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ModuleHead() {
        return moduleHead == null || moduleHead.isNull();
    }

    @Override
    public void setNull_ModuleHead() {
        moduleHead = null;
    }

    @Override
    public String getName() {
        if( getNull_Name() ) return DEFAULT_Name;
        return name.stringValue();
    }

    @Override
    public void setName( String value ) {
        name = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Name() {
        return name == null || name.isNull();
    }

    @Override
    public void setNull_Name() {
        name = null;
    }

    @Override
    public String getVersionNumber() {
        if( getNull_VersionNumber() ) return DEFAULT_VersionNumber;
        return versionNumber.stringValue();
    }

    @Override
    public void setVersionNumber( String value ) {
        versionNumber = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_VersionNumber() {
        return versionNumber == null || versionNumber.isNull();
    }

    @Override
    public void setNull_VersionNumber() {
        versionNumber = null;
    }

    @Override
    public Date getVersionDate() {
        if( getNull_VersionDate() ) return DEFAULT_VersionDate;
        return versionDate.dateValue();
    }

    @Override
    public void setVersionDate( Date value ) {
        versionDate = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_VersionDate() {
        return versionDate == null || versionDate.isNull();
    }

    @Override
    public void setNull_VersionDate() {
        versionDate = null;
    }

    @Override
    public Date getReleaseDate() {
        if( getNull_ReleaseDate() ) return DEFAULT_ReleaseDate;
        // The release date is read with dateTimeValue, whereas versionDate, validFrom and validTo
        // use dateValue.
        return releaseDate.dateTimeValue();
    }

    @Override
    public void setReleaseDate( Date value ) {
        releaseDate = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ReleaseDate() {
        return releaseDate == null || releaseDate.isNull();
    }

    @Override
    public void setNull_ReleaseDate() {
        releaseDate = null;
    }

    @Override
    public String getDescription() {
        if( getNull_Description() ) return DEFAULT_Description;
        return description.stringValue();
    }

    @Override
    public void setDescription( String value ) {
        description = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Description() {
        return description == null || description.isNull();
    }

    @Override
    public void setNull_Description() {
        description = null;
    }

    @Override
    public String getVersionState() {
        if( getNull_VersionState() ) return DEFAULT_VersionState;
        return versionState.stringValue();
    }

    @Override
    public void setVersionState( String value ) {
        versionState = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_VersionState() {
        return versionState == null || versionState.isNull();
    }

    @Override
    public void setNull_VersionState() {
        versionState = null;
    }

    @Override
    public Date getValidFrom() {
        if( getNull_ValidFrom() ) return DEFAULT_ValidFrom;
        return validFrom.dateValue();
    }

    @Override
    public void setValidFrom( Date value ) {
        validFrom = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ValidFrom() {
        return validFrom == null || validFrom.isNull();
    }

    @Override
    public void setNull_ValidFrom() {
        validFrom = null;
    }

    @Override
    public Date getValidTo() {
        if( getNull_ValidTo() ) return DEFAULT_ValidTo;
        return validTo.dateValue();
    }

    @Override
    public void setValidTo( Date value ) {
        validTo = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ValidTo() {
        return validTo == null || validTo.isNull();
    }

    @Override
    public void setNull_ValidTo() {
        validTo = null;
    }

    @Override
    public String getReleaseIndex() {
        if( getNull_ReleaseIndex() ) return DEFAULT_ReleaseIndex;
        return releaseIndex.stringValue();
    }

    @Override
    public void setReleaseIndex( String value ) {
        releaseIndex = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ReleaseIndex() {
        return releaseIndex == null || releaseIndex.isNull();
    }

    @Override
    public void setNull_ReleaseIndex() {
        releaseIndex = null;
    }

    @Override
    public String getPatch() {
        if( getNull_Patch() ) return DEFAULT_Patch;
        return patch.stringValue();
    }

    @Override
    public void setPatch( String value ) {
        patch = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Patch() {
        return patch == null || patch.isNull();
    }

    @Override
    public void setNull_Patch() {
        patch = null;
    }

    @Override
    public String getRules() {
        if( getNull_Rules() ) return DEFAULT_Rules;
        return rules.stringValue();
    }

    @Override
    public void setRules( String value ) {
        rules = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Rules() {
        return rules == null || rules.isNull();
    }

    @Override
    public void setNull_Rules() {
        rules = null;
    }

    @Override
    public int getNumberOfFiles() {
        // Returns the literal 0 instead of a DEFAULT_ constant for the primitive int. Callers can
        // tell an unset count from a stored 0 only through getNull_NumberOfFiles.
        if( getNull_NumberOfFiles() ) return 0;
        return numberOfFiles.intValue();
    }

    @Override
    public void setNumberOfFiles( int value ) {
        numberOfFiles = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_NumberOfFiles() {
        return numberOfFiles == null || numberOfFiles.isNull();
    }

    @Override
    public void setNull_NumberOfFiles() {
        numberOfFiles = null;
    }

    @Override
    public String getNote() {
        if( getNull_Note() ) return DEFAULT_Note;
        return note.stringValue();
    }

    @Override
    public void setNote( String value ) {
        note = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Note() {
        return note == null || note.isNull();
    }

    @Override
    public void setNull_Note() {
        note = null;
    }

    /**
     * Returns true when the field holds a value, not when it has never been set or was cleared
     * with setNull_. Unknown field names give false.
     */
    @Override
    public boolean has( String field ) {
        // Compares against the camelCase names of the Java fields, so a name spelled any other
        // way, such as "Id", falls through to false. A null argument throws NullPointerException
        // at the first equals call. Only the reference is tested, not isNull as in the getNull_
        // methods.
        if( field.equals( "id" ) ) return id != null;
        if( field.equals( "moduleHead" ) ) return moduleHead != null;
        if( field.equals( "name" ) ) return name != null;
        if( field.equals( "versionNumber" ) ) return versionNumber != null;
        if( field.equals( "versionDate" ) ) return versionDate != null;
        if( field.equals( "releaseDate" ) ) return releaseDate != null;
        if( field.equals( "description" ) ) return description != null;
        if( field.equals( "versionState" ) ) return versionState != null;
        if( field.equals( "validFrom" ) ) return validFrom != null;
        if( field.equals( "validTo" ) ) return validTo != null;
        if( field.equals( "releaseIndex" ) ) return releaseIndex != null;
        if( field.equals( "patch" ) ) return patch != null;
        if( field.equals( "rules" ) ) return rules != null;
        if( field.equals( "numberOfFiles" ) ) return numberOfFiles != null;
        if( field.equals( "note" ) ) return note != null;
        return false;
    }

    @Override
    public EntityType getEntityType() {
        // No entity type is attached to a snapshot; getRealm and checkValid likewise return null,
        // so callers must handle null from all three.
        return null;
    }

    @Override
    public EntityRealm getRealm() {
        return null;
    }

    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * Both save overloads and remove do nothing, so changes made through the setters stay in this
     * object only.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
        // nothing here
    }

    @Override
    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
        // nothing here
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
        // nothing here
    }

    /**
     * Removal is reported as not allowed, while getUpdateAllowed and getReadAllowed below return
     * true.
     */
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }

    @Override
    public boolean getUpdateAllowed() {
        return true;
    }

    @Override
    public String getCaption( boolean includeType ) {
        // nothing here
        return null;
    }

    @Override
    public void reload() throws DatastoreException {
        // nothing here
    }

    /**
     * Takes an Entity rather than an Object, so it is an overload, chosen only for arguments
     * statically typed as Entity or a subtype. It returns false for every argument, this object
     * included.
     */
    public boolean equals( Entity entity ) {
        // nothing here
        return false;
    }

    /**
     * Reports the snapshot as not persistent, matching the save and remove methods that write
     * nothing.
     */
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean getReadAllowed() {
        return true;
    }

    @Override
    public View createView( Application application ) {
        return null;
    }

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    /**
     * Ignores its argument; getIndividualAccessRights keeps returning null and rightsHaveChanged
     * keeps returning false.
     */
    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    }

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }
}
