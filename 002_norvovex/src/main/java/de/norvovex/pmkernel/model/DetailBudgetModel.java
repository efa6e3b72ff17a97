/*
 * Detail budget model over DetailBudgetData; both Container notifications do nothing and the
 * validity check yields null.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.DetailBudgetData;

public abstract class DetailBudgetModel extends DetailBudgetData implements Container {

    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    public DocumentValidity checkValid() {
        return null;
    }

}
