/*
 * Restricts Contact documents flagged VIP whenever the application's access list does not enable
 * the VIP_CONTACT credential. Contacts that are not VIP, or lack the VIP field, are never
 * restricted by this check.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Restricting access to VIP contacts.
 */
public class VipContact extends AbstractAccessRestriction {


	/**
	 * Gives additional access to VIP-Contacts
	 */
	public static final Credential VIP_CONTACT = new Credential( "VipContact", new LocalizedString( "Access", "Manage access to VIP-contact" ) );

	public VipContact() {

		this( "Contact" );
	}


	protected VipContact( String documentType ) {

		super( documentType, (byte) 0, new LocalizedString( "AccessRestriction", "VIP contact" ) );
	}





	public boolean applies( Document document, AccessContext context ) {

		if( document.hasValue( "VIP" ) && document.booleanValue( "VIP" ) ) {

			// The access list is consulted only for VIP contacts; enabling the credential lifts
			// the restriction.
			if( !document.getApplication().getAcl().enabled(VIP_CONTACT, true) ) {//no VIP_CONTACT

				return true;
			}
			return false;
		}
		return false;
	}
}
