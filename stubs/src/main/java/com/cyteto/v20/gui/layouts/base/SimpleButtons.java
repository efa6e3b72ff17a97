// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.base.SimpleButtons (the renderer is not
// rebuilt here): the usual buttons of a field (new, remove, go to; no invert). Holds only the members the
// project calls.
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.gui.layouts.Buttons;

public class SimpleButtons implements Buttons {

   public boolean getNew() {
      return true;
   }

   public boolean getRemove() {
      return true;
   }

   public boolean getGoto() {
      return true;
   }

   public boolean getInvert() {
      return false;
   }

}
