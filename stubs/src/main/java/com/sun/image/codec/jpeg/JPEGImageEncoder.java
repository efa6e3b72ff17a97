// Stand-in for the old JDK's JPEG codec com.sun.image.codec.jpeg (gone from the JDK since 7), which
// JFreeChart 0.9.21 writes its JPEG charts with: an encoder writing to one stream.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

   public JPEGEncodeParam getDefaultJPEGEncodeParam( BufferedImage image );

   public void encode( BufferedImage image, JPEGEncodeParam param ) throws IOException;

}
