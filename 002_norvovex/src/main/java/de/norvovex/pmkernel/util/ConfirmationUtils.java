package de.norvovex.pmkernel.util;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.ConfirmationStatus;

/**
 * Helpers on confirmations ("ConfirmationHeader" documents).
 */
public class ConfirmationUtils {


    /**
     * The states of a confirmation that count as billed: billed and signed.
     */
    private static final ConfirmationStatus[] BILLED_STATES = {
        ConfirmationStatus.BILLED, ConfirmationStatus.SIGNED };


    /**
     * True if the confirmation status (by name) counts as billed.
     */
    public static boolean isBilledState( String confirmationStatus ) {
        for ( ConfirmationStatus status : BILLED_STATES ) {
            if ( status.toString().equals( confirmationStatus ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Query expression for the confirmations in a billed state (field "ConfirmationStatus").
     */
    public static QueryExpression billedExpression() {
        QueryExpression[] expressions = new QueryExpression[ BILLED_STATES.length ];
        for ( int i = 0; i < BILLED_STATES.length; i++ ) {
            expressions[ i ] = Query.exp( "ConfirmationStatus", "=", new Value( BILLED_STATES[ i ].toString() ) );
        }
        return Query.or( expressions );
    }

}
