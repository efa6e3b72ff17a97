// Stand-in for the platform's image token com.cyteto.v20.format.token.Image (the platform is not
// available here).
package com.cyteto.v20.format.token;

/**
 * An image, given by its file path or URL.
 */
public class Image {

   private final String source;

   public Image( String source ) {
      this.source = source;
   }

   public String getSource() {
      return source;
   }

}
