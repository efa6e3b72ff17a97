/*
 * Connects the REST entity operations for sync records to the backend: each override forwards its
 * arguments to the matching SyncInfo method of the ProjectileBackend it is given. Listing builds a
 * SyncInfoFilter from this resource's own query string, and list and get also pass along the extra
 * fields from getBsmExtraFields.
 */
package de.norvovex.api.sync;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;

public class SyncInfoResource extends EntityResource<SyncInfo> {

    @Override
    protected DynaBean createBean() {
        // Returns a SyncInfoBean, which implements SyncInfo.
        return new SyncInfoBean();
    }

    @Override
    protected Reply<SyncInfo> list( ProjectileBackend backend ) {
        // The filter reads its criteria from this resource, so a malformed date parameter throws
        // here before the backend is called.
        SyncInfoFilter filter = new SyncInfoFilter( this );
        return backend.listSyncInfos( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<SyncInfo> create( ProjectileBackend backend, Object entity ) {
        // The cast throws ClassCastException if the entity passed in is not a SyncInfo; update
        // does the same.
        return backend.createSyncInfo( (SyncInfo)entity );
    }

    @Override
    protected EntityReply<SyncInfo> get( ProjectileBackend backend, String id ) {
        return backend.getSyncInfo( id, getBsmExtraFields( this ) );
    }

    @Override
    protected EntityReply<SyncInfo> update( ProjectileBackend backend, String id, Object entity ) {
        return backend.updateSyncInfo( id, (SyncInfo)entity );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return backend.deleteSyncInfo( id );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String field ) {
        return backend.metaSyncInfo( id, field );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String field ) {
        return backend.localSyncInfo( id, field );
    }

}
