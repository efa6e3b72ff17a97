// Stand-in for the platform GUI's com.cyteto.v20.gui.view.TableComponent (the renderer is not rebuilt
// here): a table that other components are placed in by its name. Holds only the members the project calls.
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.ViewComponent;

public class TableComponent extends ViewComponent {

   private int componentSpacing;
   private int componentPadding;
   private String toggleCaption;
   private boolean showCollapsed;

   public void setComponentSpacing( int componentSpacing ) {
      this.componentSpacing = componentSpacing;
   }

   public void setComponentPadding( int componentPadding ) {
      this.componentPadding = componentPadding;
   }

   /** The caption of the table's button that shows or hides it. */
   public void setToggleCaption( String toggleCaption ) {
      this.toggleCaption = toggleCaption;
   }

   /** Whether the table is first shown collapsed (only its toggle caption). */
   public void setShowCollapsed( boolean showCollapsed ) {
      this.showCollapsed = showCollapsed;
   }

}
