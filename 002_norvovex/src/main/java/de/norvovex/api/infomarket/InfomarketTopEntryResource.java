/*
 * Offers InfoMarket top entries as a list-only resource. list builds an InfomarketTopEntryFilter
 * from this resource and hands it to the backend, together with the extra fields from
 * getBsmExtraFields. Every other operation, including get by id, returns an unsupported reply.
 * createBean supplies a new, empty InfomarketTopEntry bean.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class InfomarketTopEntryResource extends EntityResource<InfomarketTopEntry> {

    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( InfomarketTopEntry.class );


    @Override
    protected Object createBean() {
        return new InfomarketTopEntry();
    }

    @Override
    protected Reply<InfomarketTopEntry> list( ProjectileBackend backend ) {
        // The filter takes this resource as its source. The backend gets the filter and the extra
        // fields and builds the whole reply.
        InfomarketTopEntryFilter filter = new InfomarketTopEntryFilter( this );
        return backend.listTopEntries( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected Reply<InfomarketTopEntry> create( ProjectileBackend backend, Object body ) {
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<InfomarketTopEntry> get( ProjectileBackend backend, String id ) {
        // Single top entries cannot be fetched by id; list is the only way to reach them.
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<InfomarketTopEntry> update( ProjectileBackend backend, String id, Object body ) {
        return new EntityReply<InfomarketTopEntry>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return new EntityReply<InfomarketTopEntry>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<InfomarketTopEntry>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<InfomarketTopEntry>( Reply.unsupported() );
    }
    
}
