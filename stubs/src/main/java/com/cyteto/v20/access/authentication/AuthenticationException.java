// Stand-in for the platform's failed sign-in com.cyteto.v20.access.authentication.AuthenticationException
// (the platform is not available here).
package com.cyteto.v20.access.authentication;

public class AuthenticationException extends Exception {

   public AuthenticationException( String message ) {
      super( message );
   }

}
