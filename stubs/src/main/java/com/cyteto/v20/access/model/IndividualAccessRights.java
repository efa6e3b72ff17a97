// Stand-in for the platform's per-document access rights
// com.cyteto.v20.access.model.IndividualAccessRights (the platform is not available here).
package com.cyteto.v20.access.model;

import java.io.Serializable;

/**
 * The access rights a single document or entity carries of its own.
 */
public class IndividualAccessRights implements Serializable {

   private Integer owner;
   private Integer relatives;
   private Integer friends;
   private byte ownerAccess = 5;
   private byte relativesAccess;
   private byte friendsAccess;
   private byte othersAccess;

   public IndividualAccessRights() {
   }

   /**
    * The rights of the owner (user id), relatives and friends (group ids; 0: none) with the
    * access levels given.
    */
   public IndividualAccessRights( int owner, int relatives, int friends, CreateAccessRights access ) {
      this.owner = owner == 0 ? null : owner;
      this.relatives = relatives == 0 ? null : relatives;
      this.friends = friends == 0 ? null : friends;
      ownerAccess = access.ownerAccess;
      relativesAccess = access.relativesAccess;
      friendsAccess = access.friendsAccess;
      othersAccess = access.othersAccess;
   }

   public IndividualAccessRights( IndividualAccessRights rights ) {
      owner = rights.owner;
      relatives = rights.relatives;
      friends = rights.friends;
      ownerAccess = rights.ownerAccess;
      relativesAccess = rights.relativesAccess;
      friendsAccess = rights.friendsAccess;
      othersAccess = rights.othersAccess;
   }

   /**
    * Reads "owner:relatives:friends:AAAA" (user id, group ids, then one digit each for the owner,
    * relatives, friends and others); ids that are not numbers are left unset.
    */
   public static IndividualAccessRights parseWithTolerance( String text ) {
      IndividualAccessRights rights = new IndividualAccessRights();
      String[] parts = text == null ? new String[0] : text.split( ":" );
      rights.owner = parts.length > 0 ? id( parts[0] ) : null;
      rights.relatives = parts.length > 1 ? id( parts[1] ) : null;
      rights.friends = parts.length > 2 ? id( parts[2] ) : null;
      String levels = parts.length > 3 ? parts[3].trim() : "";
      byte[] access = new byte[4];
      for( int i = 0; i < 4 && i < levels.length(); i++ ) {
         access[i] = Character.isDigit( levels.charAt( i ) ) ? (byte) ( levels.charAt( i ) - '0' ) : 0;
      }
      rights.ownerAccess = access[0];
      rights.relativesAccess = access[1];
      rights.friendsAccess = access[2];
      rights.othersAccess = access[3];
      return rights;
   }

   private static Integer id( String text ) {
      try {
         int id = Integer.parseInt( text.trim() );
         return id == 0 ? null : Integer.valueOf( id );
      }
      catch( NumberFormatException ex ) {
         return null;
      }
   }

   /** The owner's user id (0: none). */
   public Integer getOwner() {
      return owner == null ? Integer.valueOf( 0 ) : owner;
   }

   public void setOwner( Integer owner ) {
      this.owner = owner;
   }

   /** The relatives' group id (0: none). */
   public Integer getRelatives() {
      return relatives == null ? Integer.valueOf( 0 ) : relatives;
   }

   public void setRelatives( Integer relatives ) {
      this.relatives = relatives;
   }

   /** The friends' group id (0: none). */
   public Integer getFriends() {
      return friends == null ? Integer.valueOf( 0 ) : friends;
   }

   public void setFriends( Integer friends ) {
      this.friends = friends;
   }

   public byte getOwnerAccess() {
      return ownerAccess;
   }

   public void setOwnerAccess( byte ownerAccess ) {
      this.ownerAccess = ownerAccess;
   }

   public byte getRelativesAccess() {
      return relativesAccess;
   }

   public void setRelativesAccess( byte relativesAccess ) {
      this.relativesAccess = relativesAccess;
   }

   public byte getFriendsAccess() {
      return friendsAccess;
   }

   public void setFriendsAccess( byte friendsAccess ) {
      this.friendsAccess = friendsAccess;
   }

   public byte getOthersAccess() {
      return othersAccess;
   }

   public void setOthersAccess( byte othersAccess ) {
      this.othersAccess = othersAccess;
   }

}
