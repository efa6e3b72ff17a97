// Stand-in for the platform GUI's com.cyteto.v20.gui.view.SubViewComponent (the renderer is not rebuilt
// here): a component that shows another view inside its view. Holds only the members the project calls.
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;

public class SubViewComponent extends ViewComponent implements ParentComponent {

   private View subView;

   public View getSubView() {
      return subView;
   }

   public void setSubView( View subView ) {
      this.subView = subView;
   }

}
