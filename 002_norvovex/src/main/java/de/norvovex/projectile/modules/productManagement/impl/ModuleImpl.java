/*
 * Backs a MODULE entity with a NamedDataSupport held in the inherited data field, so every getter
 * and setter is a lookup or write by field key. The constructors differ only in where that store
 * comes from: one passed in, one wrapping a Document, an empty SimpleNamedDataSupport, or the
 * store returned by another entity's getData().
 */
package de.norvovex.projectile.modules.productManagement.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectile.modules.productManagement.Module;
import de.norvovex.projectile.modules.productManagement.ProductManagementConfigRealmType;

public class ModuleImpl extends AbstractEntityImpl implements Module {

    public ModuleImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm,  ProductManagementConfigRealmType.MODULE, data, "Name"  );
    }

    public ModuleImpl( EntityRealm realm, Document document ) {
        // The realm must be an AbstractEntityRealm, or the cast throws ClassCastException.
        super( realm,  ProductManagementConfigRealmType.MODULE, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Name"  );
    }

    public ModuleImpl( EntityRealm realm ) {
        super( realm,  ProductManagementConfigRealmType.MODULE, new SimpleNamedDataSupport(), "Name" );
    }

    public ModuleImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        // A null entity throws NullPointerException here.
        super( realm,  ProductManagementConfigRealmType.MODULE, entity.getData(), "Name" );
    }

    @Override
    public String getName() {

        // No DEFAULT_ fallback is applied here, unlike in ModuleSnapshot; what an unset key yields
        // depends on the data store.
        return data.stringValue( "Name" );
    }

    @Override
    public void setName( String value ) {
        // Keys must equal the ModuleFields constants, including case.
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
    public boolean getInServer() {

        // Call getNull_InServer first to tell an unset field from a stored value.
        return data.booleanValue( "InServer" );
    }

    @Override
    public void setInServer( boolean value ) {
        data.setValue( "InServer", value );
    }

    @Override
    public boolean getNull_InServer() {
        return data.getNull( "InServer" );
    }

    @Override
    public void setNull_InServer() {
        data.setNull( "InServer" );

    }

    @Override
    public boolean getInClient() {

        return data.booleanValue( "InClient" );
    }

    @Override
    public void setInClient( boolean value ) {
        data.setValue( "InClient", value );
    }

    @Override
    public boolean getNull_InClient() {
        return data.getNull( "InClient" );
    }

    @Override
    public void setNull_InClient() {
        data.setNull( "InClient" );

    }

    @Override
    public String getClassname() {

        return data.stringValue( "Classname" );
    }

    @Override
    public void setClassname( String value ) {
        data.setValue( "Classname", value );
    }

    @Override
    public boolean getNull_Classname() {
        return data.getNull( "Classname" );
    }

    @Override
    public void setNull_Classname() {
        data.setNull( "Classname" );

    }

    @Override
    public boolean getInheritAccessRights() {

        return data.booleanValue( "InheritAccessRights" );
    }

    @Override
    public void setInheritAccessRights( boolean value ) {
        data.setValue( "InheritAccessRights", value );
    }

    @Override
    public boolean getNull_InheritAccessRights() {
        return data.getNull( "InheritAccessRights" );
    }

    @Override
    public void setNull_InheritAccessRights() {
        data.setNull( "InheritAccessRights" );

    }

    /**
     * The id is the Name value, so setId renames the module and setName changes its id.
     */
    @Override
    public String getId() {
        return getName();
    }

    public void setId( String value ) {
        setName( value );
    }

}
