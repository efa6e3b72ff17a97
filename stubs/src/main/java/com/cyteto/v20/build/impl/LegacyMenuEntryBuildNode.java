// Stand-in for the platform's com.cyteto.v20.build.impl.LegacyMenuEntryBuildNode (the platform's
// application building is not available here): a node of the navigation tree standing for an entry of
// the application's older menu.
package com.cyteto.v20.build.impl;

import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.gui.MenuEntry;

public class LegacyMenuEntryBuildNode extends AbstractBuildNode {

   private final MenuEntry menuEntry;

   public LegacyMenuEntryBuildNode( BuildKey key, MenuEntry menuEntry ) {
      super( key );
      this.menuEntry = menuEntry;
   }

}
