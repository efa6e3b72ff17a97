/*
 * Portfolio model over PortfolioData whose Container add and remove callbacks are empty, so list
 * changes cause no further work here.
 */
package de.norvovex.pmkernel.model;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.PortfolioData;

public abstract class PortfolioModel extends PortfolioData implements Container {


    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }


}
