/*
 * Maps every entity operation on drives to its matching backend call. list filters through a
 * DriveFilter built from this request, and both get and list pass the extra fields from
 * getBsmExtraFields. create and update hand over the entity cast to Drive, while delete, meta and
 * local pass their id and field straight through. create, get and update narrow the return type to
 * EntityReply.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class DriveResource extends EntityResource<Drive> {

  @Override
  protected DynaBean createBean() {
    return new DriveBean();
  }


  @Override
  protected Reply<Drive> list( ProjectileBackend backend ) {
    DriveFilter filter = new DriveFilter( this );
    return backend.listDrives( filter, getBsmExtraFields( this ) );
  }


  @Override
  protected EntityReply<Drive> create( ProjectileBackend backend,
                                       Object entity ) {
    // A body that is not a Drive fails this cast with ClassCastException before the backend is
    // reached; update casts the same way.
    return backend.createDrive( (Drive) entity );
  }


  @Override
  protected EntityReply<Drive> get( ProjectileBackend backend,
                                          String id ) {
    return backend.getDrive( id, getBsmExtraFields( this ) );
  }


  @Override
  protected EntityReply<Drive> update( ProjectileBackend backend,
                                             String id, Object entity ) {
    return backend.updateDrive( id, (Drive) entity );
  }


  @Override
  protected Reply<?> delete( ProjectileBackend backend,
                             String id ) {
    return backend.deleteDrive( id );
  }


  @Override
  protected Reply<?> meta( ProjectileBackend backend,
                           String id, String field ) {
    return backend.metaDrive( id, field );
  }


  @Override
  protected Reply<?> local( ProjectileBackend backend,
                            String id, String field ) {
    return backend.localDrive( id, field );
  }


}
