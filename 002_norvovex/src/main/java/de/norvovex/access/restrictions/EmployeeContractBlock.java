/*
 * Hides employee contract documents whose EmployeeContractGroupAccess property is true, unless the
 * current user belongs to the group linked under EmployeeContractAccessGroup in the Projectile
 * customization. applies starts from visible, becomes hidden once the flag is set and a group is
 * configured, and becomes visible again only after a successful membership lookup.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.projectile.Projectile;

/**
 * Zugriff auf Arbeitsvertragsdokumente unterbinden falls EmployeeContractGroupAccess true ist.
 *
 * <p>Anwender in der unter EmployeeContractAccessGroup konfigurierten Gruppe behalten den Zugriff.</p>
 */
public class EmployeeContractBlock extends AbstractAccessRestriction {
	
	public EmployeeContractBlock() {
		this( "EmployeeContract" );
	}
	
	protected EmployeeContractBlock( String documentType ) {
		super(	documentType, 
				(byte)0,
				new LocalizedString( "AccessRestriction", "Hide employee contract" )  );
	}

	public boolean applies( Document doc, AccessContext context ) {
		
		
		// Archiving and dependent access are never blocked, so no property or group lookup happens
		// for them.
		if( AccessUtils.isArchiving( context ) ||
		    AccessUtils.isDependentContext( context )) {
			return false;
		}
		boolean hide = false;

		Value anonValue = doc.getProperty( "EmployeeContractGroupAccess" );
		// A missing, null or false flag leaves hide false, so every user keeps access.
		if( anonValue == null || anonValue.isNull() || anonValue.booleanValue() == false ) {
			// everybody access
		}
		else {
			// anonymous=false -> the group is defined in a customizing 
			Application app = doc.getApplication();
			Projectile projectile = app.getComponentOfType( Projectile.class );
			Document custom = projectile.getCustomization( "Projectile" );
			// Without a configured group nothing restricts the contract; with one, the contract is
			// hidden by default, and stays hidden when the link is null or the lookup below
			// throws.
			if( custom.hasValue( "EmployeeContractAccessGroup" ) ) {
				hide = true;
				Value groupLink = custom.getValue( "EmployeeContractAccessGroup" );
				if( groupLink.isNull() == false ) {
					try {
						AccessManager acm = app.getAccessManager();

						Group group = acm.getGroupById(
								app.getClientId(), 
								new Integer( Links.getFirstKey( app, groupLink.documentLinkValue() )) );
						if( group != null && acm.hasUser( group, app.getUser(), true ) )
							hide = false;
					}
					catch( Exception e ) {
						app.log( e );
					}
				}
			}
		}
		return hide;
	}
	
}
