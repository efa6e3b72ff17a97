// Stand-in for the platform's formatting failure com.cyteto.v20.format.FormatterException (the
// platform is not available here).
package com.cyteto.v20.format;

import com.cyteto.v20.application.ApplicationException;

public class FormatterException extends ApplicationException {

   public FormatterException( String message ) {
      super( message );
   }

   public FormatterException( String message, Throwable cause ) {
      super( message );
      initCause( cause );
   }

}
