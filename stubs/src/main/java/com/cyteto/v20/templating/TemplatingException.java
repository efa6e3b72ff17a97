// Stand-in for the platform's com.cyteto.v20.templating.TemplatingException (the platform is not
// available here): a template could not be read or merged.
package com.cyteto.v20.templating;

public class TemplatingException extends Exception {

   public TemplatingException( String message, Throwable cause ) {
      super( message, cause );
   }

}
