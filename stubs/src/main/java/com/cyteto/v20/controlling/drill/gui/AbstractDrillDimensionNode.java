// Stand-in for the platform's controlling drill-down (not in this repository): the navigation node
// of one drill dimension, with its parameter view.
package com.cyteto.v20.controlling.drill.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

public abstract class AbstractDrillDimensionNode extends AreaNode {

   protected final Application application;
   protected View paramView;
   private final AreaNode parent;
   private final String name;
   private final String icon;
   private final LocalizedString caption;
   private final AccessControlKey accessControlKey;
   private final DrillDimension dimension;

   public AbstractDrillDimensionNode( Application application, AreaNode parent, String name, String icon, LocalizedString caption,
         AccessControlKey accessControlKey, DrillDimension dimension ) {
      this.application = application;
      this.parent = parent;
      this.name = name;
      this.icon = icon;
      this.caption = caption;
      this.accessControlKey = accessControlKey;
      this.dimension = dimension;
   }

   /** The view of the node's parameters. */
   public abstract View createParamView();

   public DrillDimension getDimension() {
      return dimension;
   }
}
