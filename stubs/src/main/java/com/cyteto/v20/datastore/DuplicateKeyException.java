// Stand-in for the platform's com.cyteto.v20.datastore.DuplicateKeyException (the platform is not
// available here): a document stored under a key that another one already holds.
package com.cyteto.v20.datastore;

public class DuplicateKeyException extends ConstraintViolationException {

   public DuplicateKeyException( String message ) {
      super( message );
   }

}
