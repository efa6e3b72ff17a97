/*
 * Read-only REST resource for FlatRate entities. Listing and single reads go to the backend with a
 * FlatRateFilter and the requested extra fields, and meta and local lookups are forwarded by id
 * and field. Every write operation answers with an unsupported reply, and FlatRateBean is supplied
 * as the entity bean.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class FlatRateResource
    extends
    EntityResource<FlatRate> {

    @Override
    protected DynaBean createBean() {
        return new FlatRateBean();
    }

    @Override
    protected Reply<FlatRate> list(
        ProjectileBackend backend ) {
        // The filter is built from this resource and sent together with the requested extra
        // fields.
        FlatRateFilter filter = new FlatRateFilter( this );
        return backend.listFlatRates( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<FlatRate> create(
        ProjectileBackend backend,
        Object entity ) {
        return new EntityReply<FlatRate>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<FlatRate> get(
        ProjectileBackend backend,
        String id ) {
        return backend.getFlatRate( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<FlatRate> update(
        ProjectileBackend backend,
        String id,
        Object entity ) {
        // Updates are refused the same way as creates, wrapped to fit the EntityReply type.
        return new EntityReply<FlatRate>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete(
        ProjectileBackend backend,
        String id ) {
        // Deleting is refused with a plain unsupported reply.
        return Reply.unsupported();
    }

    @Override
    protected Reply<?> meta(
        ProjectileBackend backend,
        String id,
        String field ) {
        return backend.metaFlatRate( id, field );
    }

    @Override
    protected Reply<?> local(
        ProjectileBackend backend,
        String id,
        String field ) {
        // Field lookups need both an id and a field name, which are passed through unchanged.
        return backend.localFlatRate( id, field );
    }

}
