// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.access.NamedHypergridKey (the renderer
// is not rebuilt here): the access key of a cell of the intro grid, by name. Holds only the members the
// project calls.
package com.cyteto.v20.gui.cgi.hypergrid.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The permission of a hypergrid action, named by the action, below the base key of hypergrids.
 */
public class NamedHypergridKey extends SimpleKey {

   private static final AccessControlKey HYPERGRID = new SimpleKey( RootKey.ROOT, "hypergrid", new LocalizedString( "ACL", "Hypergrid" ) );

   public NamedHypergridKey( String name, LocalizedString caption ) {
      super( HYPERGRID, name, caption );
   }

}
