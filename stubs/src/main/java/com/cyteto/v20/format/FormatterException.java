// Stand-in for the platform's formatting failure com.cyteto.v20.format.FormatterException (the
// platform is not available here).
package com.cyteto.v20.format;

public class FormatterException extends com.cyteto.v20.application.BsmException {

   public FormatterException( String message ) {
      super( message );
   }

   public FormatterException( String message, Throwable cause ) {
      super( message, cause );
   }

}
