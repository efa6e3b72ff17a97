// Stand-in for the platform GUI's com.cyteto.v20.gui.BasicView (the renderer is not rebuilt here): the
// base of the views the project builds itself. Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

public class BasicView extends View {

   public BasicView( Application application ) {
      super( application );
   }

}
