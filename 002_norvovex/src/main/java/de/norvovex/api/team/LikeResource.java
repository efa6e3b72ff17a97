/*
 * REST resource for likes: list, create, read and update go to the backend, while delete, meta and
 * local all answer unsupported. Its bean is a plain Like object created directly rather than a
 * dynamic bean, and incoming entities are cast to Like.
 */
package de.norvovex.api.team;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

public class LikeResource extends EntityResource<Like>
{


  protected Object createBean()
  {
    // A fresh Like starts with a null id, a null likes count and like set to false.
    return new Like();
  }

  @Override
  protected Reply<Like> list( ProjectileBackend backend )
  {
    LikeFilter filter = new LikeFilter( this );
    return backend.listLikes( filter, getBsmExtraFields( this ) );
  }

  @Override
  protected EntityReply<Like> create( ProjectileBackend backend, Object entity )
  {
    return backend.createLike( (Like) entity );
  }

  @Override
  protected EntityReply<Like> get( ProjectileBackend backend, String id )
  {
    return backend.getLike( id, getBsmExtraFields( this ) );
  }

  @Override
  protected EntityReply<Like> update( ProjectileBackend backend, String id, Object entity )
  {
    return backend.updateLike( id, (Like) entity );
  }

  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id )
  {
    // Delete, meta and local all return this same wrapped unsupported reply.
    return new EntityReply( Reply.unsupported() );
  }

  @Override
  protected Reply<?> meta( ProjectileBackend backend, String id, String field )
  {
    return new EntityReply( Reply.unsupported() );
  }

  @Override
  protected Reply<?> local( ProjectileBackend backend, String id, String field )
  {
    return new EntityReply( Reply.unsupported() );
  }


}
