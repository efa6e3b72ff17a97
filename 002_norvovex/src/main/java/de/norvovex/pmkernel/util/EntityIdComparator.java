package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.Entity;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders entities by their ids; an entity without an id comes first.
 */
public class EntityIdComparator implements Comparator<Entity>, Serializable {

    private static final long serialVersionUID = 1L;

    public EntityIdComparator() {
    }

    public int compare( Entity a, Entity b ) {
        String idA = a.getId();
        String idB = b.getId();
        if ( idA == null || idB == null ) {
            // A null id sorts first, and two null ids compare equal.
            return idA == null ? ( idB == null ? 0 : -1 ) : 1;
        }
        // Plain string order that keeps case, so "10" sorts before "9".
        return idA.compareTo( idB );
    }

}
