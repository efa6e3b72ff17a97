/*
 * Cost center model over CostCenterData whose checkValid reports no result by returning null.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.data.CostCenterData;

public abstract class CostCenterModel extends CostCenterData {

    public DocumentValidity checkValid() {
        return null;
    }
}
