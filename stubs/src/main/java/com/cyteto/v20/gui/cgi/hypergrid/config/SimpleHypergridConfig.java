// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.config.SimpleHypergridConfig (the
// renderer is not rebuilt here): the intro grid, given by its root page. Holds only the members the
// project calls.
package com.cyteto.v20.gui.cgi.hypergrid.config;

import com.cyteto.v20.gui.cgi.hypergrid.GridPage;

public class SimpleHypergridConfig {

   private GridPage root;

   public GridPage getRoot() {
      return root;
   }

   public void setRoot( GridPage root ) {
      this.root = root;
   }

}
