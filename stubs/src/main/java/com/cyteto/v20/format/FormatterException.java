// Stand-in for the platform's formatting failure com.cyteto.v20.format.FormatterException (the
// platform is not available here).
package com.cyteto.v20.format;

<<<<<<< HEAD
import com.cyteto.v20.application.ApplicationException;

public class FormatterException extends ApplicationException {
=======
public class FormatterException extends com.cyteto.v20.util.BaseException {
>>>>>>> main

   public FormatterException( String message ) {
      super( new com.cyteto.v20.locale.LocalizedString( null, message ) );
   }

   public FormatterException( String message, Throwable cause ) {
<<<<<<< HEAD
      super( message );
      initCause( cause );
=======
      super( cause, new com.cyteto.v20.locale.LocalizedString( null, message ) );
>>>>>>> main
   }

}
