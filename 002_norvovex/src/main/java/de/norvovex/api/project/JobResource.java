/*
 * Connects the generic EntityResource operations for jobs to the matching ProjectileBackend calls,
 * with JobBean as the bean handed out by createBean.
 */
package de.norvovex.api.project;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class JobResource extends EntityResource<Job> {

  @Override
  protected DynaBean createBean() {
    return new JobBean();
  }
  
  @Override
  protected Reply<Job> list( ProjectileBackend backend ) {
    
    // The filter is built from this resource, which also supplies the extra fields passed
    // alongside it.
    JobFilter filter = new JobFilter( this );
    return backend.listJobs( filter, getBsmExtraFields( this ) );
    
  }
  
  @Override
  protected EntityReply<Job> create( ProjectileBackend backend, Object entity ) {
    
    // A JobBean from createBean passes this cast because it implements Job; an object of any other
    // type throws ClassCastException.
    return backend.createJob( (Job)entity );
    
  }
  
  @Override
  protected EntityReply<Job> get( ProjectileBackend backend, String id ) {
    
    return backend.getJob( id, getBsmExtraFields( this ) );
    
  }
  
  @Override
  protected EntityReply<Job> update(
    ProjectileBackend backend, String id, Object entity ) {
    
    // The id argument is passed alongside the entity, so the call names the job to change apart
    // from the entity's own fields.
    return backend.updateJob( id, (Job)entity );
    
  }
  
  @Override
  protected Reply<?> delete( ProjectileBackend backend, String id ) {
    
    return backend.deleteJob( id );
    
  }
  
  @Override
  protected Reply<?> meta(
    ProjectileBackend backend, String id, String field ) {
    
    return backend.metaJob( id, field );
    
  }
  
  @Override
  protected Reply<?> local(
    ProjectileBackend backend, String id, String field ) {
    
    return backend.localJob( id, field );
    
  }
  
}
