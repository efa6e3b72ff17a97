// Stand-in for the platform's com.cyteto.bsm.webgui.runtime.GuiRuntimeException (the web GUI is not
// rebuilt here): a failure of the web GUI runtime while answering a request.
package com.cyteto.bsm.webgui.runtime;

public class GuiRuntimeException extends Exception {

   private static final long serialVersionUID = 1L;

   public GuiRuntimeException( Throwable cause ) {
      super( cause );
   }

}
