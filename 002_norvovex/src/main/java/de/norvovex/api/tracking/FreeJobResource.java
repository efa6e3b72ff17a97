/*
 * Routes job requests to the backend. list builds a FreeJobFilter from this request and passes it
 * with getBsmExtraFields' result, and get fetches one job by id with the same fields. update sends
 * the id and the entity cast to FreeJob. meta and local delegate by id and field.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class FreeJobResource extends EntityResource<FreeJob> {

  @Override
  protected DynaBean createBean() {
    // FreeJobBean implements FreeJob, and its rename table pairs the property "job" with "id".
    return new FreeJobBean();
  }


  @Override
  protected Reply<FreeJob> list( ProjectileBackend backend ) {
    FreeJobFilter filter = new FreeJobFilter( this );
    return backend.listFreeJobs( filter, getBsmExtraFields( this ) );
  }


  @Override
  protected EntityReply<FreeJob> create( ProjectileBackend backend,
                                          Object entity ) {
    return null;
  }


  @Override
  protected EntityReply<FreeJob> get( ProjectileBackend backend,
                                             String id ) {
    return backend.getFreeJob( id, getBsmExtraFields( this ) );
  }


  @Override
  protected EntityReply<FreeJob> update( ProjectileBackend backend,
                                                String id, Object entity ) {
    // A body of any other type fails this cast with ClassCastException before the backend is
    // called.
    return backend.updateFreeJob( id, (FreeJob) entity );
  }


  @Override
  protected Reply<?> delete( ProjectileBackend backend,
                             String id ) {
    return null;
  }


  @Override
  protected Reply<?> meta( ProjectileBackend backend,
                           String id, String field ) {
    return backend.metaFreeJob( id, field );
  }


  @Override
  protected Reply<?> local( ProjectileBackend backend,
                            String id, String field ) {
    return backend.localFreeJob( id, field );
  }


}
