// Stand-in for the platform's com.cyteto.v20.util.autonumber.NumberExceededException (the platform is
// not available here): an automatic number went past the largest number its format allows.
package com.cyteto.v20.util.autonumber;

public class NumberExceededException extends RuntimeException {

   public NumberExceededException( String message ) {
      super( message );
   }

}
