// Stand-in for the platform's bad link text failure
// com.cyteto.v20.document.MalformedDocumentLinkException (the platform is not available here).
package com.cyteto.v20.document;

/**
 * Thrown when a text is not a document link (Datastore/Type/Key).
 */
public class MalformedDocumentLinkException extends com.cyteto.v20.application.BsmException {

   public MalformedDocumentLinkException( String message ) {
      super( message );
   }

}
