/*
 * Restricts Drive documents whose linked Travel document is paid, by handing that Travel document
 * to the PaidTravel check. Any exception while following the link or checking yields false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class PaidDrive extends PaidTravel {

    public PaidDrive() {

        this( "Drive" );
    }


    protected PaidDrive( String documentType ) {

        super( documentType );
    }


    public boolean applies( Document document, AccessContext context ) {

        try {
            return super.applies( document.followLink( "Travel", false ), context );

        } catch( Exception ignore ) {
            return false;
        }
    }
}
