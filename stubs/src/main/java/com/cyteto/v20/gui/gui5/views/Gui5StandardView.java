// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.views.Gui5StandardView (the renderer is not
// rebuilt here): a web GUI view of one document. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

public class Gui5StandardView extends View {

   public Gui5StandardView( Document document ) {
      super( document );
   }

}
