/*
 * Applies the travel-application lock to a TravelDetail by following its TravelApplication link
 * and evaluating the parent's state with the inherited check. An empty link, a missing linked
 * document or an AccessException while loading it leaves the detail editable.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

public class ConfirmedTravelApplicationDetail
extends ConfirmedTravelApplication {

    public ConfirmedTravelApplicationDetail() {

            this ( "TravelDetail" );

    }


    protected ConfirmedTravelApplicationDetail( String DocumentType ) {

        super( DocumentType );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        // The link must be non-null before followLink is attempted; a detail without a parent is
        // never locked.
        if ( ! document.getValue( "TravelApplication" ).isNull() ) {
            try {
                Document travelApplication =
                    document.followLink( "TravelApplication", false );
                
                return super.applies( travelApplication, accessContext );
            } catch ( DataNotFoundException ex ) {
                // A missing target is logged before edits are allowed, while an AccessException
                // returns false without logging.
                document.getApplication().log( ex );
                return false;
            } catch ( AccessException ex ) {
                return false;
            }
        }

        return false;
    }

}
