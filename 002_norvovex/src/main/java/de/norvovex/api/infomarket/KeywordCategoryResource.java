/*
 * Offers keyword categories for reading. list filters through a KeywordCategoryFilter built from
 * this resource, get fetches one category by id, and local is passed to the backend. create,
 * update, delete and meta return unsupported replies. Unlike the resources that instantiate their
 * bean directly, createBean builds it through the static WrapDynaClass, so the base class gets a
 * DynaBean that wraps a new KeywordCategory.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.rest.EntityResource;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.WrapDynaClass;

/**
 * A Keyword requires a KeyWordCategory to group it.
 */
public class KeywordCategoryResource extends EntityResource<KeywordCategory> {

    /**
     * The DynaClass is created once, when the class is initialized, and every instance shares it;
     * createBean depends on it.
     */
    static WrapDynaClass dynaClass = WrapDynaClass.createDynaClass( KeywordCategory.class );


    @Override
    protected DynaBean createBean() {
        // The checked reflection exceptions are rethrown unchecked, so createBean keeps its
        // signature. They arise when KeywordCategory cannot be instantiated through an accessible
        // no-argument constructor.
        try {
            return dynaClass.newInstance();
        } catch( IllegalAccessException ex ) {
            throw new RuntimeException( ex );
        } catch( InstantiationException ex ) {
            throw new RuntimeException( ex );
        }
    }


    @Override
    protected Reply<KeywordCategory> list( ProjectileBackend backend ) {
        KeywordCategoryFilter filter = new KeywordCategoryFilter( this );
        return backend.listKeywordCategories( filter, getBsmExtraFields( this ) );
    }

    @Override
    protected Reply<KeywordCategory> create( ProjectileBackend backend, Object body ) {
        return new EntityReply<>( Reply.unsupported() );
    }

    @Override
    protected Reply<KeywordCategory> get( ProjectileBackend backend, String id ) {
        return backend.getKeywordCategory( id, getBsmExtraFields( this ) );
    }

    @Override
    protected Reply<KeywordCategory> update( ProjectileBackend backend, String id, Object body ) {
        return new EntityReply<KeywordCategory>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> delete( ProjectileBackend backend, String id ) {
        return new EntityReply<KeywordCategory>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> meta( ProjectileBackend backend, String id, String type ) {
        return new EntityReply<KeywordCategory>( Reply.unsupported() );
    }

    @Override
    protected Reply<?> local( ProjectileBackend backend, String id, String type ) {
        // Besides list and get, local is the only operation passed to the backend, with the id and
        // type unchanged.
        return backend.localKeywordCategory( id, type );
    }
    
}
