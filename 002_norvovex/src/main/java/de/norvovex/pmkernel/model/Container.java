/*
 * Callbacks an owner of entity lists implements to be told, with list, index and entity, of adds
 * and removes.
 */
package de.norvovex.pmkernel.model;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;

public interface Container {


    void notifyAdd( EntityList list, int index, Entity entity );

    void notifyRemove( EntityList list, int index, Entity entity );

}
