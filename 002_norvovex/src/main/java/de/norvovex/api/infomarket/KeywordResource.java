package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.WrapDynaClass;

/**
 * The InfoMarket is a Store where KeyWords are issued for use in Infonodes.
 * InfoNodes are entries in this store, but while the InfoNode itself is
 * something like a Document belonging to one and only one Keyword, InfoNodes
 * can be linked arbitrarily.
 */
public class KeywordResource extends EntityResource<Keyword> {

    /**
     * Bean class description built once per class load and shared by all instances.
     */
    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( Keyword.class );


    @Override
    protected Object createBean() {
        return new Keyword();
    }


    /**
     * Keywords can be listed, fetched, updated and queried for meta and local data; create and
     * delete reply unsupported.
     */
    @Override
    protected Reply<Keyword> list( ProjectileBackend backend ) {
        KeywordFilter filter = new KeywordFilter( this );
        return backend.listKeywords( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected Reply<Keyword> create( ProjectileBackend backend, Object body ) {
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<Keyword> get( ProjectileBackend backend, String id ) {
        return backend.getKeyword( id, getBsmExtraFields( this ) );
    }

    /**
     * The body is cast to Keyword and passed to the backend with the id.
     */
    @Override
    protected Reply<Keyword> update( ProjectileBackend backend, String id, Object body ) {
        return backend.updateKeyword( id, (Keyword) body );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return new EntityReply<Keyword>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return backend.metaKeyword( id, type );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        return backend.localKeyword( id, type );
    }
    
}
