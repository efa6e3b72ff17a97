// Stand-in for the platform's "not allowed" failure com.cyteto.v20.access.AccessException (the
// platform is not available here); like the platform's failures it is a BsmException.
package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

/**
 * Thrown when the current user may not read or change a document.
 */
public class AccessException extends com.cyteto.v20.application.BsmException {

   public AccessException( String message ) {
      super( message );
   }

   public AccessException( Document document ) {
      super( "No access to " + (document == null ? null : document.createDocumentLink()) );
   }

   /** The message for the reader of the translator (the messages here are plain text). */
   public String toString( com.cyteto.v20.locale.Translator translator ) {
      return getMessage();
   }

   public String getLocalizedMessage( com.cyteto.v20.locale.Translator translator ) {
      return getMessage();
   }

}
