// Stand-in for the platform's user key com.cyteto.v20.access.UserId (the platform is not available
// here): client and id of a user.
package com.cyteto.v20.access;

import java.io.Serializable;

public class UserId implements Serializable {

   private final String clientId;
   private final Integer id;

   public UserId( String clientId, Integer id ) {
      this.clientId = clientId;
      this.id = id;
   }

   public UserId( User user ) {
      this( user.getClientId(), user.getId() );
   }

   public String getClientId() {
      return clientId;
   }

   public Integer getId() {
      return id;
   }

   public boolean equals( Object other ) {
      if( !( other instanceof UserId ) ) {
         return false;
      }
      UserId that = (UserId) other;
      return eq( clientId, that.clientId ) && eq( id, that.id );
   }

   private static boolean eq( Object a, Object b ) {
      return a == null ? b == null : a.equals( b );
   }

   public int hashCode() {
      return ( clientId == null ? 0 : clientId.hashCode() ) * 31 + ( id == null ? 0 : id.hashCode() );
   }

   public String toString() {
      return clientId + ":" + id;
   }

}
