// Stand-in for the platform's link to a role com.cyteto.v20.access.persistence.RoleLink (the
// platform is not available here).
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.Group;

/**
 * Points at the user group that stands for a role; the group may be null.
 */
public class RoleLink {

   private final Group group;

   public RoleLink( Group group ) {
      this.group = group;
   }

   public Group getGroup() {
      return group;
   }

}
