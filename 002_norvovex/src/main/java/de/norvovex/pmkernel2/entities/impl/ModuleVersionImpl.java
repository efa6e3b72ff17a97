/*
 * Backs a module version entity with the NamedDataSupport store inherited as data. Every getter,
 * setter, null test and null-clearing method forwards to that store under a fixed string key such
 * as "VersionNumber", and this class keeps no state of its own. The four constructors differ only
 * in where the store comes from: a supplied store, a Document wrapped in DocumentNamedDataSupport,
 * a new SimpleNamedDataSupport, or another AbstractEntityImpl's data. All of them pass the
 * MODULE_VERSION realm type and the key "Id" to the superclass.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.ModuleVersion;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

public class ModuleVersionImpl extends AbstractEntityImpl implements
        ModuleVersion {


    /**
     * Uses the given store as is, so any values it already holds under these keys become this
     * entity's property values at once.
     */
    public ModuleVersionImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.MODULE_VERSION, data, "Id" );
    }


    public ModuleVersionImpl( EntityRealm realm, Document document ) {
        // realm is cast to AbstractEntityRealm while the superclass arguments are built, so any
        // other EntityRealm implementation fails with ClassCastException before the superclass
        // constructor runs.
        super( realm, PMKernelEntityRealmType.MODULE_VERSION, new DocumentNamedDataSupport((AbstractEntityRealm) realm, document), "Id" );
    }


    public ModuleVersionImpl( EntityRealm realm ) {
        // Starts from a new SimpleNamedDataSupport with no values supplied; properties get values
        // only through the setters.
        super( realm, PMKernelEntityRealmType.MODULE_VERSION,
                new SimpleNamedDataSupport(), "Id" );
    }


    public ModuleVersionImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        // Hands the superclass whatever entity.getData() returns, so this instance reads and
        // writes that store. entity must not be null, or getData throws NullPointerException.
        super( realm, PMKernelEntityRealmType.MODULE_VERSION, entity.getData(), "Id" );
    }


    @Override
    public String getId() {
        // Each key literal in this class equals the matching ModuleVersionFields constant, here
        // FIELD_ID. Changing one without the other makes reads and writes refer to different
        // entries.
        return data.stringValue( "Id" );
    }


    @Override
    public void setId( String value ) {
        data.setValue( "Id", value );
    }


    @Override
    public boolean getNull_Id() {
        return data.getNull( "Id" );
    }


    @Override
    public void setNull_Id() {
        data.setNull( "Id" );
    }

    @Override
    public Entity getModuleHead() throws DataNotFoundException {
        // Returns a plain Entity rather than a ModuleHead, so callers that need ModuleHead methods
        // must cast the result themselves.
        return data.entityValue( "ModuleHead" );
    }


    @Override
    public void setModuleHead( Entity value ) {
        data.setValue( "ModuleHead", value );
    }


    @Override
    public boolean getNull_ModuleHead() {
        return data.getNull( "ModuleHead" );
    }


    @Override
    public void setNull_ModuleHead() {
        data.setNull( "ModuleHead" );
    }

    @Override
    public String getName() {
        return data.stringValue( "Name" );
    }


    @Override
    public void setName( String value ) {
        data.setValue( "Name", value );
    }


    @Override
    public boolean getNull_Name() {
        return data.getNull( "Name" );
    }


    @Override
    public void setNull_Name() {
        data.setNull( "Name" );
    }

    @Override
    public String getVersionNumber() {
        return data.stringValue( "VersionNumber" );
    }


    @Override
    public void setVersionNumber( String value ) {
        data.setValue( "VersionNumber", value );
    }


    @Override
    public boolean getNull_VersionNumber() {
        return data.getNull( "VersionNumber" );
    }


    @Override
    public void setNull_VersionNumber() {
        data.setNull( "VersionNumber" );
    }

    @Override
    public Date getVersionDate() {
        // Reads through dateValue, as ValidFrom and ValidTo do, whereas ReleaseDate below reads
        // through dateTimeValue. Switching either call changes which store accessor handles that
        // date.
        return data.dateValue( "VersionDate" );
    }


    @Override
    public void setVersionDate( Date value ) {
        data.setValue( "VersionDate", value );
    }


    @Override
    public boolean getNull_VersionDate() {
        return data.getNull( "VersionDate" );
    }


    @Override
    public void setNull_VersionDate() {
        data.setNull( "VersionDate" );
    }

    @Override
    public Date getReleaseDate() {
        // The only date property read through dateTimeValue instead of dateValue.
        return data.dateTimeValue( "ReleaseDate" );
    }


    @Override
    public void setReleaseDate( Date value ) {
        data.setValue( "ReleaseDate", value );
    }


    @Override
    public boolean getNull_ReleaseDate() {
        return data.getNull( "ReleaseDate" );
    }


    @Override
    public void setNull_ReleaseDate() {
        data.setNull( "ReleaseDate" );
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
    public String getVersionState() {
        return data.stringValue( "VersionState" );
    }


    @Override
    public void setVersionState( String value ) {
        data.setValue( "VersionState", value );
    }


    @Override
    public boolean getNull_VersionState() {
        return data.getNull( "VersionState" );
    }


    @Override
    public void setNull_VersionState() {
        data.setNull( "VersionState" );
    }

    @Override
    public Date getValidFrom() {
        return data.dateValue( "ValidFrom" );
    }


    @Override
    public void setValidFrom( Date value ) {
        data.setValue( "ValidFrom", value );
    }


    @Override
    public boolean getNull_ValidFrom() {
        return data.getNull( "ValidFrom" );
    }


    @Override
    public void setNull_ValidFrom() {
        data.setNull( "ValidFrom" );
    }

    @Override
    public Date getValidTo() {
        return data.dateValue( "ValidTo" );
    }


    @Override
    public void setValidTo( Date value ) {
        data.setValue( "ValidTo", value );
    }


    @Override
    public boolean getNull_ValidTo() {
        return data.getNull( "ValidTo" );
    }


    @Override
    public void setNull_ValidTo() {
        data.setNull( "ValidTo" );
    }

    @Override
    public String getReleaseIndex() {
        return data.stringValue( "ReleaseIndex" );
    }


    @Override
    public void setReleaseIndex( String value ) {
        data.setValue( "ReleaseIndex", value );
    }


    @Override
    public boolean getNull_ReleaseIndex() {
        return data.getNull( "ReleaseIndex" );
    }


    @Override
    public void setNull_ReleaseIndex() {
        data.setNull( "ReleaseIndex" );
    }

    @Override
    public String getPatch() {
        return data.stringValue( "Patch" );
    }


    @Override
    public void setPatch( String value ) {
        data.setValue( "Patch", value );
    }


    @Override
    public boolean getNull_Patch() {
        return data.getNull( "Patch" );
    }


    @Override
    public void setNull_Patch() {
        data.setNull( "Patch" );
    }

    @Override
    public String getRules() {
        return data.stringValue( "Rules" );
    }


    @Override
    public void setRules( String value ) {
        data.setValue( "Rules", value );
    }


    @Override
    public boolean getNull_Rules() {
        return data.getNull( "Rules" );
    }


    @Override
    public void setNull_Rules() {
        data.setNull( "Rules" );
    }

    @Override
    public int getNumberOfFiles() {
        // The int return cannot carry null, so getNull_NumberOfFiles is the way to tell an unset
        // count from a stored one.
        return data.intValue( "NumberOfFiles" );
    }


    @Override
    public void setNumberOfFiles( int value ) {
        // Takes a primitive int and so cannot store null; setNull_NumberOfFiles is the only way to
        // clear the count.
        data.setValue( "NumberOfFiles", value );
    }


    @Override
    public boolean getNull_NumberOfFiles() {
        return data.getNull( "NumberOfFiles" );
    }


    @Override
    public void setNull_NumberOfFiles() {
        data.setNull( "NumberOfFiles" );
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

}
