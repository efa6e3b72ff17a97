// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.html.Image (the renderer is not rebuilt here):
// an image of an HTML page, written as an img tag. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.html;

public class Image {

   private final String source;

   public Image( String source ) {
      this.source = source;
   }

   public String getSource() {
      return source;
   }

   public String toString() {
      return "<img src=\"" + source.replace( "\"", "&quot;" ) + "\">";
   }

}
