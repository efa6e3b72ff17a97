/*
 * Evaluates a receipt-of-goods line by following its ReceiptOfGoods link and applying the header
 * rule there; any exception on the way is caught and gives false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class IncludedReceiptOfGoodsLine extends IncludedReceiptOfGoods {
	
	public IncludedReceiptOfGoodsLine() {
		this( "ReceiptOfGoodsLine" );
	}
	
	protected IncludedReceiptOfGoodsLine( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc,
							AccessContext context ) {
		try {
			return super.applies( doc.followLink( "ReceiptOfGoods", false ), context );
		}
		catch( Exception e ) {
			return false;
		}
	}

}
