/*
 * Keeps a detached, in-memory copy of a module's five fields, each as a SnapshotValue reference
 * that is null while unset. Getters return the Module.DEFAULT_ value whenever a field is unset or
 * its value is null. The Entity methods beyond the fields are inert: save, remove and reload do
 * nothing, type, realm, caption and view come back null, and the access answers are fixed.
 */
package de.norvovex.projectile.modules.productManagement.impl;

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
import com.cyteto.v20.gui.View;

import de.norvovex.projectile.modules.productManagement.Module;

@SuppressWarnings( "unused" )
public class ModuleSnapshot extends
        AbstractSnapshotEntity implements Module {

    /**
     * A null reference means unset or cleared and is what has() tests; a non-null SnapshotValue
     * may still report isNull().
     */
    private SnapshotValue name;
    private SnapshotValue inServer;
    private SnapshotValue inClient;
    private SnapshotValue classname;
    private SnapshotValue inheritAccessRights;

    public ModuleSnapshot() {}

    /**
     * Copies through the original's getters, so defaults become stored values: an original with no
     * name set returns "ProductManagement", which the copy stores, and has("name") on the copy is
     * then true. A null original throws NullPointerException.
     */
    public ModuleSnapshot( Module original ) {

        setName( original.getName() );
        setInServer( original.getInServer() );
        setInClient( original.getInClient() );
        setClassname( original.getClassname() );
        setInheritAccessRights( original.getInheritAccessRights() );
    }

    @Override
  	public String getName() {
        // Example: after setNull_Name(), getName() returns "ProductManagement" instead of null.
        if ( getNull_Name() ) return Module.DEFAULT_Name;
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
        // Dropping the reference, rather than storing a null value, makes has("name") false again.
        this.name = null;
    }

    @Override
  	public boolean getInServer() {
        if ( getNull_InServer() ) return Module.DEFAULT_InServer;
        return inServer.booleanValue();
    }

    @Override
    public void setInServer( boolean value ) {
        inServer = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_InServer() {
        return inServer == null || inServer.isNull();
    }

    @Override
    public void setNull_InServer() {
        this.inServer = null;
    }

    @Override
  	public boolean getInClient() {
        if ( getNull_InClient() ) return Module.DEFAULT_InClient;
        return inClient.booleanValue();
    }

    @Override
    public void setInClient( boolean value ) {
        inClient = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_InClient() {
        return inClient == null || inClient.isNull();
    }

    @Override
    public void setNull_InClient() {
        this.inClient = null;
    }

    @Override
  	public String getClassname() {
        if ( getNull_Classname() ) return Module.DEFAULT_Classname;
        return classname.stringValue();
    }

    @Override
    public void setClassname( String value ) {
        classname = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Classname() {
        return classname == null || classname.isNull();
    }

    @Override
    public void setNull_Classname() {
        this.classname = null;
    }

    @Override
  	public boolean getInheritAccessRights() {
        if ( getNull_InheritAccessRights() ) return Module.DEFAULT_InheritAccessRights;
        return inheritAccessRights.booleanValue();
    }

    @Override
    public void setInheritAccessRights( boolean value ) {
        inheritAccessRights = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_InheritAccessRights() {
        return inheritAccessRights == null || inheritAccessRights.isNull();
    }

    @Override
    public void setNull_InheritAccessRights() {
        this.inheritAccessRights = null;
    }

    @Override
    public String getId() {
        return getName();
    }

    public void setId( String value ) {
        setName( value );
    }

    /**
     * Keys are lower camel case, unlike the ModuleFields constants. The result is true when the
     * field is set, and false for any unknown key.
     */
    @Override
    public boolean has( String field ) {

        // A null field argument throws NullPointerException; only the reference is tested, not
        // SnapshotValue.isNull().
        if ( field.equals( "name" ) ) return name != null;
        if ( field.equals( "inServer" ) ) return inServer != null;
        if ( field.equals( "inClient" ) ) return inClient != null;
        if ( field.equals( "classname" ) ) return classname != null;
        if ( field.equals( "inheritAccessRights" ) ) return inheritAccessRights != null;

        return false;
    }

    /**
     * Returns null rather than MODULE, so callers cannot resolve the type or realm from a
     * snapshot.
     */
    @Override
    public EntityType getEntityType() {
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
     * Saving persists nothing; the snapshot stays only in memory.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {}

    @Override
    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {}

    @Override
    public void remove() throws ApplicationException, DatastoreException {}

    /**
     * Removal is refused, while updates and reads are allowed.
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
        return null;
    }

    @Override
    public void reload() throws DatastoreException {}

    /**
     * Takes an Entity parameter, so it overloads rather than overrides Object.equals, and it
     * returns false even for this same instance.
     */
    public boolean equals( Entity entity ) {
        return false;
    }

    /**
     * Reports false, matching the no-op save.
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
     * The argument is discarded, and getIndividualAccessRights keeps returning null.
     */
    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {}

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }

}
