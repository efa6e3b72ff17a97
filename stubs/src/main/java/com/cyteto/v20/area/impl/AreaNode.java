// Stand-in for com.cyteto.v20.area.impl.AreaNode of the platform area navigation: a node below an area in
// the application's navigation tree. Holds only the members the project calls.
package com.cyteto.v20.area.impl;

import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.AbstractBuildNode;

public class AreaNode extends AbstractBuildNode {

   public AreaNode() {
      super( null );
   }

   public AreaNode( BuildKey key ) {
      super( key );
   }

}
