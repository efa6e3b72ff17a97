/*
 * Restriction on PaymentPlan documents that applies once the plan has an invoice header or its
 * linked contract is accepted or closed.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class AcceptedPaymentPlan extends AcceptedContract {

    protected AcceptedPaymentPlan( String documentType ) {
        super( documentType );
    }

    public AcceptedPaymentPlan() {
        this( "PaymentPlan" );
    }

    @Override
    public boolean applies( Document document, AccessContext accessContext ) {
        try {
            // A present, non-null InvoiceHeader is enough on its own; the contract is then not
            // consulted.
            if ( document.hasValue( "InvoiceHeader" ) && !document.getValue( "InvoiceHeader" ).isNull() ) {
               return true;
            }
            // Otherwise the linked contract decides, and any exception yields false.
            final Document contractDoc = document.followLink( "Contract", false );
            return super.applies( contractDoc, accessContext );
        }
        catch ( final Exception e ) {
            return false;
        }
    }
}
