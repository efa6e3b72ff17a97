// Stand-in for the platform's runtime exception (host program not in this repository).
package com.cyteto.v20.application;

public class BsmRuntimeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public BsmRuntimeException( String message ) {
      super( message );
   }

   public BsmRuntimeException( com.cyteto.v20.locale.LocalizedString message ) {
      super( message == null ? null : message.toString() );
   }

   public BsmRuntimeException( Throwable cause ) {
      super( cause );
   }

   public BsmRuntimeException( String message, Throwable cause ) {
      super( message, cause );
   }

}
