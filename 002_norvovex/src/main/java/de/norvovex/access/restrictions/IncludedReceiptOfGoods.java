/*
 * Locks receipt-of-goods headers whose ReceiptOfGoodsStatus resolves to INCLUDED or CANCELLED,
 * except while archiving; IncludedReceiptOfGoodsLine applies the rule to a line's linked header.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.ReceiptOfGoodsStatus;

public class IncludedReceiptOfGoods extends AbstractAccessRestriction {
	
	public IncludedReceiptOfGoods() {
		this( "ReceiptOfGoodsHeader" );
	}
	
	protected IncludedReceiptOfGoods( String documentType ) {
		super( documentType, 
			   (byte)2,
			   new LocalizedString( "AccessRestriction", "Included receipt of goods" )
		);
	}

	public boolean applies( Document doc,
							AccessContext context ) {
		
		// Archiving is handled before the status is read, so archived receipts and their lines
		// stay accessible.
		if( AccessUtils.isArchiving( context )) {
			return false;
		}

		String statusStr = doc.stringValue( "ReceiptOfGoodsStatus" );
		if( statusStr == null )
			// shouldn't happen. If it happens, assume access is allowed.
			return false;	

		try {
			// Other resolved states give false, and a name that forName rejects with
			// ClassNotFoundException is treated as unlocked rather than propagated.
			ReceiptOfGoodsStatus rogStatus = ReceiptOfGoodsStatus.forName( statusStr );
			return rogStatus == ReceiptOfGoodsStatus.INCLUDED 
				   || rogStatus == ReceiptOfGoodsStatus.CANCELLED;
		}
		catch( ClassNotFoundException e ) {
			return false;
		}

	}

}
