// Stand-in for com.cyteto.v20.gui.gui5.views.TreeView of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.views;

public class TreeView {

   /**
    * A node of the tree below its parent.
    */
   public static class StructureInfo {

      private final com.cyteto.v20.gui.gui5.Gui5Ref ref;

      public StructureInfo( com.cyteto.v20.gui.gui5.Gui5Ref ref ) {
         this.ref = ref;
      }

      public com.cyteto.v20.gui.gui5.Gui5Ref getRef() {
         return ref;
      }
   }

}
