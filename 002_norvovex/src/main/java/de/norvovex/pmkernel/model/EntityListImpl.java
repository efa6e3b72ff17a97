/*
 * List of entities backed by ArrayList that adds index access, bulk append from another EntityList
 * and a linear lookup by id.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.J;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;

import java.util.ArrayList;

public final class EntityListImpl<E extends Entity> extends ArrayList<E>
        implements EntityList<E> {


    private final static long serialVersionUID = 1L;

    public EntityListImpl( Container container ) {
    }

    public EntityListImpl() {
    }

    public E getEntity( int index ) {
        return get(index);
    }

    /**
     * Appends in the source list's index order, one add per entity.
     */
    public void addAll( EntityList<E> entityList ) {
        for ( int i = 0; i < entityList.size(); ++ i ) {
            add( entityList.getEntity( i ) );
        }
    }

    /**
     * Returns the first entity whose id matches by J.equal, or null when none does.
     */
    public E find( String id ) {
        for ( E entity : this ) {
            if ( J.equal( id, entity.getId() ) ) {
                return entity;
            }
        }

        return null;
    }
}
