/*
 * Read-only REST resource for ValueAddedTax entities. List, get, meta and local requests are
 * passed to the matching ProjectileBackend methods, while create, update and delete are answered
 * with an unsupported reply. createBean supplies ValueAddedTaxBean.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ValueAddedTaxResource
    extends
    EntityResource<ValueAddedTax> {

    @Override
    protected DynaBean createBean() {
        return new ValueAddedTaxBean();
    }

    @Override
    protected Reply<ValueAddedTax> list(
        ProjectileBackend backend ) {
        // The filter, built from this resource, narrows which tax entries the backend lists, and
        // the requested extra fields go along with it.
        ValueAddedTaxFilter filter = new ValueAddedTaxFilter( this );
        return backend.listValueAddedTaxes( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<ValueAddedTax> create(
        ProjectileBackend backend,
        Object entity ) {
        // Creation is refused, and the unsupported reply is wrapped to fit EntityReply.
        return new EntityReply<ValueAddedTax>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<ValueAddedTax> get(
        ProjectileBackend backend,
        String id ) {
        // Single reads request the same extra fields as the list.
        return backend.getValueAddedTax( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<ValueAddedTax> update(
        ProjectileBackend backend,
        String id,
        Object entity ) {
        return new EntityReply<ValueAddedTax>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete(
        ProjectileBackend backend,
        String id ) {
        return Reply.unsupported();
    }

    @Override
    protected Reply<?> meta(
        ProjectileBackend backend,
        String id,
        String field ) {
        // Meta requests are forwarded with the id and field unchanged.
        return backend.metaValueAddedTax( id, field );
    }

    @Override
    protected Reply<?> local(
        ProjectileBackend backend,
        String id,
        String field ) {
        return backend.localValueAddedTax( id, field );
    }

}
