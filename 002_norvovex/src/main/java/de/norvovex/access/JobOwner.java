/*
 * Access rule returning the configured access byte for "Job" documents whose "Employee" field
 * links to the user captured at construction, and 0 for any other document.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

/**
 * Returns access to the job, if its employee is the logged in user.
 *
 */
public class JobOwner implements AccessRule {

	private DocumentLink employee;
	private byte access;

	public JobOwner( Application application, byte access ) {
		Projectile projectile = application.getComponentOfType( Projectile.class );
		employee = new DocumentLink( projectile.getUser() );
		this.access = access;
	}

	@Override
	public byte evaluate( Document document ) {
		String type = document.getType();
		// The null check on Employee comes first, so documentLinkValue is only reached for a set
		// field.
		if( type.equals(	"Job" ) && !document.getValue( "Employee" ).isNull() && document.documentLinkValue( "Employee" ).equals( employee ) ) {
			return access;
		}
		return 0;
	}

}
