package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * For complex or flow-specific processing related to InvoiceLine documents: the positions of an
 * invoice (field Invoice).
 */
public class InvoiceLine extends Position {

    public InvoiceLine( Document bobData ) {
        super( bobData );
    }

    /**
     * Creates a new InvoiceLine of the invoice and fills it from the source element chosen by
     * typ (3 receipt, 4 drive, 6 item sheet, 7 foreign invoice line, 8 direct cost, 11 item, 18
     * ticket); any other typ leaves only the invoice link set. The line is not stored.
     */
    public InvoiceLine( Document invoice, Document source, byte typ ) throws Exception {
        // The line is created in the invoice's own application and is not saved here; the caller
        // stores it.
        super( invoice.getApplication().createDocument( "InvoiceLine" ) );
        // This is set for every typ, so even a typ without a branch below yields a line linked to
        // its invoice.
        bobData.setValue( "Invoice", new DocumentLink( invoice ) );
        if ( typ == 3 ) {
            addReceiptData( source, invoice );
        } else if ( typ == 4 ) {
            addDriveData( source, invoice );
        } else if ( typ == 6 ) {
            addItemSheetData( source, invoice );
        } else if ( typ == 7 ) {
            addForeignInvoiceData( source, invoice );
        } else if ( typ == 8 ) {
            addDirectCostData( source );
        } else if ( typ == 11 ) {
            addItemData( source );
        } else if ( typ == 18 ) {
            addTicketData( source );
        }
    }

    /**
     * Recalculates the line after its number (Hours) changed: the external amount becomes Hours
     * times the Price of one piece, where the line has a price. Stored when save is true.
     */
    public void calculateSelf( de.norvovex.pmkernel.cache.ComputationCache cache, boolean save )
            throws com.cyteto.v20.datastore.DatastoreException {
        // Without a Price field, or with an empty Price, AmountExternal keeps its old value. Hours
        // 3 at Price 12.5 give 37.5.
        if ( bobData.hasValue( "Price" ) && !bobData.getValue( "Price" ).isNull() ) {
            bobData.setValue( "AmountExternal",
                    new com.cyteto.v20.document.Value( bobData.doubleValue( "Hours" ) * bobData.doubleValue( "Price" ) ) );
        }
        if ( save ) {
            bobData.save();
        }
    }

    @Override
    public Project getProject() {
        try {
            // An AccessException falls through to null, so an unreadable project counts as no
            // project. A dangling link is raised as an error instead.
            return new Project( bobData.followLinks( "Invoice.Project", false, false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData + "' via Invoice.Project" );
        }
        return null;
    }

}
