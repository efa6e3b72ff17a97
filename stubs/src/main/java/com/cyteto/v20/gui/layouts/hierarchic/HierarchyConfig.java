// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.hierarchic.HierarchyConfig (the renderer is
// not rebuilt here): the levels of a hierarchy view, top first, and its name. Holds only the members the
// project calls.
package com.cyteto.v20.gui.layouts.hierarchic;

import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.List;

public class HierarchyConfig {

   private final List<HierarchyLevel> levels = new ArrayList<HierarchyLevel>();
   private LocalizedString displayName;

   public void add( HierarchyLevel level ) {
      levels.add( level );
   }

   public List<HierarchyLevel> getLevels() {
      return levels;
   }

   public LocalizedString getDisplayName() {
      return displayName;
   }

   public void setDisplayName( LocalizedString displayName ) {
      this.displayName = displayName;
   }

}
