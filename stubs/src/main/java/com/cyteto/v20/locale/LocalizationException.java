// Stand-in for the platform's com.cyteto.v20.locale.LocalizationException (the platform is not
// available here): a caption could not be made.
package com.cyteto.v20.locale;

public class LocalizationException extends Exception {

   private static final long serialVersionUID = 1L;

   public LocalizationException( String message ) {
      super( message );
   }

}
