// Stand-in for the platform's application exception (host program not in this repository).
package com.cyteto.v20.application;

/**
 * A failure reported to the user of an application.
 */
public class ApplicationException extends BsmException {

   private static final long serialVersionUID = 1L;

   public ApplicationException() {
   }

   public ApplicationException( String message ) {
      super( message );
   }

   public ApplicationException( com.cyteto.v20.locale.LocalizedString message ) {
      super( message == null ? null : message.toString() );
   }

   public ApplicationException( com.cyteto.v20.locale.LocalizeableChain message ) {
      super( message == null ? null : message.toString() );
   }

   public ApplicationException( Throwable cause ) {
      super( cause );
   }

   /**
    * A failure with its cause, told to the user by the message.
    */
   public ApplicationException( Throwable cause, com.cyteto.v20.locale.LocalizedString message ) {
      super( message == null ? null : message.toString(), cause );
   }

   public ApplicationException( String message, Throwable cause ) {
      super( message, cause );
   }

   /** The failure this one wraps; this one itself when it wraps none. */
   public Throwable getOriginalException() {
      return getCause() != null ? getCause() : this;
   }

}
