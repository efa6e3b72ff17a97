/*
 * Budget model layer over BudgetData that takes the Container add and remove callbacks without
 * doing anything, and whose checkValid always returns null instead of a validity result.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.BudgetData;

public abstract class BudgetModel extends BudgetData implements Container {


    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    public DocumentValidity checkValid() {
        return null;
    }
}
