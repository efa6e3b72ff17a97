// Stand-in for the platform's formatting failure com.cyteto.v20.format.FormatterException (the
// platform is not available here).
package com.cyteto.v20.format;

public class FormatterException extends com.cyteto.v20.util.BaseException {

   public FormatterException( String message ) {
      super( new com.cyteto.v20.locale.LocalizedString( null, message ) );
   }

   public FormatterException( String message, Throwable cause ) {
      super( cause, new com.cyteto.v20.locale.LocalizedString( null, message ) );
   }

}
