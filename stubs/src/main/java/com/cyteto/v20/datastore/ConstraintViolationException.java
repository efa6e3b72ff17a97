// Stand-in for the platform's com.cyteto.v20.datastore.ConstraintViolationException (the platform is not
// available here): a store refused because a rule of the table (e.g. a unique key) is broken.
package com.cyteto.v20.datastore;

public class ConstraintViolationException extends DatastoreException {

   public ConstraintViolationException( String message ) {
      super( message );
   }

}
