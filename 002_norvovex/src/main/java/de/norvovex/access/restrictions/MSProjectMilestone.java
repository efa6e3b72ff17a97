/*
 * Restricts Milestone documents that carry a non-null MSProjectId, unless archiving is in progress
 * or the instance was built with alterMSProjectDocuments set to true, which switches the
 * restriction off for every document.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class MSProjectMilestone extends AbstractAccessRestriction {
	
	
	
	/**
	 * Set only by the public constructor; the protected constructor leaves it false, keeping the
	 * restriction active.
	 */
	private boolean alterMSProjectDocuments; 
	
	
	

	public MSProjectMilestone( boolean alterMSProjectDocuments ) {
		
		this( "Milestone" );
		
		// Assigned after delegating because the this(...) call must come first.
		this.alterMSProjectDocuments = alterMSProjectDocuments;
	}

	
	protected MSProjectMilestone( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "MS Project Milestone" ) );
	}
	
	
	
	
	
	
	
	public boolean applies( Document document, AccessContext context ) {
		
		if( AccessUtils.isArchiving( context ) )
			return false;
		
		if( alterMSProjectDocuments )
			return false;
		
		if( document.hasValue( "MSProjectId" ) && !document.getValue( "MSProjectId" ).isNull() )
			return true;
		
		return false;
	}
}
