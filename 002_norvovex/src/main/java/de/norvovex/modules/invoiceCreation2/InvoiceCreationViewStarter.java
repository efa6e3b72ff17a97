/*
 * Performing the action shows a new InvoiceCreationView built from the running application.
 */
package de.norvovex.modules.invoiceCreation2;

import com.cyteto.v20.application.GeneralAction;

public class InvoiceCreationViewStarter extends GeneralAction
{

    @Override
    public void perform( Object source )
    {

        application.show( new InvoiceCreationView( application ) );

    }

}
