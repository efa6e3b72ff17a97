/*
 * Locks a credit note line exactly when the CreditNote it links to is locked by
 * IncludedCreditNote; any exception, including a failed link lookup, gives false.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;

public class IncludedCreditNoteLine extends IncludedCreditNote {
	
	public IncludedCreditNoteLine() {
		this( "CreditNoteLine" );
	}
	
	protected IncludedCreditNoteLine( String documentType ) {
		super( documentType );
	}

	@Override
	public boolean applies( Document doc,
							AccessContext context ) {
		try {
			return super.applies( doc.followLink( "CreditNote", false ), context );
		}
		catch( Exception e ) {
			return false;
		}
	}

}
