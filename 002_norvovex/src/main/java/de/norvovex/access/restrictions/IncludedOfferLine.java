package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.OfferStatus;

public class IncludedOfferLine extends IncludedOffer {
	
	public IncludedOfferLine() {
		this( "OfferLine" );
	}
	
	protected IncludedOfferLine( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc,
							AccessContext context ) {

		try {
			Document headerDoc = doc.followLink( "Offer", false );
			// Lines are locked in all header-locked states and also whenever the header is
			// APPROVED, even without FMGType; archiving sees them all the same.
			boolean status = super.applies( headerDoc, context );

			// A null header status falls back to NO_OFFER, which never matches APPROVED.
			String statusStr = OfferStatus.NO_OFFER.toString();
			if( headerDoc.getValue( "OfferStatus" ).isNull() == false ) {
				statusStr = headerDoc.stringValue( "OfferStatus" );
			}
			if( statusStr.equals( OfferStatus.APPROVED.toString() ) && !AccessUtils.isArchiving( context ) ) {
				status = true;
			}
			
			return status;
		}
		catch( Exception e ) {
			// Failures, including a missing header link, leave access open.
			return false;
		}

	}

}
