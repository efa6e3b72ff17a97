// Stand-in for the platform's credential key com.cyteto.v20.access.acl.Credential (the platform is
// not available here): a permission directly below the root key.
package com.cyteto.v20.access.acl;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class Credential extends SimpleKey {

   public Credential( String id, LocalizedString description ) {
      super( RootKey.ROOT, id, description );
   }

   public String toString() {
      return getId();
   }

}
