package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

/**
 * For complex or flow-specific processing related to ForeignInvoiceLine documents: the lines of a
 * foreign (supplier) invoice (field Invoice), each booked on a project.
 */
public class ForeignInvoiceLine extends BusinessObjectImpl {

    public ForeignInvoiceLine( Document bobData ) {
        super( bobData );
    }

    /** The foreign invoice of the line (Invoice, read without access control); null without one. */
    public Document getInvoice() {
        return follow( bobData, "Invoice" );
    }

    /**
     * The actual cost of the line: its AmountInternal as internal and its AmountExternal as external
     * net and gross actual cost.
     */
    public Cost getCosts() {
        Value zero = new Value( 0.0 );
        Value internal = new Value( bobData.doubleValue( "AmountInternal" ) );
        Value external = new Value( bobData.doubleValue( "AmountExternal" ) );
        // The planned slots stay zero. Internal actual is AmountInternal, and both external actual
        // net and gross are AmountExternal.
        return new Cost( zero, internal, zero, external, zero, external,
                         application.getComponentOfType( Projectile.class ) );
    }

    /**
     * Shared with ForeignPayment. An empty field gives null, and so does an unreadable target.
     * Only a missing document is logged; a denied access is not.
     */
    static Document follow( Document document, String field ) {
        if ( document.getValue( field ).isNull() ) {
            return null;
        }
        DocumentLink link = document.documentLinkValue( field );
        // The target is read regardless of the current user's rights.
        link.setAccessControl( false );
        try {
            return document.getApplication().getDocument( link );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            document.getApplication().log( ex );
            return null;
        }
    }

}
