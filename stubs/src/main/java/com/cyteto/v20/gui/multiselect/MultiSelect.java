// Stand-in for com.cyteto.v20.gui.multiselect.MultiSelect of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.multiselect;

public class MultiSelect {

   private QueryMultiSelect selection;
   private boolean showReload;

   public MultiSelect() {
   }

   public MultiSelect( QueryMultiSelect selection ) {
      this.selection = selection;
   }

   /** Whether the pane offers to run the selection again. */
   public void setShowReload( boolean showReload ) {
      this.showReload = showReload;
   }

}
