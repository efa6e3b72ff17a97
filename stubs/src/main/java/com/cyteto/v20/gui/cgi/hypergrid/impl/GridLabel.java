// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.impl.GridLabel (the renderer is not
// rebuilt here): a cell of the intro grid with a caption only. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

public class GridLabel {

   private final Color color;
   private final LocalizedString caption;

   public GridLabel( Color color, LocalizedString caption ) {
      this.color = color;
      this.caption = caption;
   }

   public LocalizedString getCaption() {
      return caption;
   }

}
