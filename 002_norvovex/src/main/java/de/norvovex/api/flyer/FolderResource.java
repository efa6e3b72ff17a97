/*
 * Exposes folders as a REST entity by passing each EntityResource operation to the matching
 * ProjectileBackend folder method. Unlike the file history and revision resources, folders can be
 * created here. Listing builds a FolderFilter from this resource and sends it along with the
 * requested extra fields.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

public class FolderResource extends EntityResource<Folder> {

    
    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass(
        Folder.class);
    
    
    @Override
    protected Object createBean() {
        return new Folder();
    }


    @Override
    protected Reply<Folder> create( ProjectileBackend ap, Object entity ) {
        // An entity of another type than Folder makes this cast throw ClassCastException.
        return ap.createFolder( (Folder) entity );
    }


    @Override
    protected Reply<Folder> get( ProjectileBackend ap, String id ) {
        return ap.getFolder( id, getBsmExtraFields( this ) );
    }


    @Override
    protected Reply<Folder> update( ProjectileBackend ap, String id, Object entity ) {
        return ap.updateFolder( id, (Folder) entity );
    }


    @Override
    protected Reply<?> delete( ProjectileBackend ap, String id ) {
        return ap.deleteFolder( id );
    }


    @Override
    protected Reply<?> meta( ProjectileBackend ap, String id, String extraFeature ) {
        // extraFeature is passed on as the command name the backend method takes.
        return ap.metaFolder( id, extraFeature );
    }


    @Override
    protected Reply<?> local( ProjectileBackend ap, String id, String extraFeature ) {
        return ap.localFolder( id, extraFeature );
    }


    @Override
    protected Reply<Folder> list( ProjectileBackend ap ) {
        FolderFilter filter = new FolderFilter( this );
        return ap.listFolders( filter, getBsmExtraFields( this ) );
    }

    
}
