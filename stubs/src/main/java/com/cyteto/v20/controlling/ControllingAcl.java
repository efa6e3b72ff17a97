// Stand-in for the platform's controlling drill-down (not in this repository): its permission
// keys.
package com.cyteto.v20.controlling;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface ControllingAcl {

   AccessControlKey CONTROLLING = new SimpleKey( RootKey.ROOT, "Controlling", new LocalizedString( "Document", "Controlling" ) );

   AccessControlKey DRILL = new SimpleKey( CONTROLLING, "Drill", new LocalizedString( "Document", "Drill" ) );
}
