// Stand-in for the platform GUI's com.cyteto.v20.gui.view.HtmlComponent (the renderer is not rebuilt
// here): a component showing raw HTML. Holds only the members the project calls.
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.ViewComponent;

public class HtmlComponent extends ViewComponent {

   private String rawHTML;

   public void setRawHTML( String rawHTML ) {
      this.rawHTML = rawHTML;
   }

}
