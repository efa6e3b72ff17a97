// Stand-in for the platform GUI's com.cyteto.v20.gui.view.LabelComponent (the renderer is not rebuilt
// here): a label with caption, image and text style, a field component shown read-only (the callers
// size a label's text columns as a field's). Holds only the members the project calls.
package com.cyteto.v20.gui.view;

public class LabelComponent extends FieldComponent {

   private String caption;
   private String image;
   private String toolTip;
   private int fontSize;
   private boolean bold;
   private boolean localImage = true;
   private boolean autoTranslate = true;

   public String getCaption() {
      return caption;
   }

   public void setCaption( String caption ) {
      this.caption = caption;
   }

   public String getImage() {
      return image;
   }

   public void setImage( String image ) {
      this.image = image;
   }

   public void setIsLocalImage( boolean localImage ) {
      this.localImage = localImage;
   }

   public String getToolTip() {
      return toolTip;
   }

   public void setToolTip( String toolTip ) {
      this.toolTip = toolTip;
   }

   public void setBold( boolean bold ) {
      this.bold = bold;
   }

   public void setFontSize( int fontSize ) {
      this.fontSize = fontSize;
   }

   public void setAutoTranslate( boolean autoTranslate ) {
      this.autoTranslate = autoTranslate;
   }

}
