// Stand-in for the platform's failed sign-in com.cyteto.v20.access.authentication.AuthenticationException
// (the platform is not available here).
package com.cyteto.v20.access.authentication;

public class AuthenticationException extends Exception {

   private com.cyteto.v20.locale.LocalizeableObject messageObject;

   public AuthenticationException( String message ) {
      super( message );
   }

   /** A failed sign-in without a message. */
   public AuthenticationException() {
   }

   public AuthenticationException( com.cyteto.v20.locale.LocalizedString message ) {
      super( message == null ? null : message.toString() );
      this.messageObject = message;
   }

   /** The message to show for the failure, or null. */
   public com.cyteto.v20.locale.LocalizeableObject getMessageObject() {
      return messageObject;
   }

}
