// Stand-in for the platform's user of a client (host program not in this repository).
package com.cyteto.v20.access;

/**
 * A user of the directory: id and name within a client.
 */
public class User {

   private final Integer id;
   private final String clientId;
   private final String name;
   private boolean active = true;
   private boolean loggedIn;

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

   public boolean isActive() {
      return active;
   }

   public void setActive( boolean active ) {
      this.active = active;
   }

   public boolean isLoggedIn() {
      return loggedIn;
   }

   public void setIsLoggedIn( boolean loggedIn ) {
      this.loggedIn = loggedIn;
   }

   public String toString() {
      return name;
   }

}
