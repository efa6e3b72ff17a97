// Stand-in for the platform's text token com.cyteto.v20.format.token.Text (the platform is not
// available here).
package com.cyteto.v20.format.token;

/**
 * A line of text outside tables.
 */
public class Text {

   private final String text;
   private boolean bold;
   private float fontSize;

   public Text( String text ) {
      this.text = text == null ? "" : text;
   }

   /**
    * The text; whether it ends its line (each text token here is a line of its own).
    */
   public Text( String text, boolean endsLine ) {
      this( text );
   }

   /**
    * A text that ends its line.
    */
   public static Text line( String text ) {
      return new Text( text );
   }

   public void setBold( boolean bold ) {
      this.bold = bold;
   }

   public boolean isBold() {
      return bold;
   }

   public void setFontSize( float fontSize ) {
      this.fontSize = fontSize;
   }

   public void setFontSize( int fontSize ) {
      this.fontSize = fontSize;
   }

   public String getTokenString() {
      return text;
   }

   public String toString() {
      return text;
   }

}
