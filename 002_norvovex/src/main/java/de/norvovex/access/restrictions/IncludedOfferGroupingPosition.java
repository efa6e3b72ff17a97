/*
 * Decides for an offer grouping position by applying the IncludedOffer rule to the header behind
 * its Offer link. An APPROVED header without FMGType therefore leaves the position editable, and
 * any exception gives false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.DocumentType;

public class IncludedOfferGroupingPosition extends IncludedOffer {

	public IncludedOfferGroupingPosition() {
		this( DocumentType.OFFER_GROUPING_POSITION );
	}
	
	protected IncludedOfferGroupingPosition( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc, AccessContext context ) {
		try {
			Document headerDoc = doc.followLink( "Offer", false );
			return super.applies( headerDoc, context );
		}
		catch( Exception e ) {
			return false;
		}
	}

}
