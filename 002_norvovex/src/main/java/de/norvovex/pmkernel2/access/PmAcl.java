/*
 * Declares the access control key for project management features: a simple key named
 * projectManagement directly under the root key, with a localized description.
 */
package de.norvovex.pmkernel2.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface PmAcl {

	public static final AccessControlKey PM =
		new SimpleKey( RootKey.ROOT,
					   "projectManagement",
					   new LocalizedString( "ACL", "Base for project management functionality" ) );

}
