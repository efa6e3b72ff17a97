/*
 * Serves vehicles over REST as a read-only entity resource: EntityResource calls these hooks, and
 * each read hook forwards to a vehicle method on ProjectileBackend together with the extra fields
 * requested. Create, update and delete return an unsupported reply without calling the backend.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class VehicleResource
    extends
    EntityResource<Vehicle>
{

    @Override
    protected DynaBean createBean() {
        // Each call returns a new VehicleBean, so no bean instance is shared between calls.
        return new VehicleBean();
    }


    @Override
    protected Reply<Vehicle> list( ProjectileBackend backend ) {
        VehicleFilter filter = new VehicleFilter( this );
        return backend.listVehicles( filter, getBsmExtraFields( this ) );
    }


    @Override
    protected EntityReply<Vehicle> create( ProjectileBackend backend, Object entity ) {
        // Create and update both wrap Reply.unsupported() in an EntityReply; the entity argument
        // is ignored.
        return new EntityReply( Reply.unsupported() );
    }


    @Override
    protected EntityReply<Vehicle> get( ProjectileBackend backend, String id ) {
        return backend.getVehicle( id, getBsmExtraFields( this ) );
    }


    @Override
    protected EntityReply<Vehicle> update( ProjectileBackend backend, String id, Object entity ) {
        return new EntityReply( Reply.unsupported() );
    }


    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return Reply.unsupported();
    }


    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        return (Reply) backend.metaVehicle( id, field );
    }


    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return (Reply) backend.localVehicle( id, field );
    }

}
