// Stand-in for the old JDK's JPEG codec com.sun.image.codec.jpeg (gone from the JDK since 7), which
// JFreeChart 0.9.21 writes its JPEG charts with: the settings of one encoding.
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam {

   /**
    * The quality from 0 (smallest) to 1 (best); the baseline flag is kept by the image writer.
    */
   public void setQuality( float quality, boolean forceBaseline );

}
