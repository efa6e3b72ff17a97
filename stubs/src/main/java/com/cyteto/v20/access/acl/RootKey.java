// Stand-in for the platform's root of the permission tree com.cyteto.v20.access.acl.RootKey (the
// platform is not available here).
package com.cyteto.v20.access.acl;

import com.cyteto.v20.locale.LocalizedString;

public class RootKey implements AccessControlKey {

   public static final RootKey ROOT = new RootKey();

   private RootKey() {
   }

   public String getId() {
      return "";
   }

   public AccessControlKey getParent() {
      return null;
   }

   public String getName() {
      return getId();
   }

   public LocalizedString getDescription() {
      return new LocalizedString( "ACL", "All" );
   }

}
