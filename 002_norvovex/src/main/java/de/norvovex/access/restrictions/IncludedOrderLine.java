/*
 * Locks an order line exactly when its linked Order header is locked; exceptions from the link
 * lookup or the header check give false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class IncludedOrderLine extends IncludedOrder {
	
	public IncludedOrderLine() {
		this( "OrderLine" );
	}
	
	protected IncludedOrderLine( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc,
							AccessContext context ) {
		try {
			return super.applies( doc.followLink( "Order", false ), context );
		}
		catch( Exception e ) {
			return false;
		}
	}

}
