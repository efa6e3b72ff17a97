// Stand-in for the platform's com.cyteto.v20.build.impl.ActionBuildNode (the platform's application
// building is not available here): a node of the navigation tree that performs an action.
package com.cyteto.v20.build.impl;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.build.BuildKey;

public class ActionBuildNode extends AbstractBuildNode {

   private final Action action;

   public ActionBuildNode( BuildKey key, Action action ) {
      super( key );
      this.action = action;
   }

}
