/*
 * Read-only REST resource for Currency entities. List, get, meta and local requests go to the
 * matching ProjectileBackend calls, while create, update and delete return an unsupported reply.
 * CurrencyBean is the bean type handed out by createBean.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class CurrencyResource
    extends
    EntityResource<Currency> {

    @Override
    protected DynaBean createBean() {
        return new CurrencyBean();
    }

    @Override
    protected Reply<Currency> list(
        ProjectileBackend backend ) {
        // A CurrencyFilter built from this resource narrows the list, and the requested extra
        // fields travel with it.
        CurrencyFilter filter = new CurrencyFilter( this );
        return backend.listCurrencies( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Currency> create(
        ProjectileBackend backend,
        Object entity ) {
        // The unsupported reply is wrapped to fit the EntityReply return type.
        return new EntityReply<Currency>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<Currency> get(
        ProjectileBackend backend,
        String id ) {
        // Extra fields are requested here too, so a single read asks for the same added fields as
        // the list.
        return backend.getCurrency( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Currency> update(
        ProjectileBackend backend,
        String id,
        Object entity ) {
        return new EntityReply<Currency>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete(
        ProjectileBackend backend,
        String id ) {
        // Returned unwrapped, since delete's type is a plain Reply.
        return Reply.unsupported();
    }

    @Override
    protected Reply<?> meta(
        ProjectileBackend backend,
        String id,
        String field ) {
        return backend.metaCurrency( id, field );
    }

    @Override
    protected Reply<?> local(
        ProjectileBackend backend,
        String id,
        String field ) {
        return backend.localCurrency( id, field );
    }

}
