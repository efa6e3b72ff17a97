/*
 * Action that creates invoices at once, without a dialog. Because ShowInvoiceEdit is set to true,
 * InvoiceBilling2View then opens the invoice edit list.
 */
package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

/**
 *
 * Action: InvoiceBilling2View starter.
 * Creates the invoices directly, without the input dialog.
 *
 */
public class InvoiceBilling3ViewStarter extends GeneralAction {

    public void perform( Object parameter ) {

        Document data = new Document( application );

        try {

            data.addValue( "ShowInvoiceEdit", new Value( true ), false );

        } catch ( DuplicateValueException ex ) {
        }

        try {

            View view = application.getCurrentView();
            // The current view is shown again and serves as the view for the invoice dialogs.
            application.show( view );

            new InvoiceBilling2View( application, data, view );

        } catch ( Exception ex ) {

            // Any failure while creating invoices is logged instead of being passed to the caller.
            application.log( ex );
        }
    }
}
