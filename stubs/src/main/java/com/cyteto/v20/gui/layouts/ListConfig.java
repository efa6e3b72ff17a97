// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.ListConfig (the renderer is not rebuilt
// here): the list settings of a layout, with the buttons of the list field. Holds only the members the
// project calls.
package com.cyteto.v20.gui.layouts;

public class ListConfig extends com.cyteto.v20.gui.cgi.list.ListConfig {

   private Buttons buttons;

   public Buttons getButtons() {
      return buttons;
   }

   public void setButtons( Buttons buttons ) {
      this.buttons = buttons;
   }

}
