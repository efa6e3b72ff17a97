/*
 * Visits can only be recorded. create casts the request body to Visit and hands it to
 * backend.createVisit, and every other operation returns an unsupported reply. createBean supplies
 * a new, empty Visit.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class VisitResource extends EntityResource<Visit> {

    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( Visit.class );


    @Override
    protected Object createBean() {
        return new Visit();
    }

    @Override
    protected Reply<Visit> list( ProjectileBackend backend ) {
        // Visits cannot be listed, read, changed or removed through this resource.
        return new EntityReply<Visit>( Reply.unsupported() );
    }

    @Override
    protected Reply<Visit> create( ProjectileBackend backend, Object body ) {
        // The body must be a Visit; any other object type makes the cast throw ClassCastException.
        return backend.createVisit( (Visit)body );
    }

    @Override
    protected Reply<Visit> get( ProjectileBackend backend, String id ) {
        return new EntityReply<Visit>( Reply.unsupported() );
    }

    @Override
    protected Reply<Visit> update( ProjectileBackend backend, String id, Object body ) {
        return new EntityReply<Visit>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return new EntityReply<Visit>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<Visit>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<Visit>( Reply.unsupported() );
    }
    
}
