/*
 * Direct cost model over DirectCostData whose checkValid returns null.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.data.DirectCostData;

public abstract class DirectCostModel extends DirectCostData {

    public DocumentValidity checkValid() {
        return null;
    }
}
