// Stand-in for the platform's access control key com.cyteto.v20.access.acl.AccessControlKey (the
// platform is not available here).
package com.cyteto.v20.access.acl;

import com.cyteto.v20.locale.LocalizedString;

/**
 * A node in the tree of permissions; each key has an id below its parent.
 */
public interface AccessControlKey {

   public String getId();

   public AccessControlKey getParent();

   /** The id, as features name their key. */
   public String getName();

   public LocalizedString getDescription();

}
