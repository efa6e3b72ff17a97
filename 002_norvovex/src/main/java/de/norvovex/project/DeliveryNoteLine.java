/*
 * Binds a delivery-note line document, and its project is reached through DeliveryNote.Project. A
 * second constructor creates a new line under a given delivery note and fills it from a linked
 * element chosen by the typ code.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

/**
 * For complex or flow-specific processing related to DeliveryNoteLine documents. 
 */
public class DeliveryNoteLine extends Position {

    public DeliveryNoteLine( Document bobData ) {
        super( bobData );
    }

    /**
     * Creates the DeliveryNoteLine document through the note's Application and links it back to dn
     * before copying, then dispatches on typ. Only 3, 4, 6, 7, 8 and 11 copy data; any other value
     * leaves a line carrying only the DeliveryNote link. Failures during creation or copying
     * propagate as Exception.
     */
    public DeliveryNoteLine( Document dn, Document datenelement, byte typ) throws Exception {
        super(dn.getApplication().createDocument("DeliveryNoteLine"));

        Application app = dn.getApplication();
        bobData.setValue( "DeliveryNote", new DocumentLink( dn ) );
        Projectile projectile = app.getComponentOfType( Projectile.class );
        // copy the data of the linked element according to its link type
        if ( typ == 3 ) {
            addReceiptData( datenelement, dn );
        } else if ( typ == 6 ) {
            addItemSheetData( datenelement, dn );
        } else if ( typ == 7 ) {
            addForeignInvoiceData( datenelement, dn );
        } else if ( typ == 4 ) {
            addDriveData( datenelement, dn );
        } else if ( typ == 8 ) {
            addDirectCostData( datenelement ); // datenelement is directcost
        } else if ( typ == 11 ) {
            addItemData( datenelement ); // datenelement is item
        }
    }

    /**
     * Access denial gives null, and a link to a missing document raises a RuntimeException naming
     * the path.
     */
    @Override
    public Project getProject() {
        try {
            return new Project( bobData.followLinks( "DeliveryNote.Project", false,
                    false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData +
            "' via" + " DeliveryNote.Project" );
        }
        return null;
    }


}
