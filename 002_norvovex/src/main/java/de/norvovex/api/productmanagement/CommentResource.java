/*
 * Binds the comment endpoint to the backend: createBean supplies a CommentBean, list builds a
 * CommentFilter from this resource's request, and each other operation forwards to the matching
 * comment method of ProjectileBackend and returns its reply unchanged.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class CommentResource extends EntityResource<Comment> {

    @Override
    protected DynaBean createBean() {
        return new CommentBean();
    }

    @Override
    protected Reply<Comment> list( ProjectileBackend backend ) {
        // The filter is built from this resource itself, so its criteria come from the current
        // request.
        CommentFilter filter = new CommentFilter( this );
        return backend.listComments( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Comment> create( ProjectileBackend backend, Object entity ) {
        // The cast throws ClassCastException unless entity implements Comment, which any
        // CommentBean from createBean does.
        return backend.createComment( (Comment) entity );
    }

    @Override
    protected EntityReply<Comment> get( ProjectileBackend backend, String id ) {
        return backend.getComment( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<Comment> update( ProjectileBackend backend, String id, Object entity ) {
        return backend.updateComment( id, (Comment) entity );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return backend.deleteComment( id );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        return backend.metaComment( id, field );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return backend.localComment( id, field );
    }

}
