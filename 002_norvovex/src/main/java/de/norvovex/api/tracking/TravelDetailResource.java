/*
 * Forwards each EntityResource operation for travel details to the matching ProjectileBackend
 * method and returns the backend's reply as it is. New beans are TravelDetailBean instances, and
 * list and get also pass getBsmExtraFields(this) along with the filter or id.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TravelDetailResource extends EntityResource<TravelDetail> {

    
    @Override
    protected DynaBean createBean() {
        return new TravelDetailBean();
    }

    @Override
    protected Reply<TravelDetail> list(ProjectileBackend backend) {
        // The filter is constructed from this same resource, so the filter and the extra-field
        // list come from one object.
        TravelDetailFilter filter = new TravelDetailFilter( this );
        return backend.listTravelDetails( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<TravelDetail> create(ProjectileBackend backend,
            Object entity ) {
        return backend.createTravelDetail( (TravelDetail) entity );
    }
    
    @Override
    protected EntityReply<TravelDetail> get(ProjectileBackend backend,
            String id ) {
        return backend.getTravelDetail( id, getBsmExtraFields( this ) );
    }
    
    @Override
    protected EntityReply<TravelDetail> update(ProjectileBackend backend,
            String id, Object entity ) {
        // The id is passed as an argument separate from the entity, and a value that is not a
        // TravelDetail makes the cast throw ClassCastException.
        return backend.updateTravelDetail( id, (TravelDetail) entity );
    }

    @Override
    protected Reply<?> delete(ProjectileBackend backend, String id) {
        return backend.deleteTravelDetail( id );
    }

    @Override
    protected Reply<?> meta(ProjectileBackend backend, String id, String field) {
        return (Reply<?>) backend.metaTravelDetail( id, field );
    }

    @Override
    protected Reply<?> local(ProjectileBackend backend, String id, String field) {
        return (Reply<?>) backend.localTravelDetail( id, field );
    }
    
}
