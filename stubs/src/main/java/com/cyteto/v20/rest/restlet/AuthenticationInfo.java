// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): who calls:
// login and password (HTTP basic authentication), client and application key. Equal infos share
// one pooled backend.
package com.cyteto.v20.rest.restlet;

public class AuthenticationInfo {

   private final String login;
   private final String password;
   private final String clientId;
   private final String applicationKey;

   public AuthenticationInfo( String login, String password, String clientId, String applicationKey ) {
      this.login = login;
      this.password = password;
      this.clientId = clientId;
      this.applicationKey = applicationKey;
   }

   public String getLogin() {
      return login;
   }

   public String getPassword() {
      return password;
   }

   public String getClientId() {
      return clientId;
   }

   public String getApplicationKey() {
      return applicationKey;
   }

   @Override
   public boolean equals( Object o ) {
      if( !(o instanceof AuthenticationInfo) ) {
         return false;
      }
      AuthenticationInfo other = (AuthenticationInfo) o;
      return same( login, other.login ) && same( password, other.password )
         && same( clientId, other.clientId ) && same( applicationKey, other.applicationKey );
   }

   private static boolean same( String a, String b ) {
      return a == null ? b == null : a.equals( b );
   }

   @Override
   public int hashCode() {
      return (login + "|" + clientId + "|" + applicationKey).hashCode();
   }

   @Override
   public String toString() {
      return login + "@" + clientId;
   }

}
