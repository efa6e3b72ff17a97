/*
 * Cost unit model over CostUnitData that accepts Container add and remove notifications as no-ops
 * and always answers checkValid with null.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.CostUnitData;

public abstract class CostUnitModel extends CostUnitData implements Container {


    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    public DocumentValidity checkValid() {
        return null;
    }
}
