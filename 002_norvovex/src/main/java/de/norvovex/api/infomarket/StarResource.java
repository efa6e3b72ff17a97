/*
 * Stars can only be created. create casts the request body to Star and hands it to
 * backend.createStar, and every other operation returns an unsupported reply. createBean supplies
 * a new, empty Star.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class StarResource extends EntityResource<Star> {

    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( Star.class );


    @Override
    protected Object createBean() {
        return new Star();
    }

    @Override
    protected Reply<Star> list( ProjectileBackend backend ) {
        // Stars cannot be listed or read back through this resource; create is the only operation
        // that reaches the backend.
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<Star> create( ProjectileBackend backend, Object body ) {
        // The body must be a Star; any other object type makes the cast throw ClassCastException.
        return backend.createStar( (Star)body );
    }

    @Override
    protected Reply<Star> get( ProjectileBackend backend, String id ) {
        return new EntityReply<Star>( Reply.unsupported() );
    }

    @Override
    protected Reply<Star> update( ProjectileBackend backend, String id, Object body ) {
        return new EntityReply<Star>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return new EntityReply<Star>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<Star>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<Star>( Reply.unsupported() );
    }
    
}
