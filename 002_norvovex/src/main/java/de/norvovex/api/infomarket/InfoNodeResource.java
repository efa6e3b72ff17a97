package de.norvovex.api.infomarket;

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
public class InfoNodeResource extends EntityResource<InfoNode> {

    /**
     * Bean class description built once per class load and shared by all instances.
     */
    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( InfoNode.class );


    @Override
    protected Object createBean() {
        return new InfoNode();
    }

    /**
     * Filtering is taken from this resource's request through the filter constructor.
     */
    @Override
    protected Reply<InfoNode> list( ProjectileBackend backend ) {
        InfoNodeFilter filter = new InfoNodeFilter( this );
        return backend.listInfoNodes( filter, getBsmExtraFields( this ) );
    }

    /**
     * The body is expected to be an InfoNode bean, as created by createBean.
     */
    @Override
    protected Reply<InfoNode> create( ProjectileBackend backend, Object body ) {
        return backend.createInfoNode( (InfoNode) body );
    }

    @Override
    protected Reply<InfoNode> get( ProjectileBackend backend, String id ) {
        return backend.getInfoNode( id, getBsmExtraFields( this ) );
    }

    /**
     * The body is cast to InfoNode; another bean type fails with a ClassCastException.
     */
    @Override
    protected Reply<InfoNode> update( ProjectileBackend backend, String id, Object body ) {
        return backend.updateInfoNode( id, (InfoNode) body );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return backend.deleteInfoNode( id );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return backend.metaInfoNode( id, type );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        return backend.localInfoNode( id, type );
    }
    
}
