/*
 * Maps the generic EntityResource operations for travel headers one to one onto ProjectileBackend
 * calls and returns each reply unchanged. createBean yields a new TravelHeaderBean on every call,
 * list builds a TravelHeaderFilter from this resource, and both list and get include
 * getBsmExtraFields(this).
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TravelHeaderResource extends EntityResource<TravelHeader> {

    
    @Override
    protected DynaBean createBean() {
        return new TravelHeaderBean();
    }

    @Override
    protected Reply<TravelHeader> list(ProjectileBackend backend) {
        TravelHeaderFilter filter = new TravelHeaderFilter( this );
        return backend.listTravelHeaders( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<TravelHeader> create(ProjectileBackend backend,
            Object entity ) {
        // Casts the incoming Object to TravelHeader, and any other type throws ClassCastException
        // before the backend is called.
        return backend.createTravelHeader( (TravelHeader) entity );
    }
    
    @Override
    protected EntityReply<TravelHeader> get(ProjectileBackend backend,
            String id ) {
        return backend.getTravelHeader( id, getBsmExtraFields( this ) );
    }
    
    @Override
    protected EntityReply<TravelHeader> update(ProjectileBackend backend,
            String id, Object entity ) {
        return backend.updateTravelHeader( id, (TravelHeader) entity );
    }

    @Override
    protected Reply<?> delete(ProjectileBackend backend, String id) {
        return backend.deleteTravelHeader( id );
    }

    @Override
    protected Reply<?> meta(ProjectileBackend backend, String id, String field) {
        // meta and local both take an id and a field name and cast the backend result to Reply<?>
        // before returning it.
        return (Reply<?>) backend.metaTravelHeader( id, field );
    }

    @Override
    protected Reply<?> local(ProjectileBackend backend, String id, String field) {
        return (Reply<?>) backend.localTravelHeader( id, field );
    }
    
}
