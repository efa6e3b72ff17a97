/*
 * Exposes file revisions as a REST entity, forwarding each EntityResource operation to the
 * matching ProjectileBackend method. Listing wraps this resource in a FileRevisionFilter and
 * passes the requested extra fields along. Get, update, delete, meta and local pass the id
 * straight through, and creation answers with an unsupported reply.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class FileRevisionResource extends EntityResource<FileRevision> {

    
    /**
     * Introspects the FileRevision type, while createBean hands out the FileRevisionBean
     * implementation.
     */
    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass(
        FileRevision.class);
    
    
    @Override
    protected Object createBean() {
        return new FileRevisionBean();
    }
    

    @Override
    protected Reply<FileRevision> list( ProjectileBackend ap ) {
        FileRevisionFilter filter = new FileRevisionFilter( this );
        return ap.listFileRevisions( filter, getBsmExtraFields( this ) );
    }


    @Override
    protected Reply<FileRevision> create( ProjectileBackend ap, Object entity ) {
        // Revisions cannot be created through this resource; the reply carries the unsupported
        // status.
        return new EntityReply( Reply.unsupported() );
    }

    
    @Override
    protected Reply<FileRevision> get( ProjectileBackend ap, String id ) {
        return ap.getFileRevision( id, getBsmExtraFields( this ) );
    }

    
    @Override
    protected Reply<FileRevision> update( ProjectileBackend ap, String id,
            Object entity ) {
        // An entity that is not a FileRevision makes this cast throw ClassCastException.
        return ap.updateFileRevision( id, (FileRevision) entity );
    }

    
    @Override
    protected Reply<FileRevision> delete( ProjectileBackend ap, String id ) {
        return ap.deleteFileRevision( id );
    }

    
    @Override
    protected Reply<FileRevision> meta( ProjectileBackend ap, String entityId, String commandName ) {
        return ap.metaFileRevision( entityId, commandName );
    }


    @Override
    protected Reply<FileRevision> local( ProjectileBackend ap, String entityId, String commandName ) {
        return ap.localFileRevision( entityId, commandName );
    }
    
}
