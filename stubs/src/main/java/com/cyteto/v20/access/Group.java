// Stand-in for the platform's user group com.cyteto.v20.access.Group (the platform is not available
// here): a group of a client with its member users and member groups.
package com.cyteto.v20.access;

import java.util.LinkedHashSet;
import java.util.Set;

public class Group {

   private final Integer id;
   private final String clientId;
   private final String name;
   private final boolean role;
   private final Set<Integer> users = new LinkedHashSet<Integer>();
   private final Set<Integer> groups = new LinkedHashSet<Integer>();

   public Group( Integer id, String clientId, String name, boolean role ) {
      this.id = id;
      this.clientId = clientId;
      this.name = name;
      this.role = role;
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

   /** Whether the group stands for a role that users hold as their default role. */
   public boolean isRole() {
      return role;
   }

   /** The ids of the users directly in the group (live set: adding here adds a member). */
   public Set<Integer> getUsers() {
      return users;
   }

   /** Adds the user; no user (null, as getUserByName gives for an unknown name) adds nobody. */
   public void addUser( User user ) {
      if( user != null ) {
         users.add( user.getId() );
      }
   }

   /** The ids of the groups directly in the group (live set). */
   public Set<Integer> getGroups() {
      return groups;
   }

   public String toString() {
      return name;
   }

}
