// Stand-in for the platform's reload manager (host program not in this repository).
package com.cyteto.v20.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered reload hooks; reloadAll runs them in their sort order.
 */
public class ReloadManager {

   private static final Map<String, ReloadHook> hooks = new LinkedHashMap<String, ReloadHook>();

   /**
    * Registers the hook; a later hook with the same unique id replaces the earlier one.
    */
   public static synchronized void register( ReloadHook hook ) {
      hooks.put( hook.getUniqueId(), hook );
   }

   public static void reloadAll() {
      List<ReloadHook> list;
      synchronized( ReloadManager.class ) {
         list = new ArrayList<ReloadHook>( hooks.values() );
      }
      Collections.sort( list );
      for( ReloadHook hook : list ) {
         try {
            hook.reload();
         } catch( RuntimeException ex ) {
            BsmLogger.logger.error( "Reloading " + hook.getUniqueId(), ex );
         }
      }
   }

}
