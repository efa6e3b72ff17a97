// Stand-in for the platform's com.cyteto.v20.util.EMailException (the platform is not available here):
// a mail could not be sent.
package com.cyteto.v20.util;

public class EMailException extends Exception {

   public EMailException( String message ) {
      super( message );
   }

}
