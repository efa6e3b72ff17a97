/*
 * Connects the generic EntityResource to the backend's travel-application operations: each
 * override forwards to the matching ProjectileBackend method and returns its reply unchanged.
 * Beans it creates are TravelApplicationBean instances, and list and get also pass the extra
 * fields that getBsmExtraFields reports for this resource.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class TravelApplicationResource extends EntityResource<TravelApplication> {

    
    @Override
    protected DynaBean createBean() {
        return new TravelApplicationBean();
    }

    @Override
    protected Reply<TravelApplication> list(ProjectileBackend backend) {
        // The filter is built from this resource instance, the same object that is passed to
        // getBsmExtraFields on the next line.
        TravelApplicationFilter filter = new TravelApplicationFilter( this );
        return backend.listTravelApplications( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<TravelApplication> create(ProjectileBackend backend,
            Object entity ) {
        // The entity arrives as a plain Object, so a value that does not implement
        // TravelApplication makes this cast throw ClassCastException.
        return backend.createTravelApplication( (TravelApplication) entity );
    }
    
    @Override
    protected EntityReply<TravelApplication> get(ProjectileBackend backend,
            String id ) {
        return backend.getTravelApplication( id, getBsmExtraFields( this ) );
    }
    
    @Override
    protected EntityReply<TravelApplication> update(ProjectileBackend backend,
            String id, Object entity ) {
        return backend.updateTravelApplication( id, (TravelApplication) entity );
    }

    @Override
    protected Reply<?> delete(ProjectileBackend backend, String id) {
        return backend.deleteTravelApplication( id );
    }

    @Override
    protected Reply<?> meta(ProjectileBackend backend, String id, String field) {
        // Whatever the backend returns is cast to Reply<?> before it is returned, and local below
        // does the same.
        return (Reply<?>) backend.metaTravelApplication( id, field );
    }

    @Override
    protected Reply<?> local(ProjectileBackend backend, String id, String field) {
        return (Reply<?>) backend.localTravelApplication( id, field );
    }
    
    
    
}
