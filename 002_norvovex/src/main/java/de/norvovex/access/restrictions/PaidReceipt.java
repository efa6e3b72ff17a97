/*
 * Restricts Receipt documents through their linked Travel document, applying the PaidTravel rule
 * to it. A link that resolves to nothing, or any exception while following it or checking, yields
 * false instead of an error.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class PaidReceipt extends PaidTravel {

    public PaidReceipt() {

        this( "Receipt" );
    }


    protected PaidReceipt( String documentType ) {

        super( documentType );
    }


    public boolean applies( Document document, AccessContext context ) {

        try {
            Document travel = document.followLink( "Travel", false );

            if( travel == null )
                return false;

            return super.applies( travel, context );

        } catch( Exception ignore ) {

            return false;
        }
    }
}
