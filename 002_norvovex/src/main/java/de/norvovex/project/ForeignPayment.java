package de.norvovex.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

/**
 * For complex or flow-specific processing related to ForeignPayment documents: what was paid
 * (Receipt) on a foreign invoice (field Invoice).
 */
public class ForeignPayment extends BusinessObjectImpl {

    public ForeignPayment( Document bobData ) {
        super( bobData );
    }

    /** The foreign invoice paid (Invoice, read without access control); null without one. */
    public Document getInvoice() {
        return ForeignInvoiceLine.follow( bobData, "Invoice" );
    }

    /**
     * The part of the payment that belongs to the project, as external actual (net and gross) cost:
     * its Receipt in the share the invoice's lines on the project (ForeignInvoice.getCosts) have of
     * the invoice's InvoiceTotal; the whole Receipt when the invoice has no total.
     */
    public Cost getCosts( DocumentLink project ) {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Value zero = new Value( 0.0 );
        double received = bobData.doubleValue( "Receipt" );
        Document invoice = getInvoice();
        // A zero or missing InvoiceTotal would divide by zero, so in that case the whole Receipt
        // counts for the project.
        if ( invoice != null && invoice.doubleValue( "InvoiceTotal" ) != 0 ) {
            double projectPart = new ForeignInvoice( invoice ).getCosts( project ).getExternalActualBrutto().doubleValue();
            received = received * projectPart / invoice.doubleValue( "InvoiceTotal" );
        }
        Value value = new Value( received );
        // Only external actual net and gross carry the value; every other slot is zero.
        return new Cost( zero, zero, zero, value, zero, value, projectile );
    }

}
