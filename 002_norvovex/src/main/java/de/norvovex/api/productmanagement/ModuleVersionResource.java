/*
 * Exposes module versions for reading in the same way as module heads: list with a
 * ModuleVersionFilter, get, meta and local go to ProjectileBackend, while create, update and
 * delete return an unsupported reply without touching the backend.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ModuleVersionResource extends EntityResource<ModuleVersion> {

    @Override
    protected DynaBean createBean() {
        return new ModuleVersionBean();
    }

    @Override
    protected Reply<ModuleVersion> list( ProjectileBackend backend ) {
        ModuleVersionFilter filter = new ModuleVersionFilter( this );
        // getBsmExtraFields is evaluated for this resource and passed along with the filter, as in
        // get below.
        return backend.listModuleVersions( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<ModuleVersion> create( ProjectileBackend backend, Object entity ) {
        // No backend method is called and entity is ignored; the caller always receives the
        // unsupported reply.
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<ModuleVersion> get( ProjectileBackend backend, String id ) {
        return backend.getModuleVersion( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<ModuleVersion> update( ProjectileBackend backend, String id, Object entity ) {
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        // Wrapped as EntityReply even though the declared type is only Reply<?>.
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        return backend.metaModuleVersion( id, field );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return backend.localModuleVersion( id, field );
    }

}
