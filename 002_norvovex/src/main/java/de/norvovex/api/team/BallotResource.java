/*
 * REST resource for ballots that turns each entity operation into a backend call. Listing builds a
 * BallotFilter from the current request, and get passes the extra-field selection from
 * getBsmExtraFields. Ballots can be listed, read and updated, but create and delete are refused.
 */
package de.norvovex.api.team;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class BallotResource extends EntityResource<Ballot>
{


  @Override
  protected DynaBean createBean()
  {
    return new BallotBean();
  }

  @Override
  protected Reply<Ballot> list( ProjectileBackend backend )
  {
    BallotFilter filter = new BallotFilter( this );
    return backend.listBallots( filter, getBsmExtraFields( this ) );
  }

  @Override
  protected EntityReply<Ballot> create( ProjectileBackend backend, Object entity )
  {
    // Reply.unsupported() is wrapped in an EntityReply to fit the declared return type.
    return new EntityReply( Reply.unsupported() );
  }

  @Override
  protected EntityReply<Ballot> get( ProjectileBackend backend, String id )
  {
    return backend.getBallot( id, getBsmExtraFields( this ) );
  }

  @Override
  protected EntityReply<Ballot> update( ProjectileBackend backend, String id, Object entity )
  {
    // The entity is cast to Ballot, so the object handed in must implement it, or a
    // ClassCastException follows.
    return backend.updateBallot( id, (Ballot) entity );
  }

  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id )
  {
    return Reply.unsupported();
  }

  @Override
  protected Reply<?> meta( ProjectileBackend backend, String id, String field )
  {
    return (Reply<?>) backend.metaBallot( id, field );
  }

  @Override
  protected Reply<?> local( ProjectileBackend backend, String id, String field )
  {
    return (Reply<?>) backend.localBallot( id, field );
  }



}
