// Stand-in for the platform's server value list
// com.cyteto.v20.application.components.SimpleServerCollection (the platform is not available
// here).
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.impl.ReloadableCollection;

/**
 * A value list registered under its name in the server's collection manager.
 */
public class SimpleServerCollection extends ReloadableCollection {

   public SimpleServerCollection( ServerCollectionManager manager, String name ) {
      manager.setCollection( name, this );
   }

   /**
    * The owner fills the values; there is nothing to read again.
    */
   public void reload() {
   }

}
