/*
 * Gives the constructor's access byte on Travel documents whose Employee link equals the current
 * user's link, taken when the rule is built; all other documents get 0.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.projectile.Projectile;

public class TravelOwner implements AccessRule {

	private DocumentLink employee;
	private byte         access;
	
	
	public TravelOwner( Application application, byte _access )
	{
		Projectile projectile = application.getComponentOfType( Projectile.class );

		employee = new DocumentLink( projectile.getUser() );
		
		access = _access;
		
	}
	
	
	
	public byte evaluate( Document document )
	{
		String type = document.getType();
		
		if ( type.equals("Travel") ) 
		{
			// A travel with an empty Employee value stops here and never reaches the link
			// comparison.
			if (    !document.getValue("Employee").isNull()
				 && document.documentLinkValue("Employee").equals( employee )
				 ) 
			{
				return access;
			}
		}
		return 0;
	}
	
}
