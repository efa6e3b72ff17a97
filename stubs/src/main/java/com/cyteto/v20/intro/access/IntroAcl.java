// Stand-in for the platform's permission keys of the intro page com.cyteto.v20.intro.access.IntroAcl
// (the platform is not available here).
package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface IntroAcl {

   /** Base of the intro page's features. */
   public static final AccessControlKey INTRO = new SimpleKey( RootKey.ROOT, "intro", new LocalizedString( "ACL", "Intro" ) );

}
