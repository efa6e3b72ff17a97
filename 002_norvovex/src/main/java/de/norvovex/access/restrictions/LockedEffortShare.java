/*
 * Restricts EffortShare documents, or a subclass's document type, once the EffortShare helper
 * reports them locked. Documents in state 0 and every archiving context are exempted first, so the
 * lock lookup runs only for documents past state 0 in normal access.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.project.EffortShare;

public class LockedEffortShare extends AbstractAccessRestriction {
	
	public LockedEffortShare() {
		
		this( "EffortShare" );
	}

	
	protected LockedEffortShare( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "Locked effort share" ) );
	}
	
	
	
	
	
	public boolean applies( Document document, AccessContext context ) { 

		if( document.getState() == 0 )
			return false;		
		
		if( AccessUtils.isArchiving( context ) )
			return false;
		
		return EffortShare.isLocked( document );
	}
	
	
	
}
