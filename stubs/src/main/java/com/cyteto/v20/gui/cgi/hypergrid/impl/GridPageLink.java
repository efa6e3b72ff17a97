// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.impl.GridPageLink (the renderer is not
// rebuilt here): a cell of the intro grid that leads to another page. Holds only the members the project
// calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

public class GridPageLink {

   private final Color color;
   private final LocalizedString caption;
   private final GridPage page;

   public GridPageLink( Color color, LocalizedString caption, GridPage page ) {
      this.color = color;
      this.caption = caption;
      this.page = page;
   }

}
