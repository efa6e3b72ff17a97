// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.impl.GridImage (the renderer is not
// rebuilt here): a cell of the intro grid showing an image (e.g. an arrow). Holds only the members the
// project calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

public class GridImage {

   private final String image;

   public GridImage( String image ) {
      this.image = image;
   }

   public String getImage() {
      return image;
   }

}
