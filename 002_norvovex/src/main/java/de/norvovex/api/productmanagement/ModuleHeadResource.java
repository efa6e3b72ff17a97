/*
 * Exposes module heads for reading: list, get, meta and local forward to the module-head methods
 * of ProjectileBackend, while create, update and delete answer with an unsupported reply and never
 * reach the backend.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ModuleHeadResource extends EntityResource<ModuleHead> {

    @Override
    protected DynaBean createBean() {
        return new ModuleHeadBean();
    }

    @Override
    protected Reply<ModuleHead> list( ProjectileBackend backend ) {
        // Query criteria come from this resource's request through ModuleHeadFilter.
        ModuleHeadFilter filter = new ModuleHeadFilter( this );
        return backend.listModuleHeads( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<ModuleHead> create( ProjectileBackend backend, Object entity ) {
        // The entity argument is ignored; the unsupported reply is wrapped in an EntityReply to
        // fit the declared return type.
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<ModuleHead> get( ProjectileBackend backend, String id ) {
        return backend.getModuleHead( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<ModuleHead> update( ProjectileBackend backend, String id, Object entity ) {
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        // Delete also wraps its unsupported reply in an EntityReply, although only Reply<?> is
        // required here.
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        return backend.metaModuleHead( id, field );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return backend.localModuleHead( id, field );
    }

}
