// Stand-in for the platform's permission keys of the built application com.cyteto.v20.build.access.BuildAcl
// (the platform is not available here).
package com.cyteto.v20.build.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface BuildAcl {

   /** Base of the application's areas. */
   public static final AccessControlKey AREAS = new SimpleKey( RootKey.ROOT, "areas", new LocalizedString( "ACL", "Areas" ) );

}
