// Stand-in for the platform's "field exists already" failure
// com.cyteto.v20.document.DuplicateValueException (the platform is not available here).
package com.cyteto.v20.document;

/**
 * Thrown when a field is added under a name the document (or template) holds already.
 */
public class DuplicateValueException extends RuntimeException {

   public DuplicateValueException( String message ) {
      super( message );
   }

}
