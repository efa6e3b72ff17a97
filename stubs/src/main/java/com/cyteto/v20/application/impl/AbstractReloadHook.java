// Stand-in for the platform's reload hook base (host program not in this repository).
package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

/**
 * A reload hook under a unique id, registered with the reload manager when asked.
 */
public abstract class AbstractReloadHook implements ReloadHook {

   private final String uniqueId;

   public AbstractReloadHook( String uniqueId, boolean register ) {
      this.uniqueId = uniqueId;
      if( register ) {
         ReloadManager.register( this );
      }
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public int compareTo( ReloadHook other ) {
      return uniqueId.compareTo( other.getUniqueId() );
   }

}
