// Stand-in for the platform's application failure com.cyteto.v20.application.ApplicationException
// (the platform is not available here).
package com.cyteto.v20.application;

public class ApplicationException extends Exception {

   public ApplicationException( String message ) {
      super( message );
   }

   public ApplicationException( String message, Throwable cause ) {
      super( message, cause );
   }

}
