// Stand-in for the old JDK's JPEG codec com.sun.image.codec.jpeg (gone from the JDK since 7), which
// JFreeChart 0.9.21 writes its JPEG charts with: hands the encoding on to the JDK's ImageIO JPEG
// writer.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec {

   private JPEGCodec() {
   }

   /**
    * An encoder writing JPEG images to the stream.
    */
   public static JPEGImageEncoder createJPEGEncoder( final OutputStream out ) {
      return new JPEGImageEncoder() {

         public JPEGEncodeParam getDefaultJPEGEncodeParam( BufferedImage image ) {
            return new Param();
         }

         public void encode( BufferedImage image, JPEGEncodeParam param ) throws IOException {
            // JPEG has no alpha channel: such an image is drawn onto an RGB one first
            if( image.getColorModel().hasAlpha() ) {
               BufferedImage rgb = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
               rgb.createGraphics().drawImage( image, 0, 0, java.awt.Color.WHITE, null );
               image = rgb;
            }
            ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpeg" ).next();
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            writeParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
            writeParam.setCompressionQuality( ((Param) param).quality );
            ImageOutputStream stream = ImageIO.createImageOutputStream( out );
            try {
               writer.setOutput( stream );
               writer.write( null, new IIOImage( image, null, null ), writeParam );
            }
            finally {
               writer.dispose();
               stream.flush();
            }
         }

      };
   }

   private static class Param implements JPEGEncodeParam {

      private float quality = 0.75f;

      /**
       * forceBaseline is ignored here, while the old codec used it to keep the quantization table
       * values between 1 and 255.
       */
      public void setQuality( float quality, boolean forceBaseline ) {
         this.quality = Math.max( 0f, Math.min( 1f, quality ) );
      }

   }

}
