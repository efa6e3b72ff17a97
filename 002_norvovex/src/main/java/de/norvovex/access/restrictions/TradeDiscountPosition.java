/*
 * Restricts InvoiceLine documents whose Source links to a Customer document while the document
 * property DisableTradeDiscountPositions is true, and never does so in dependent contexts.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

public class TradeDiscountPosition extends AbstractAccessRestriction {


	public TradeDiscountPosition() {

		this( "InvoiceLine" );
	}


	protected TradeDiscountPosition( String documentType ) {

		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "TradeDiscountPosition" ) );
	}


	public boolean applies( Document document, AccessContext context ) {

		boolean applies = false;

		if( document.hasValue( "Source" ) ) {

			Value source = document.getValue( "Source" );

			// A missing or false property, a null Source, or a Source linking to any other type
			// keeps applies false.
			Value disable = document.getProperty( "DisableTradeDiscountPositions" );

			if( !source.isNull()
					&& source.documentLinkValue().getType().equals( "Customer" )
					&& disable != null
					&& disable.booleanValue() )
				applies = true;
		}

		// The context test comes last, so the field checks above run even when the result will be
		// false.
		return !AccessUtils.isDependentContext( context ) && applies;
	}
}
