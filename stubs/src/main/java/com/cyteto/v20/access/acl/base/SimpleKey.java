// Stand-in for the platform's permission key com.cyteto.v20.access.acl.base.SimpleKey (the platform
// is not available here).
package com.cyteto.v20.access.acl.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.locale.LocalizedString;

public class SimpleKey implements AccessControlKey {

   private final AccessControlKey parent;
   private final String id;
   private final LocalizedString description;

   public SimpleKey( AccessControlKey parent, String id, LocalizedString description ) {
      this.parent = parent;
      this.id = id;
      this.description = description;
   }

   public String getId() {
      return id;
   }

   public AccessControlKey getParent() {
      return parent;
   }

   public String getName() {
      return id;
   }

   public LocalizedString getDescription() {
      return description;
   }

}
