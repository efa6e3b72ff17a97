/*
 * Offers soft links between keywords for reading. list, get, meta and local are passed to the
 * backend, while create, update and delete return unsupported replies. createBean builds a
 * DynaBean through the static WrapDynaClass, which wraps a new SoftLink.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.WrapDynaClass;

/**
 * Two KeyWords can be linked in the InfoMarket by a SoftLink.
 * Links have a strength.
 */
public class SoftLinkResource extends EntityResource<SoftLink> {

    /**
     * Built once, when the class is initialized, and shared by every instance; createBean
     * instantiates from it.
     */
    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( SoftLink.class );


    @Override
    protected DynaBean createBean() {
        // Reflection failures are rethrown as RuntimeException, so a SoftLink that cannot be
        // instantiated fails at bean creation.
        try {
            return dynaClass.newInstance();
        } catch( IllegalAccessException ex ) {
            throw new RuntimeException( ex );
        } catch( InstantiationException ex ) {
            throw new RuntimeException( ex );
        }
    }

    @Override
    protected Reply<SoftLink> list( ProjectileBackend backend ) {
        // The filter is built from this resource and handed to the backend, together with the
        // extra fields from getBsmExtraFields.
        SoftLinkFilter filter = new SoftLinkFilter( this );
        return backend.listSoftLinks( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected Reply<SoftLink> create( ProjectileBackend backend, Object body ) {
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<SoftLink> get( ProjectileBackend backend, String id ) {
        // The backend looks up the link by the given id and builds the reply, including any error
        // status.
        return backend.getSoftLink( id, getBsmExtraFields( this ) );
    }

    @Override
    protected Reply<SoftLink> update( ProjectileBackend backend, String id, Object body ) {
        return new EntityReply<SoftLink>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return new EntityReply<SoftLink>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return backend.metaSoftLink( id, type );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        return backend.localSoftLink( id, type );
    }
    
}
