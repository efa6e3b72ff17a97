/*
 * Action that opens the invoice edit list without a date filter; data may be null because
 * beforeDialog is false.
 */
package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.application.GeneralAction;

/**
 * Action: InvoiceEdit2ViewStarter.
 *
 */
public class InvoiceEdit2ViewStarter extends GeneralAction {

    /**
     * Find all invoices to edit.
     */
    @Override
	public void perform( Object parameter ) {

        application.show( new InvoiceEdit2View( application, null, false ) );
    }
}
