// Stand-in for the platform's application value list
// com.cyteto.v20.application.components.SimpleApplicationCollection (the platform is not available
// here): a value list the owner fills, registered under its name in the application's collection
// manager.
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.datastore.CollectionManager;

public abstract class SimpleApplicationCollection extends ReloadableCollection {

   public SimpleApplicationCollection( CollectionManager manager, String name ) {
      manager.setCollection( name, this );
   }

   /** Fills the values again. */
   public abstract void reload();

}
