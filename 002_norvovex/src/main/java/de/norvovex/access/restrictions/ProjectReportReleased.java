/*
 * Declares a restriction on ProjectReportDialog documents for released reports, but its applies
 * check always returns false, so it never restricts anything and reads neither the context nor any
 * document value.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Restricting access to finalised projectreports (released)   
 * @see ProjectReportApplied
 */
public class ProjectReportReleased extends AbstractAccessRestriction {
	
	
	public ProjectReportReleased() {
		
		this( "ProjectReportDialog" );
	}

	
	protected ProjectReportReleased( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "ProjectReport released" ) );
	}
	
	
	
	
	
	public boolean applies( Document document, AccessContext context ) {

		return false;  
	}
	
	
	
}
