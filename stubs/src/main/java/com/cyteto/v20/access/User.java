// Stand-in for the platform's user of a client (host program not in this repository).
package com.cyteto.v20.access;

import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

/**
 * A user of the directory: id and name within a client.
 */
public class User {

   private final Integer id;
   private final String clientId;
   private final String name;
   private boolean active = true;
   private boolean loggedIn;
   private String description;
   private String email;
   private java.util.Date lastLogin;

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

   /** The user's full name (the name if the host set none). */
   public String getDescription() {
      return description == null ? name : description;
   }

   public void setDescription( String description ) {
      this.description = description;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail( String email ) {
      this.email = email;
   }

   /** When the user last signed in; null if never. */
   public java.util.Date getLastLogin() {
      return lastLogin;
   }

   /** Marks the user (not) signed in; signing in sets the time of the last login. */
   public void setIsLoggedIn( boolean loggedIn ) {
      this.loggedIn = loggedIn;
      if( loggedIn ) {
         lastLogin = new java.util.Date();
      }
   }

   /**
    * The document types of the default datastore the user may create.
    */
   public java.util.Set<String> getCreatableDocuments( AccessManager accessManager ) {
      java.util.Set<String> types = new java.util.TreeSet<String>();
      for( DocumentTemplate template : Templates.getGlobalTemplates( "Default" ) ) {
         if( accessManager.mayCreate( this, "Default", template.getType() ) ) {
            types.add( template.getType() );
         }
      }
      return types;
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

   public String toString() {
      return name;
   }

}
