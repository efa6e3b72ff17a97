/*
 * Connects the generic EntityResource operations for projects to ProjectileBackend calls and
 * supplies ProjectBean through createBean; every operation reaches the backend.
 */
package de.norvovex.api.project;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class ProjectResource extends EntityResource<Project> {

  @Override
  protected DynaBean createBean() {
    return new ProjectBean();
  }
  
  @Override
  protected Reply<Project> list( ProjectileBackend backend ) {
    
    // Built from this resource, which also provides the extra fields passed with it.
    ProjectFilter filter = new ProjectFilter( this );
    return backend.listProjects( filter, getBsmExtraFields( this ) );
    
  }
  
  @Override
  protected EntityReply<Project> create( ProjectileBackend backend, Object entity ) {
    
    // A ProjectBean from createBean passes this cast because it implements Project; another type
    // throws ClassCastException.
    return backend.createProject( (Project)entity );
    
  }
  
  @Override
  protected EntityReply<Project> get( ProjectileBackend backend, String id ) {
    
    return backend.getProject( id,
      getBsmExtraFields( this ) );
    
  }
  
  @Override
  protected EntityReply<Project> update(
    ProjectileBackend backend, String id, Object entity ) {
    
    // The id argument is passed alongside the entity, so the call names the project to change, not
    // only the entity's own fields.
    return backend.updateProject( id, (Project)entity );
    
  }
  
  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id ) {
    
    return backend.deleteProject( id );
    
  }
  
  @Override
  protected Reply<?> meta(
    ProjectileBackend backend, String id, String field ) {
    
    return backend.metaProject( id, field );
    
  }
  
  @Override
  protected Reply<?> local(
    ProjectileBackend backend, String id, String field ) {
    
    return backend.localProject( id, field );
    
  }
  
}
