// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.GridPage (the renderer is not rebuilt
// here): a page of the intro grid: elements (links, actions, labels, images, inputs) placed in cells.
// Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid;

import com.cyteto.v20.gui.Geometry;

public interface GridPage {

   void addElement( Geometry geometry, Object element );

}
