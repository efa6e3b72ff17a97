// Stand-in for the platform GUI's com.cyteto.v20.gui.view.ButtonComponent (the renderer is not rebuilt
// here): a label that raises an action event when pressed. Holds only the members the project calls.
package com.cyteto.v20.gui.view;

public class ButtonComponent extends LabelComponent {

   private String onAction;
   private boolean showButtonAsText;

   public void setOnAction( String onAction ) {
      this.onAction = onAction;
   }

   public void setShowButtonAsText( boolean showButtonAsText ) {
      this.showButtonAsText = showButtonAsText;
   }

}
