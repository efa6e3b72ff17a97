/*
 * Cost model over CostData; as a Container it ignores add and remove notifications, and checkValid
 * returns null rather than a validity object.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.CostData;

public abstract class CostModel extends CostData implements Container {


    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    public DocumentValidity checkValid() {
        return null;
    }

}
