/*
 * Evaluates a delivery note line by following its DeliveryNote link and applying the delivery note
 * rule to that parent; failures in either step yield false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class IncludedDeliveryNoteLine extends IncludedDeliveryNote {
	
	public IncludedDeliveryNoteLine() {
		this( "DeliveryNoteLine" );
	}
	
	protected IncludedDeliveryNoteLine( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc,
							AccessContext context ) {
		try {
			return super.applies( doc.followLink( "DeliveryNote", false ), context );
		}
		catch( Exception e ) {
			return false;
		}
	}

}
