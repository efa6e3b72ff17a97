// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.Buttons (the renderer is not rebuilt here):
// the buttons a link or list field offers. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts;

public interface Buttons {

   boolean getNew();

   boolean getRemove();

   boolean getGoto();

   boolean getInvert();

}
