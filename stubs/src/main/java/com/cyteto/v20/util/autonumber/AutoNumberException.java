// Stand-in for the platform's com.cyteto.v20.util.autonumber.AutoNumberException (the platform is not
// available here): a field cannot be given its next number.
package com.cyteto.v20.util.autonumber;

public class AutoNumberException extends com.cyteto.v20.application.BsmException {

   private static final long serialVersionUID = 1L;

   public AutoNumberException( String message ) {
      super( message );
   }

}
