/*
 * Keeps a module version's values in memory. Only the module head is loaded lazily; every other
 * value is a plain stored field. getModuleHead calls the abstract loadModuleHead while the field
 * is null, and since that field is private the loader fills it through setModuleHead. Every field
 * but moduleHead and entityAddress is protected, so subclasses may also assign values directly
 * without the setters. Identity uses a caption of type text and id, and a once-built EntityAddress
 * behind hashCode and equals.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import java.util.Date;

/**
 * In-memory base of ModuleVersion entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class ModuleVersionData implements ModuleVersion {

    private ModuleHead moduleHead;

    /**
     * Loaded by loadModuleHead on first use; null until a load sets it.
     */
    public ModuleHead getModuleHead() {
        // If loadModuleHead leaves the field null, null is returned and the next call tries
        // loading again. Calling setModuleHead(null) has the same effect.
        if ( moduleHead == null ) {
            loadModuleHead();
        }
        return moduleHead;
    }

    public void setModuleHead( ModuleHead moduleHead ) {
        this.moduleHead = moduleHead;
    }

    protected abstract void loadModuleHead();

    protected String name;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    protected String versionNumber;

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber( String versionNumber ) {
        this.versionNumber = versionNumber;
    }

    protected String description;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    protected Date versionDate;

    public Date getVersionDate() {
        return versionDate;
    }

    public void setVersionDate( Date versionDate ) {
        this.versionDate = versionDate;
    }

    protected String versionState;

    public String getVersionState() {
        return versionState;
    }

    public void setVersionState( String versionState ) {
        this.versionState = versionState;
    }

    /**
     * validFrom and validTo are stored as given. No check keeps validFrom before validTo, and
     * either one may be null.
     */
    protected Date validFrom;

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom( Date validFrom ) {
        this.validFrom = validFrom;
    }

    protected Date validTo;

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo( Date validTo ) {
        this.validTo = validTo;
    }

    protected String releaseIndex;

    public String getReleaseIndex() {
        return releaseIndex;
    }

    public void setReleaseIndex( String releaseIndex ) {
        this.releaseIndex = releaseIndex;
    }

    protected String patch;

    public String getPatch() {
        return patch;
    }

    public void setPatch( String patch ) {
        this.patch = patch;
    }

    protected String rules;

    public String getRules() {
        return rules;
    }

    public void setRules( String rules ) {
        this.rules = rules;
    }

    /**
     * Reads 0 until set and is not counted from anything here. Negative values are accepted.
     */
    protected int numberOfFiles;

    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles( int numberOfFiles ) {
        this.numberOfFiles = numberOfFiles;
    }

    protected String note;

    public String getNote() {
        return note;
    }

    public void setNote( String note ) {
        this.note = note;
    }

    protected Date releaseDate;

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate( Date releaseDate ) {
        this.releaseDate = releaseDate;
    }

    /**
     * Protected, so a subclass may assign the id without calling setId. The caption still reads it
     * through getId.
     */
    protected String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public EntityType getEntityType() {
        return EntityType.MODULE_VERSION;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // Example: with id "v3" and includeType true, the result is the type text, a space and v3.
        // A null id gives the text null after the space.
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // The address is made on the first call and reused after that. Later calls never replace
        // it.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // null fails this instanceof test, so equals(null) returns false.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        return getCaption( true );
    }

}
