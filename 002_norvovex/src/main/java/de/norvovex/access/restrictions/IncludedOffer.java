/*
 * Locks offer headers whose OfferStatus is in a fixed set of states, outside archiving. Blocks,
 * grouping positions and lines follow their Offer link and reuse this check.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.OfferStatus;

public class IncludedOffer extends AbstractAccessRestriction {
	
	public IncludedOffer() {
		this( "OfferHeader" );
	}
	
	protected IncludedOffer( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Included offer" )
		);
	}

	public boolean applies( Document doc,
							AccessContext context ) {

		if( AccessUtils.isArchiving( context )) {
			return false;
		}

		String statusStr = doc.stringValue( "OfferStatus" );
		if( statusStr == null )
			// shouldn't happen. If it happens, assume access is allowed.
			return false;	

		try {
			OfferStatus status = OfferStatus.forName( statusStr );
			
			// APPROVED locks only when the offer has an FMGType value: an APPROVED offer without
			// one stays editable, and one with it is locked. The other eight listed states lock
			// unconditionally.
			return status == OfferStatus.INCLUDED 
					 || status == OfferStatus.VALID_BUT_NOT_SUBMITTED
					 || status == OfferStatus.APPLIED_FOR
					 || status == OfferStatus.CANCELLED
					 || status == OfferStatus.CANCELLED_DRAFT
					 || ( status == OfferStatus.APPROVED && doc.hasValue( "FMGType" ) )
					 || status == OfferStatus.REJECTED 
					 || status == OfferStatus.ACCEPTED
					 || status == OfferStatus.LOST;
		}
		catch( ClassNotFoundException e ) {
			// A status name that forName cannot resolve is treated as unlocked.
			return false;
		}

	}

}
