// Stand-in for the desktop of the platform's web GUI (the renderer is not rebuilt here): how the
// application's views are laid out for the user. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi;

public class Desktop {

   private byte viewmode;

   public void setViewmode( byte viewmode ) {
      this.viewmode = viewmode;
   }

}
