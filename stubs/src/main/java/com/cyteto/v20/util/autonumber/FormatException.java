// Stand-in for the platform's com.cyteto.v20.util.autonumber.FormatException (the platform is not
// available here): the number format of an automatic number is not valid.
package com.cyteto.v20.util.autonumber;

public class FormatException extends Exception {

   public FormatException( String message ) {
      super( message );
   }

}
