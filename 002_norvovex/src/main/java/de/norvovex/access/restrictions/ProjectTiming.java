/*
 * Restricts ProjectTiming documents in every access context except dependent ones, judged only by
 * AccessUtils.isDependentContext; no document value plays a part, so all ProjectTiming documents
 * get the same result for a given context.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectTiming extends AbstractAccessRestriction {
	
	
	public ProjectTiming() {
		
		this( "ProjectTiming" );
	}

	
	protected ProjectTiming( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "ProjectTiming" ) );
	}
	
	
	
	
	
	public boolean applies( Document document, AccessContext context ) {

		return !AccessUtils.isDependentContext( context );
	}
	
	
	
}
