// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.base.RequestSizeException (the renderer is not
// rebuilt here): a request larger than the web GUI accepts.
package com.cyteto.v20.gui.cgi.base;

public class RequestSizeException extends Exception {

   private static final long serialVersionUID = 1L;

   public RequestSizeException( String message ) {
      super( message );
   }

}
