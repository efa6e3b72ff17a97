/*
 * Exposes absence applications through the entity resource base so that only creation reaches the
 * backend. Listing, reading, updating and deleting each answer with an unsupported reply. Meta and
 * local queries get newly built MetaReply and LocalReply objects without consulting the backend.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.LocalReply;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class AbsenceApplicationResource extends EntityResource<AbsenceApplication> {

  @Override
  protected DynaBean createBean() {
    return new AbsenceApplicationBean();
  }


  @Override
  protected Reply<AbsenceApplication> list( ProjectileBackend backend ) {
    return Reply.unsupported();
  }


  @Override
  protected Reply<AbsenceApplication> get( ProjectileBackend backend,
                                           String id ) {
    return Reply.unsupported();
  }


  @Override
  protected Reply<AbsenceApplication> update( ProjectileBackend backend,
                                              String id, Object entity ) {
    return Reply.unsupported();
  }


  @Override
  protected Reply<?> delete( ProjectileBackend backend,
                             String id ) {
    return Reply.unsupported();
  }


  @Override
  protected Reply<AbsenceApplication> create( ProjectileBackend backend,
                                              Object entity ) {
    // The entity is cast to AbsenceApplication, so a body of any other type throws
    // ClassCastException here before the backend is called.
    return backend.createAbsenceApplication( (AbsenceApplication) entity );
  }


  @Override
  protected Reply<?> meta( ProjectileBackend backend,
                           String id, String field ) {
    // Neither id nor field is read; each request gets a fresh reply object.
    return new MetaReply();
  }


  @Override
  protected Reply<?> local( ProjectileBackend backend,
                           String id, String field ) {
    return new LocalReply();
  }


}
