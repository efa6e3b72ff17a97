/*
 * Locks order headers whose OrderStatus resolves to INCLUDED or CANCELLED, outside archiving;
 * IncludedOrderLine reuses this on a line's Order.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.OrderStatus;

public class IncludedOrder extends AbstractAccessRestriction {
	
	public IncludedOrder() {
		this( "OrderHeader" );
	}
	
	protected IncludedOrder( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Included order" )
		);
	}

	public boolean applies( Document doc,
							AccessContext context ) {

		// Archiving never restricts, which also holds for order lines that delegate here.
		if( AccessUtils.isArchiving( context )) {
			return false;
		}

		String statusStr = doc.stringValue( "OrderStatus" );
		if( statusStr == null )
			// shouldn't happen. If it happens, assume access is allowed.
			return false;	

		try {
			// Only these two states lock; a status that forName rejects with
			// ClassNotFoundException, and every other resolved status, give false.
			OrderStatus status = OrderStatus.forName( statusStr );
			return status == OrderStatus.INCLUDED 
				   || status == OrderStatus.CANCELLED;
		}
		catch( ClassNotFoundException e ) {
			return false;
		}

	}

}
