// Stand-in for com.cyteto.v20.gui.cgi.impl.MenuPaneTag of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.impl;

public class MenuPaneTag {

   /** Renders the menu pane again (the stand-in GUI renders nothing). */
   public void redisplay() {
   }

}
