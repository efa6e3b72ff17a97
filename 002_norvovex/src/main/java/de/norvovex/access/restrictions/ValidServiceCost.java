/*
 * Restricts ServiceCost documents whose Status value equals "Valid", comparing the string value
 * with J.equal. Neither archiving nor the access context is consulted, so a valid cost stays
 * restricted in every context.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.J;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class ValidServiceCost extends AbstractAccessRestriction {
	
	
	
	public ValidServiceCost() {
		
		this( "ServiceCost" );
	}

	
	protected ValidServiceCost( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "Valid ServiceCost" ) );
	}
	
	
	
	public boolean applies( Document document, AccessContext context ) {

		return J.equal( document.stringValue( "Status" ), "Valid" );
	}
	
	
	
}
