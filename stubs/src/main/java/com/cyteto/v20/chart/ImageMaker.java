// Stand-in for the platform's chart framework (not in this repository): draws a chart image in
// memory and saves it to its file (PNG, or JPEG for a .jpg/.jpeg name).
package com.cyteto.v20.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageMaker {

   private BufferedImage image;
   private Graphics2D graphics;
   private String fileName;

   public void createImage( int width, int height ) {
      createImage( width, height, null );
   }

   /** Starts a white image of the size, to be saved under the file name. */
   public void createImage( int width, int height, String fileName ) {
      this.fileName = fileName;
      image = new BufferedImage( Math.max( 1, width ), Math.max( 1, height ), BufferedImage.TYPE_INT_RGB );
      graphics = image.createGraphics();
      graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      graphics.setColor( Color.WHITE );
      graphics.fillRect( 0, 0, image.getWidth(), image.getHeight() );
      graphics.setColor( Color.BLACK );
   }

   public void setColor( Color color ) {
      graphics.setColor( color );
   }

   public void setFont( Font font ) {
      graphics.setFont( font );
   }

   public void drawLine( int x1, int y1, int x2, int y2 ) {
      graphics.drawLine( x1, y1, x2, y2 );
   }

   public void drawRect( int x, int y, int width, int height ) {
      graphics.drawRect( x, y, width, height );
   }

   public void fillRect( int x, int y, int width, int height ) {
      graphics.fillRect( x, y, width, height );
   }

   public void fillPolygon( int[] xs, int[] ys, int count ) {
      graphics.fillPolygon( xs, ys, count );
   }

   public void drawString( String text, int x, int y ) {
      if( text != null ) {
         graphics.drawString( text, x, y );
      }
   }

   public Image getImage() {
      return image;
   }

   /** Writes the image to its file. */
   public void save() throws IOException {
      if( fileName == null ) {
         throw new IOException( "The image has no file name" );
      }
      String lower = fileName.toLowerCase();
      String format = lower.endsWith( ".jpg" ) || lower.endsWith( ".jpeg" ) ? "jpeg" : "png";
      File file = new File( fileName );
      if( file.getParentFile() != null ) {
         file.getParentFile().mkdirs();
      }
      ImageIO.write( image, format, file );
   }
}
