// Stand-in for the platform GUI's com.cyteto.v20.gui.ViewAction (the renderer is not rebuilt here): an
// action run on the view the user has open; the host hands the view in before it performs. Holds only the
// members the project calls.
package com.cyteto.v20.gui;

public abstract class ViewAction {

   protected View view;

   public void setView( View view ) {
      this.view = view;
   }

   public abstract void perform();

}
