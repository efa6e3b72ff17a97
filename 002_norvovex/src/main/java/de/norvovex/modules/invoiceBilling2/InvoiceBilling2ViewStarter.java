/*
 * Action that opens a simple input dialog with a ShowInvoiceEdit choice. On OK it creates invoices
 * from the dialog's document through InvoiceBilling2View; on any other command it closes the
 * dialog.
 */
package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * Action: InvoiceBilling2View starter.
 *
 */
public class InvoiceBilling2ViewStarter extends GeneralAction {

    @Override
	public void perform( Object parameter ) {

        Document data = new Document( application );

        try {

            // InvoiceBilling2View later reads ShowInvoiceEdit with booleanValue; the type code and
            // the false flag are passed as they stand, and a duplicate value is ignored.
            data.addValue( "ShowInvoiceEdit", new Value( (byte)3 ), false );
            data.setProperty( "ShowInvoiceEdit", "Caption", new Value( application.getCaption( "InvoiceCreation", "Show Invoice Edit" ) ) );

        } catch ( DuplicateValueException ex ) {
        }

        // Create template for New Invoices form.
        String header = application.getCaption( "InvoiceCreation", "Create invoices" );
        String caption = application.getCaption( "InvoiceCreation", "Invoice creation for tickets and contracts" );

        SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + header + "</STRONG>" + "<BR>" + caption, data, new ExtendedActionListener() {

                public void actionPerformed( ActionEvent e ) throws Exception {

                    View view = (View) e.getSource();
                    // This local shadows the outer data and is taken from the dialog view, so the
                    // user's input is what reaches InvoiceBilling2View.
                    Document data = view.getDocument();

                    // Any command other than OK, such as a cancel, closes the dialog without
                    // creating invoices.
                    if ( e.getActionCommand().equals( "OK" ) ) {

                        // Create the invoices.
                        new InvoiceBilling2View( application, data, view );

                    } else {

                        // Cancel
                        application.close( view );
                    }
                }
            }
        );

        application.show( dialog );
    }
}
