// Stand-in for the platform's access levels of a new document
// com.cyteto.v20.access.model.CreateAccessRights (the platform is not available here).
package com.cyteto.v20.access.model;

import java.io.Serializable;

/**
 * The access levels a document gets for its owner, relatives, friends and others.
 */
public class CreateAccessRights implements Serializable {

   final byte ownerAccess;
   final byte relativesAccess;
   final byte friendsAccess;
   final byte othersAccess;

   public CreateAccessRights( byte ownerAccess, byte relativesAccess, byte friendsAccess, byte othersAccess ) {
      this.ownerAccess = ownerAccess;
      this.relativesAccess = relativesAccess;
      this.friendsAccess = friendsAccess;
      this.othersAccess = othersAccess;
   }
}
