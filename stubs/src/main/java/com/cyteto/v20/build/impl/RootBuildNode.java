// Stand-in for the platform's com.cyteto.v20.build.impl.RootBuildNode (the platform's application
// building is not available here): the root of an application's navigation tree.
package com.cyteto.v20.build.impl;

public class RootBuildNode extends AbstractBuildNode {

   public RootBuildNode() {
      super( new SimpleBuildKey( null, "" ) );
   }

}
