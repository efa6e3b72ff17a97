package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.WorkingTime;

/**
 * Unlike the other models it has no data base class; every WorkingTime accessor is left to
 * subclasses.
 */
public abstract class WorkingTimeModel implements WorkingTime, Container {


    /**
     * Adding or removing entities in the lists triggers nothing.
     */
    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    /**
     * Validation is done on the document; this layer reports no problem.
     */
    public DocumentValidity checkValid() {
        return null;
    }

}
