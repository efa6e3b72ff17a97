// Stand-in for the platform's checked exception base (host program not in this repository).
package com.cyteto.v20.application;

public class BsmException extends com.cyteto.v20.util.BaseException {

   private static final long serialVersionUID = 1L;

   public BsmException() {
      super( (String) null, null );
   }

   public BsmException( String message ) {
      super( message, null );
   }

   public BsmException( Throwable cause ) {
      super( cause == null ? null : cause.toString(), cause );
   }

   public BsmException( String message, Throwable cause ) {
      super( message, cause );
   }

   /** The message for the reader of the translator (the messages here are plain text). */
   public String toString( com.cyteto.v20.locale.Translator translator ) {
      return getMessage();
   }

   public String getLocalizedMessage( com.cyteto.v20.locale.Translator translator ) {
      return getMessage();
   }

}
