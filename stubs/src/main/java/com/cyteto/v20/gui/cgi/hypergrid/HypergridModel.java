// Stand-in for com.cyteto.v20.gui.cgi.hypergrid.HypergridModel of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid;

public interface HypergridModel {

   /** The value the user entered in the grid's field of that name. */
   String getValue( String name );

}
