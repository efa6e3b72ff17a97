// Stand-in for the platform's com.cyteto.v20.util.GraphicsUtils (the platform is not available here):
// font lookup and image saving with java.awt and ImageIO.
package com.cyteto.v20.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphicsUtils {

   /** The metrics of the named font at the given pixel height and style, or null if none can be had. */
   public static FontMetrics findFont( String name, int height, int style ) {
      try {
         Graphics2D g = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ).createGraphics();
         FontMetrics metrics = g.getFontMetrics( new Font( name, style, Math.max( 1, height - 2 ) ) );
         g.dispose();
         return metrics;
      }
      catch( Throwable ex ) {
         return null;
      }
   }

   /** Saves the image as an opaque JPEG file. */
   public static void saveJpg( Image image, String path ) throws IOException {
      BufferedImage rgb = new BufferedImage( Math.max( 1, image.getWidth( null ) ), Math.max( 1, image.getHeight( null ) ),
         BufferedImage.TYPE_INT_RGB );
      Graphics2D g = rgb.createGraphics();
      g.drawImage( image, 0, 0, Color.WHITE, null );
      g.dispose();
      if( !ImageIO.write( rgb, "jpeg", new File( path ) ) ) {
         throw new IOException( "No JPEG writer for " + path );
      }
   }

}
