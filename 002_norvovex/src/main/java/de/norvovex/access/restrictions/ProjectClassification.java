/*
 * Restricts ProjectClassification documents according to their linked Project's Active status and
 * two named conditions. Outside archiving and with a Project link set, the restriction holds
 * unless ProjectClassification_Office is true, or the status is Passive or Akquise and
 * ProjectClassification_Manager is true.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class ProjectClassification extends AbstractAccessRestriction {
	
	
	
	public ProjectClassification() {
		
		this( "ProjectClassification" );
	}

	
	protected ProjectClassification( String documentType ) {
		
		super( documentType, (byte) 2, new LocalizedString( "AccessRestriction", "Project classification" ) );
	}
	
	
	
	
	
	public boolean applies( Document document, AccessContext context ) { 

		if( AccessUtils.isArchiving( context ) )
			return false;
		
		// No project link, a link that resolves to nothing, or an empty Active value all leave the
		// document unrestricted.
		if( document.getValue( "Project" ).isNull() )
			return false;
		
		Application application = document.getApplication();
		
		
		try {
			
			Document project = document.followLink( "Project", false );
			
			if( project == null )
				return false;

			if( project.getValue( "Active" ).isNull() )
				return false;
			
			String status = project.stringValue( "Active" );			

			boolean state = status != null && status.equals( "Passive" ) || status.equals( "Akquise" );
			
			boolean manager = application.getConditionManager().isTrue( "ProjectClassification_Manager", document );
			
			boolean office = application.getConditionManager().isTrue( "ProjectClassification_Office", document );
			
			// Example: status Akquise with the manager condition true gives false; the same status
			// without it, and with office false, gives true.
			if( ( !state || !manager ) && ( !office ) ) 
				return true;

		} catch( Exception ex ) {

			// Exceptions are logged and fall through to the final false.
			application.log( ex );
		}
		
		return false;
	}
	
	
	
}
