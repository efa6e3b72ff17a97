/*
 * Restricts TimeEntry documents flagged Private, except for users named in the entry's Users
 * collection. Outside archiving, a private entry stays restricted unless the current user, taken
 * from the Projectile object stored under "Projectile" in application data, matches one of the
 * linked members.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.projectile.Projectile;

public class PrivateTimeEntry extends AbstractAccessRestriction {
	
	
	public PrivateTimeEntry() {
		
		this( "TimeEntry" );
	}

	
	protected PrivateTimeEntry( String documentType ) {
		
		super( documentType, (byte) 1, new LocalizedString( "AccessRestriction", "Private TimeEntry" ) );
	}
	
	
	
	
	public boolean applies( Document document, AccessContext context ) {

		Application application = document.getApplication();
		
		if( AccessUtils.isArchiving( context ) )
			return false;
		
		boolean privateTimeEntry = false;
		// A missing or false Private flag leaves the entry unrestricted, whatever its Users list
		// holds.
		if( document.hasValue( "Private" ) ) {
			if( document.booleanValue( "Private" ) ) {
				privateTimeEntry = true;

				// When Users is missing or null, or no current user is known, the membership loop
				// is skipped and the private entry stays restricted.
				if( document.hasValue( "Users" )
					  && !J.isNull( document.collectionValue( "Users" ) ) ) {

					Projectile projectile = (Projectile) application.getData( "Projectile" );

					Document user = projectile.getUser();
					
					if( user != null ) {
						ValueList members = document.collectionValue( "Users" );
						DocumentLink linkToMe = user.createDocumentLink();

						// Members are compared as document links; the first one equal to the
						// current user's link lifts the restriction.
						for( int i=0; i<members.size(); i++ ) {

							if( linkToMe.equals( members.get( i ).documentLinkValue() ) ) {

								return false;
							}
						}								
					}
				}
			}
		}
		
		return privateTimeEntry;
	}
	
	
	
}
