/*
 * Restricts documents of the DocumentType.TIME_TRACKING type in every context except dependent
 * ones, without looking at the document itself. Subclasses can pass another document type through
 * the protected constructor and keep the same rule.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.DocumentType;

public class TrackedTime  extends AbstractAccessRestriction {
	
	
	public TrackedTime() {
		
		this( DocumentType.TIME_TRACKING );
	}

	
	protected TrackedTime( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "TrackedTime" ) );
	}
	
	
	
	
	public boolean applies( Document document, AccessContext context ) { 

		return !AccessUtils.isDependentContext( context );
	}
	
	
	
}
