// Stand-in for the platform's document token com.cyteto.v20.format.token.Document (the platform is
// not available here).
package com.cyteto.v20.format.token;

/**
 * The page settings of the formatted output, written before its content: orientation, font and
 * font size.
 */
public class Document {

   private boolean landscape;
   private byte font;
   private float fontSize;

   public Document() {
   }

   public void setLandscape( boolean landscape ) {
      this.landscape = landscape;
   }

   public boolean isLandscape() {
      return landscape;
   }

   public void setFont( byte font ) {
      this.font = font;
   }

   public void setFontSize( float fontSize ) {
      this.fontSize = fontSize;
   }

}
