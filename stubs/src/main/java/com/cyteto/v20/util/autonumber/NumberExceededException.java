// Stand-in for the platform's com.cyteto.v20.util.autonumber.NumberExceededException (the platform is
// not available here): the next number of a field does not fit its width any more.
package com.cyteto.v20.util.autonumber;

public class NumberExceededException extends com.cyteto.v20.application.BsmException {

   private static final long serialVersionUID = 1L;

   public NumberExceededException( String message ) {
      super( message );
   }

}
