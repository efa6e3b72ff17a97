/*
 * Serves absences read-only. list builds an AbsenceFilter from this request's query and passes it,
 * together with getBsmExtraFields' result, to the backend. get looks up one absence by id with the
 * same extra fields, and meta and local delegate by id and field. Create, update and delete answer
 * unsupported.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class AbsenceResource extends EntityResource<Absence> {

  @Override
  protected DynaBean createBean() {
    return new AbsenceBean();
  }


  @Override
  protected Reply<Absence> list( ProjectileBackend backend ) {
    // The filter constructor throws a RuntimeException on a malformed startDate or endDate, so
    // list fails before the backend is called.
    AbsenceFilter filter = new AbsenceFilter( this );
    return backend.listAbsences( filter, getBsmExtraFields( this ) );
  }


  @Override
  protected Reply<Absence> get( ProjectileBackend backend,
                                String id ) {
    return backend.getAbsence( id, getBsmExtraFields( this ) );
  }


  @Override
  protected Reply<Absence> update( ProjectileBackend backend,
                                   String id, Object entity ) {
    return Reply.unsupported();
  }


  @Override
  protected Reply<?> delete( ProjectileBackend backend,
                             String id ) {
    return Reply.unsupported();
  }


  @Override
  protected Reply<Absence> create( ProjectileBackend backend,
                                   Object entity ) {
    return Reply.unsupported();
  }


  @Override
  protected Reply<?> meta( ProjectileBackend backend,
                           String id, String field ) {
    return backend.metaAbsence( id, field );
  }


  @Override
  protected Reply<?> local( ProjectileBackend backend,
                            String id, String field ) {
    return backend.localAbsence( id, field );
  }


}
