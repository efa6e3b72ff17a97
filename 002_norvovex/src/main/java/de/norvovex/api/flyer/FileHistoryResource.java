/*
 * Exposes file histories as a REST entity by mapping each inherited EntityResource operation onto
 * the matching ProjectileBackend call. Listing builds a FileHistoryFilter from this resource and
 * passes it to the backend together with the extra fields taken from the request. Get, update,
 * delete, meta and local forward the id unchanged. Creation is refused with an unsupported reply.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class FileHistoryResource extends EntityResource<FileHistory> {
        
    /**
     * Bean introspection wrapper for FileHistory, built once when the class loads.
     */
    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass(
        de.norvovex.api.flyer.FileHistory.class);
    
    
    @Override
    protected Object createBean() {
        return new de.norvovex.api.flyer.FileHistory();
    }
    
    
    @Override
    protected Reply<FileHistory> list( ProjectileBackend ap ) {
        FileHistoryFilter filter = new FileHistoryFilter( this );
        return ap.listFileHistories( filter, getBsmExtraFields( this ) );
    }


    @Override
    protected Reply<FileHistory> create( ProjectileBackend ap, Object entity ) {
        return new EntityReply( Reply.unsupported() );
    }
    
    
    @Override
    protected Reply<FileHistory> get( ProjectileBackend ap, String id ) {
        return ap.getFileHistory( id, getBsmExtraFields( this ) );
    }
    
    
    @Override
    protected Reply<FileHistory> update( ProjectileBackend ap, String id, Object entity ) {
        // An entity that is not a FileHistory makes this cast throw ClassCastException.
        return ap.updateFileHistory( id, (FileHistory) entity );
    }
    
    
    @Override
    protected Reply<?> delete( ProjectileBackend ap, String id ) {
        return ap.deleteFileHistory( id );
    }
    

    @Override
    protected Reply<?> meta( ProjectileBackend ap, String id, String commandName ) {
        return ap.metaFileHistory( id, commandName );
    }


    @Override
    protected Reply<?> local( ProjectileBackend ap, String id, String commandName ) {
        return ap.localFileHistory( id, commandName );
    }
    
}
