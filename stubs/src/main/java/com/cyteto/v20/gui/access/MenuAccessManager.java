// Stand-in for the platform GUI's com.cyteto.v20.gui.access.MenuAccessManager (the renderer is not
// rebuilt here): the application's component handing out the access key of each menu entry by name.
// Holds only the members the project calls.
package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.HashMap;
import java.util.Map;

public class MenuAccessManager implements ApplicationComponent {

   private final Map<String, AccessControlKey> keys = new HashMap<String, AccessControlKey>();

   /** The key of the menu entry of that name (the same key for the same name). */
   public synchronized AccessControlKey getAccessKey( String name ) {
      AccessControlKey key = keys.get( name );
      if( key == null ) {
         key = new MenuEntryKey( name );
         keys.put( name, key );
      }
      return key;
   }

}
