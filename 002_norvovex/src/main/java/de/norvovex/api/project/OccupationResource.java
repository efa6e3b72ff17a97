/*
 * Exposes occupations as read-only. List, get, meta and local go to ProjectileBackend, while
 * create, update and delete never reach the backend and answer with an unsupported reply.
 * createBean supplies an OccupationBean for the base class.
 */
package de.norvovex.api.project;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class OccupationResource extends EntityResource<Occupation> {

  @Override
  protected DynaBean createBean() {
    return new OccupationBean();
  }
  
  @Override
  protected Reply<Occupation> list( ProjectileBackend backend ) {
    
    // The filter and the extra fields both come from this resource, as in the get call below.
    OccupationFilter filter = new OccupationFilter( this );
    return backend.listOccupations( filter, getBsmExtraFields( this ) );
    
  }
  
  @Override
  protected EntityReply<Occupation> create(
    ProjectileBackend backend, Object entity ) {
    
    // The backend is not called; Reply.unsupported() is wrapped so the result fits the EntityReply
    // return type.
    return new EntityReply<Occupation>(
      Reply.unsupported() );
    
  }
  
  @Override
  protected EntityReply<Occupation> get(
    ProjectileBackend backend, String id ) {
    
    return backend.getOccupation( id, getBsmExtraFields( this ) );
    
  }
  
  @Override
  protected EntityReply<Occupation> update(
    ProjectileBackend backend, String id, Object entity ) {
    
    return new EntityReply<Occupation>(
      Reply.unsupported() );
    
  }
  
  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id ) {
    
    // An EntityReply is built here even though the declared return type is Reply<?>, which any
    // reply satisfies.
    return new EntityReply<Occupation>(
      Reply.unsupported() );
    
  }
  
  @Override
  protected Reply<?> meta(
    ProjectileBackend backend, String id, String field ) {
    
    return backend.metaOccupation( id, field );
    
  }
  
  @Override
  protected Reply<?> local(
    ProjectileBackend backend, String id, String field ) {
    
    return backend.localOccupation( id, field );
    
  }
  
}
