/*
 * Forwards each entity operation on food entries to the backend. list builds a FoodFilter from
 * this request and sends it with getBsmExtraFields' result, and get sends the id with the same
 * extra fields. create and update cast the entity to Food, and delete, meta and local pass their
 * id and field through. Bean instances come from FoodBean.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class FoodResource extends EntityResource<Food> {

  @Override
  protected DynaBean createBean() {
    return new FoodBean();
  }


  @Override
  protected Reply<Food> list( ProjectileBackend backend ) {
    FoodFilter filter = new FoodFilter( this );
    return backend.listFoods( filter, getBsmExtraFields( this ) );
  }


  @Override
  protected EntityReply<Food> create( ProjectileBackend backend,
                                      Object entity ) {
    return backend.createFood( (Food) entity );
  }


  @Override
  protected EntityReply<Food> get( ProjectileBackend backend,
                                          String id ) {
    return backend.getFood( id, getBsmExtraFields( this ) );
  }


  @Override
  protected EntityReply<Food> update( ProjectileBackend backend,
                                             String id, Object entity ) {
    // A non-Food entity throws ClassCastException on this cast, as it does in create.
    return backend.updateFood( id, (Food) entity );
  }


  @Override
  protected Reply<?> delete( ProjectileBackend backend,
                             String id ) {
    return backend.deleteFood( id );
  }


  @Override
  protected Reply<?> meta( ProjectileBackend backend,
                           String id, String field ) {
    return backend.metaFood( id, field );
  }


  @Override
  protected Reply<?> local( ProjectileBackend backend,
                            String id, String field ) {
    return backend.localFood( id, field );
  }


}
