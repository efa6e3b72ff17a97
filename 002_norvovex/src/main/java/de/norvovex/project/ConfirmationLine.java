package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.pmkernel.cache.ComputationCache;

/**
 * For complex or flow-specific processing related to ConfirmationLine documents: the positions of
 * an order confirmation (field ConfirmationHeader).
 */
public class ConfirmationLine extends Position {

    public ConfirmationLine( Document bobData ) {
        super( bobData );
    }

    /**
     * Creates a new ConfirmationLine of the confirmation and fills it from the source chosen by
     * typ: 0 a job (its EstimatedTime at its ExternalPrice), 1 a budget (its BudgetExtern), 2 an
     * item (its SellingPrice), 3 a contract (its Amount). The line is not stored.
     */
    public ConfirmationLine( Document confirmation, Document source, byte typ, ComputationCache cache ) throws Exception {
        super( confirmation.getApplication().createDocument( "ConfirmationLine" ) );
        // The header link is set before any filling, so a line is always tied to its confirmation,
        // even for a typ outside 0 to 3, which leaves the line otherwise empty.
        bobData.setValue( "ConfirmationHeader", new DocumentLink( confirmation ) );
        if ( typ == 0 ) {
            // The amount of a job is its hours times its external price per hour: 8 hours at 120
            // give 960.
            double hours = source.doubleValue( "EstimatedTime" );
            fill( source, source.getValue( "Description" ), hours, hours * source.doubleValue( "ExternalPrice" ) );
        } else if ( typ == 1 ) {
            // Budgets and contracts (typ 3) come in as one unit at their whole amount.
            fill( source, source.getValue( "Description" ), 1, source.doubleValue( "BudgetExtern" ) );
        } else if ( typ == 2 ) {
            addItemData( source );
        } else if ( typ == 3 ) {
            fill( source, source.getValue( "Description" ), 1, source.doubleValue( "Amount" ) );
        }
    }

    /**
     * The project is read through the confirmation header (ConfirmationHeader.Project). Null when
     * the user may not read it; a link that points nowhere throws a RuntimeException instead, so a
     * broken line shows up rather than passing as "no project".
     */
    @Override
    public Project getProject() {
        try {
            return new Project( bobData.followLinks( "ConfirmationHeader.Project", false, false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData + "' via ConfirmationHeader.Project" );
        }
        return null;
    }

}
