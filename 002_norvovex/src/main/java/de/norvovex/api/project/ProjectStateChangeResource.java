/*
 * Accepts project state changes only as new entries. Create passes the entity to
 * ProjectileBackend, while list, get, update, delete, meta and local all answer
 * Reply.unsupported() without calling the backend.
 */
package de.norvovex.api.project;

import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class ProjectStateChangeResource extends EntityResource<ProjectStateChange> {
  
  /**
   * Built once when the class loads; WrapDynaClass.createDynaClass introspects the bean properties
   * of ProjectStateChange.
   */
  static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( ProjectStateChange.class );
  
  
  @Override
  protected Object createBean() {
    // Unlike the other resources, this returns a plain ProjectStateChange rather than a DynaBean,
    // which the Object return type allows.
    return new ProjectStateChange();
  }
  
  @Override
  protected Reply<ProjectStateChange> list( ProjectileBackend backend ) {
    
    return Reply.unsupported();
    
  }
  
  @Override
  protected Reply<ProjectStateChange> create(
    ProjectileBackend backend, Object entity ) {
    
    // The cast succeeds for the object from createBean; an object of any other type throws
    // ClassCastException.
    return backend.createProjectStateChange( (ProjectStateChange)entity );
    
  }
  
  @Override
  protected Reply<ProjectStateChange> get( ProjectileBackend backend, String id ) {
    
    return Reply.unsupported();
    
  }
  
  @Override
  protected Reply<ProjectStateChange> update(
    ProjectileBackend backend, String id, Object entity ) {
    
    return Reply.unsupported();
    
  }
  
  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id ) {
    
    return Reply.unsupported();
    
  }
  
  @Override
  protected Reply<?> meta(
    ProjectileBackend backend, String id, String field ) {
    
    return Reply.unsupported();
    
  }
  
  @Override
  protected Reply<?> local(
    ProjectileBackend backend, String id, String field ) {
    
    return Reply.unsupported();
    
  }
  
}
