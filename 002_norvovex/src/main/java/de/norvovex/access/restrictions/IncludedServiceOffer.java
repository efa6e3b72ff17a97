/*
 * Decides the included-offer restriction for a service offer by judging its linked OfferHeader
 * document, not the offer itself. The inherited IncludedOffer check runs on the header first, and
 * an approved header status can then raise the result to true. Any exception while following the
 * link or reading values yields false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.OfferStatus;

public class IncludedServiceOffer extends IncludedOffer {


    public IncludedServiceOffer() {

        this( "ServiceOffer" );
    }


    protected IncludedServiceOffer( String documentType ) {

        super( documentType );
    }


    public boolean applies( Document document, AccessContext context ) {

        try {
            Document headerDocument = document.followLink( "OfferHeader", false );

            boolean applies = super.applies( headerDocument, context );

            // A null OfferStatus counts as NO_OFFER, so the approval comparison below never reads
            // a missing value.
            String status = OfferStatus.NO_OFFER.toString();
            if( !headerDocument.getValue( "OfferStatus" ).isNull() )
                status = headerDocument.stringValue("OfferStatus");

            // An approved header always applies outside archiving, whatever the inherited check decided.
            if( status.equals( OfferStatus.APPROVED.toString() ) && !AccessUtils.isArchiving( context ) ) {
                applies = true;
            }

            return applies;

        } catch( Exception ex ) {

            return false;
        }
    }
}
