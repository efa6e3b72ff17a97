/*
 * Read-only REST resource for Cost entities. Listing, single reads, meta and local lookups are
 * forwarded to the ProjectileBackend, while create, update and delete answer with an unsupported
 * reply. createBean supplies CostBean for entity data.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class CostResource
    extends
    EntityResource<Cost> {

    @Override
    protected DynaBean createBean() {
        return new CostBean();
    }

    @Override
    protected Reply<Cost> list(
        ProjectileBackend backend ) {
        // The filter is built from this resource, and the requested extra fields are passed along
        // with it.
        CostFilter filter = new CostFilter( this );
        return backend.listCosts( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Cost> create(
        ProjectileBackend backend,
        Object entity ) {
        // Wrapped so the unsupported status fits the EntityReply return type.
        return new EntityReply<Cost>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<Cost> get(
        ProjectileBackend backend,
        String id ) {
        return backend.getCost( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Cost> update(
        ProjectileBackend backend,
        String id,
        Object entity ) {
        return new EntityReply<Cost>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete(
        ProjectileBackend backend,
        String id ) {
        // No wrapping is needed, since delete returns a plain Reply.
        return Reply.unsupported();
    }

    @Override
    protected Reply<?> meta(
        ProjectileBackend backend,
        String id,
        String field ) {
        return backend.metaCost( id, field );
    }

    @Override
    protected Reply<?> local(
        ProjectileBackend backend,
        String id,
        String field ) {
        return backend.localCost( id, field );
    }

}
