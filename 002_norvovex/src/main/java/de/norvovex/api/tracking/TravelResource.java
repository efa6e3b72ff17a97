/*
 * Routes the generic EntityResource operations for trips to the matching ProjectileBackend methods
 * and returns each reply as the backend produced it. New beans are TravelBean instances, so values
 * use the property names that bean defines, including its rename of the backend key to "id".
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TravelResource extends EntityResource<Travel> {

    
    @Override
    protected DynaBean createBean() {
        return new TravelBean();
    }

    @Override
    protected Reply<Travel> list(ProjectileBackend backend) {
        TravelFilter filter = new TravelFilter( this );
        // The filter and the extra-field list are both taken from this resource instance.
        return backend.listTravels( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Travel> create(ProjectileBackend backend,
            Object entity ) {
        return backend.createTravel( (Travel) entity );
    }
    
    @Override
    protected EntityReply<Travel> get(ProjectileBackend backend,
            String id ) {
        return backend.getTravel( id, getBsmExtraFields( this ) );
    }
    
    @Override
    protected EntityReply<Travel> update(ProjectileBackend backend,
            String id, Object entity ) {
        // A value that does not implement Travel makes this cast throw ClassCastException before
        // the backend is called.
        return backend.updateTravel( id, (Travel) entity );
    }

    @Override
    protected Reply<?> delete(ProjectileBackend backend, String id) {
        return backend.deleteTravel( id );
    }

    @Override
    protected Reply<?> meta(ProjectileBackend backend, String id, String field) {
        return (Reply<?>) backend.metaTravel( id, field );
    }

    @Override
    protected Reply<?> local(ProjectileBackend backend, String id, String field) {
        return (Reply<?>) backend.localTravel( id, field );
    }
    
}
