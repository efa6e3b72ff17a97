/*
 * Employee contract model over EmployeeContractData, adding a flag that is true only for a
 * positive total vacation; checkValid returns null.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.data.EmployeeContractData;

public abstract class EmployeeContractModel extends EmployeeContractData {

    public DocumentValidity checkValid() {
        return null;
    }

    public boolean getHasTotalVacation() {
        return  getTotalVacation() > 0;
    }
}
