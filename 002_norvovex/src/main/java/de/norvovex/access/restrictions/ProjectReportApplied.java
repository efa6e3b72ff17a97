/*
 * Declares a restriction on ProjectReportDialog documents, but its applies check always returns
 * false, so it never restricts anything by itself; ProjectReportReleased is its counterpart for
 * released reports.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Restricting access to semi-finalised projectreports  (applied but not released)   
 * @see ProjectReportReleased
 */
public class ProjectReportApplied extends AbstractAccessRestriction {
	
	
	
	/**
	 * Public credential named ProjectReportApplied, labelled as access to applied project reports.
	 */
	public static final Credential CREDENTIAL = new Credential( "ProjectReportApplied", new LocalizedString( "Access", "Access to applied ProjectReport" ) );


	public ProjectReportApplied() {
		
		this( "ProjectReportDialog" );
	}

	
	protected ProjectReportApplied( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "ProjectReport applied" ) );
	}
	
	
	
	
	
	public boolean applies( Document document, AccessContext context ) {

		return false;  
	}
	
	
	
}
