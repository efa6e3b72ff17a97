/*
 * Restricts Service documents whose Phase value equals "disabled", comparing the string value with
 * J.equal. No context check is made, so the restriction holds in archiving and dependent contexts
 * alike.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.J;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class ServiceDisabled extends AbstractAccessRestriction {
	
	
	
	public ServiceDisabled() {
		
		this( "Service" );
	}

	
	protected ServiceDisabled( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "Service disabled" ) );
	}
	
	
	
	public boolean applies( Document document, AccessContext context ) {

		return J.equal( document.stringValue( "Phase" ), "disabled" );
	}
	
	
	
}
