/*
 * Serves profiles as a REST resource that can only be listed, or fetched by id, through
 * ProjectileBackend. create, update, delete, meta and local all answer with Reply.unsupported()
 * without calling the backend.
 */
package de.norvovex.api.hr;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

public class ProfileResource extends EntityResource<Profile> {

    /**
     * Returns a plain Profile object; unlike the other resources here, the declared return type is
     * Object, not DynaBean.
     */
    @Override
    protected Object createBean() {
        return new Profile();
    }

    @Override
    protected Reply<Profile> list(ProjectileBackend backend) {
        ProfileFilter filter = new ProfileFilter( this );
        return backend.listProfiles( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Profile> create(ProjectileBackend backend, Object bean) {
        return new EntityReply<Profile>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<Profile> get(ProjectileBackend backend, String id) {
        return backend.getProfile( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Profile> update(ProjectileBackend backend, String id, Object bean) {
        return new EntityReply<Profile>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete(ProjectileBackend backend, String id) {
        return Reply.unsupported();
    }

    /**
     * Wrapped in an EntityReply like create and update, although the method is only declared to
     * return Reply; local does the same.
     */
    @Override
    protected Reply<?> meta(ProjectileBackend backend, String id, String api) {
        return new EntityReply<Profile>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> local(ProjectileBackend backend, String id, String field) {
        return new EntityReply<Profile>( Reply.unsupported() );
    }

}
