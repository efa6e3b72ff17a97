/*
 * Currency model over CurrencyData; checkValid returns null in every case.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.pmkernel.data.CurrencyData;

public abstract class CurrencyModel extends CurrencyData {

    public DocumentValidity checkValid() {
        return null;
    }
}
