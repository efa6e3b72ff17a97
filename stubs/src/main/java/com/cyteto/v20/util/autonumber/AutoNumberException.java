// Stand-in for the platform's com.cyteto.v20.util.autonumber.AutoNumberException (the platform is not
// available here): an automatic number could not be given.
package com.cyteto.v20.util.autonumber;

public class AutoNumberException extends RuntimeException {

   public AutoNumberException( String message ) {
      super( message );
   }

}
