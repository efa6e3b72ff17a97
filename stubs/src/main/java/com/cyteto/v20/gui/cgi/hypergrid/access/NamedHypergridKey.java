// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.access.NamedHypergridKey (the renderer
// is not rebuilt here): the access key of a cell of the intro grid, by name. Holds only the members the
// project calls.
package com.cyteto.v20.gui.cgi.hypergrid.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class NamedHypergridKey extends SimpleKey {

   public NamedHypergridKey( String name, LocalizedString description ) {
      super( null, name, description );
   }

}
