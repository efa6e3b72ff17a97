/*
 * Exposes units as a read-only REST resource. list, get, meta and local pass to the unit methods
 * of ProjectileBackend. create, update and delete answer with Reply.unsupported() without reaching
 * the backend.
 */
package de.norvovex.api.hr;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class UnitResource extends EntityResource<Unit>{

    @Override
    protected DynaBean createBean() {
        return new UnitBean();
    }

    @Override
    protected Reply<Unit> list(ProjectileBackend backend) {
        // The filter is built from this resource, and list and get pass the same extra field
        // selection to the backend.
        UnitFilter filter = new UnitFilter( this );
        return backend.listUnits( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Unit> create(ProjectileBackend backend, Object bean) {
        return new EntityReply<Unit>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<Unit> get(ProjectileBackend backend, String id) {
        return backend.getUnit( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Unit> update(ProjectileBackend backend, String id, Object bean) {
        return new EntityReply<Unit>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete(ProjectileBackend backend, String id) {
        return Reply.unsupported();
    }

    @Override
    protected Reply<?> meta(ProjectileBackend backend, String id, String api) {
        // Casts the backend result to the raw Reply type, as local does below; the group resource
        // makes the same kind of call without a cast.
        return (Reply) backend.metaUnit( id, api );
    }

    @Override
    protected Reply<?> local(ProjectileBackend backend, String id, String field) {
        return (Reply) backend.localUnit( id, field );
    }

}
