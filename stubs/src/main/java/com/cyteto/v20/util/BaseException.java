// Stand-in for the platform's com.cyteto.v20.util.BaseException (the platform is not available here): a
// checked exception that carries a localized message for the user and, if given, its cause. Holds only the
// members the project calls.
package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizedString;

public class BaseException extends Exception {

   private static final long serialVersionUID = 1L;

   private final LocalizedString errorMessage;

   public BaseException() {
      this( (Throwable) null, (LocalizedString) null );
   }

   public BaseException( LocalizedString errorMessage ) {
      this( (Throwable) null, errorMessage );
   }

   public BaseException( Throwable cause ) {
      this( cause, null );
   }

   public BaseException( Throwable cause, com.cyteto.v20.locale.LocalizeableObject message ) {
      this( cause, message instanceof LocalizedString ? (LocalizedString) message
         : message == null ? null : new LocalizedString( "Error", message.toString() ) );
   }

   /** A failure with a plain message (for the platform's exceptions built on this one). */
   protected BaseException( String message, Throwable cause ) {
      super( message, cause );
      this.errorMessage = null;
   }

   /**
    * The message for the user: the localized one, else the plain message.
    */
   public com.cyteto.v20.locale.LocalizeableObject getMessageObject() {
      return errorMessage != null ? errorMessage : new LocalizedString( null, String.valueOf( getMessage() ) );
   }

   public BaseException( Throwable cause, LocalizedString errorMessage ) {
      super( errorMessage != null ? errorMessage.toString() : cause != null ? cause.getMessage() : null, cause );
      this.errorMessage = errorMessage;
   }

   /** The message in the reader's language (its localized message, else the plain one). */
   public String toString( com.cyteto.v20.locale.Translator translator ) {
      return errorMessage != null ? errorMessage.toString( translator ) : getMessage();
   }

}
