/*
 * Restricts Potential documents in every state except 0, so only documents in state 0 stay
 * unrestricted; neither archiving nor the access context is consulted.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class PotentialAfterInsert extends AbstractAccessRestriction {
	
	
	public PotentialAfterInsert() {
		
		this( "Potential" );
	}

	
	protected PotentialAfterInsert( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "Potential after insert" ) );
	}
	
	
	
	
	public boolean applies( Document document, AccessContext context ) { 

		// restricted in every document state except 0
		return document.getState() != 0;
	}
	
	
	
}
