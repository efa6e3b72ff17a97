/*
 * Offers InfoMarket statistics as a read-only entity resource. Only get is passed to the backend,
 * with the id and the extra fields from getBsmExtraFields. Every other operation answers with an
 * unsupported reply wrapped in an EntityReply. createBean supplies a new, empty
 * InfomarketStatistics bean.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class InfomarketStatisticsResource extends EntityResource<InfomarketStatistics> {

    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( InfomarketStatistics.class );


    @Override
    protected Object createBean() {
        return new InfomarketStatistics();
    }

    @Override
    protected Reply<InfomarketStatistics> list( ProjectileBackend backend ) {
        // Statistics cannot be listed; an entry can only be read by its id through get.
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<InfomarketStatistics> create( ProjectileBackend backend, Object body ) {
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<InfomarketStatistics> get( ProjectileBackend backend, String id ) {
        // The id and the requested extra fields go through unchanged, and the backend builds the
        // whole reply, including any error status.
        return backend.getInfomarketStatistics( id, getBsmExtraFields( this ) );
    }

    @Override
    protected Reply<InfomarketStatistics> update( ProjectileBackend backend, String id, Object body ) {
        return new EntityReply<InfomarketStatistics>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return new EntityReply<InfomarketStatistics>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<InfomarketStatistics>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<InfomarketStatistics>( Reply.unsupported() );
    }
    
}
