/*
 * Access rule that returns the configured access byte for "Drive" documents whose "Employee" field
 * links to the user captured at construction, and 0 for anything else.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

/**
 * Grants access to documents of type "Drive" whose field "Employee" links to the logged in user.
 *
 */
public class DriveOwner implements AccessRule {

	private DocumentLink employee;
	private byte access;

	public DriveOwner( Application application, byte access ) {
		Projectile projectile = application.getComponentOfType( Projectile.class );
		// The user link is fixed once here, so the rule matches that user for as long as the
		// instance lives.
		employee = new DocumentLink( projectile.getUser() );
		this.access = access;
	}

	@Override
	public byte evaluate( Document document ) {
		String type = document.getType();
		if( type.equals(	"Drive" ) && !document.getValue( "Employee" ).isNull() && document.documentLinkValue( "Employee" ).equals( employee ) ) {
			return access;
		}
		return 0;
	}

}
