// Stand-in for the platform's failure com.cyteto.v20.document.CircleException (the platform is not
// available here): raised when following dependencies between documents runs in a circle.
package com.cyteto.v20.document;

public class CircleException extends Exception {

   private static final long serialVersionUID = 1L;

   public CircleException( String message ) {
      super( message );
   }

}
