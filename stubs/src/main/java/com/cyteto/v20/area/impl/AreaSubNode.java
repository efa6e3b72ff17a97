// Stand-in for com.cyteto.v20.area.impl.AreaSubNode of the platform area navigation: a node below an
// area (or another node) with its own parameter view. A plain stand-in that lets the project's code
// run. Holds only the members the project calls.
package com.cyteto.v20.area.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

public abstract class AreaSubNode extends com.cyteto.v20.area.impl.AreaNode {

   public AreaSubNode( AreaNode parent, BuildKey key, String icon, LocalizedString caption,
      AccessControlKey accessControlKey ) {
      super( key );
   }

   /** The view of the node's parameters (e.g. a period). */
   public abstract View getParamView();

   protected abstract void beforeAction();

   protected abstract void beforeChildAction();

}
