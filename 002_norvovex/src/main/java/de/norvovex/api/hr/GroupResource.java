/*
 * Exposes groups as a read-only REST resource. list, get, meta and local pass to the group methods
 * of ProjectileBackend. create, update and delete never call the backend and answer with
 * Reply.unsupported().
 */
package de.norvovex.api.hr;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class GroupResource extends EntityResource<Group> {

    @Override
    protected DynaBean createBean() {
        return new GroupBean();
    }

    @Override
    protected Reply<Group> list(ProjectileBackend backend) {
        // Builds the filter from this resource and passes the same extra field selection that get
        // uses.
        GroupFilter filter = new GroupFilter( this );
        return backend.listGroups( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Group> create(ProjectileBackend backend, Object bean) {
        // Wraps the unsupported reply in an EntityReply to match the declared return type; update
        // does the same, while delete can return it directly.
        return new EntityReply<Group>( Reply.unsupported() );
    }

    @Override
    protected EntityReply<Group> get(ProjectileBackend backend, String id) {
        return backend.getGroup( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Group> update(ProjectileBackend backend, String id, Object bean) {
        return new EntityReply<Group>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete(ProjectileBackend backend, String id) {
        return Reply.unsupported();
    }

    @Override
    protected Reply<?> meta(ProjectileBackend backend, String id, String api) {
        return backend.metaGroup( id, api );
    }

    @Override
    protected Reply<?> local(ProjectileBackend backend, String id, String field) {
        return backend.localGroup( id, field );
    }

}
