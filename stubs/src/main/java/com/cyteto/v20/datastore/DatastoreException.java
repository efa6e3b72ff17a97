// Stand-in for the platform's datastore failure com.cyteto.v20.datastore.DatastoreException (the
// platform is not available here).
package com.cyteto.v20.datastore;

public class DatastoreException extends com.cyteto.v20.application.BsmException {

   public DatastoreException( String message ) {
      super( message );
   }

   public DatastoreException( com.cyteto.v20.locale.LocalizedString message ) {
      super( message.toString() );
   }

   public DatastoreException( String message, Throwable cause ) {
      super( message, cause );
   }

   /** The innermost cause of this failure; this failure itself when it has no cause. */
   public Throwable getRootCause() {
      Throwable root = this;
      while( root.getCause() != null && root.getCause() != root ) {
         root = root.getCause();
      }
      return root;
   }

}
