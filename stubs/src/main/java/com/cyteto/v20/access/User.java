// Stand-in for the platform's user of a client (host program not in this repository).
package com.cyteto.v20.access;

/**
 * A user of the directory: id and name within a client.
 */
public class User {

   private final Integer id;
   private final String clientId;
   private final String name;

   public User( Integer id, String clientId, String name ) {
      this.id = id;
      this.clientId = clientId;
      this.name = name;
   }

   public Integer getId() {
      return id;
   }

   public String getClientId() {
      return clientId;
   }

   public String getName() {
      return name;
   }

   public String toString() {
      return name;
   }

}
