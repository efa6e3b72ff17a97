// Stand-in for Restlet (org.restlet, not served by any registry here): the body of a request or
// response, with its media type.
package org.restlet.representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

public abstract class Representation {

   private MediaType mediaType;

   protected Representation( MediaType mediaType ) {
      this.mediaType = mediaType;
   }

   public MediaType getMediaType() {
      return mediaType;
   }

   public void setMediaType( MediaType mediaType ) {
      this.mediaType = mediaType;
   }

   public abstract InputStream getStream() throws IOException;

   /** The body read as UTF-8 text. */
   public String getText() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write( out );
      // Always decoded as UTF-8 here; Restlet uses the representation's character set.
      return new String( out.toByteArray(), "UTF-8" );
   }

   public void write( OutputStream out ) throws IOException {
      InputStream in = getStream();
      try {
         byte[] buffer = new byte[8192];
         int n;
         while( (n = in.read( buffer )) > 0 ) {
            out.write( buffer, 0, n );
         }
      } finally {
         in.close();
      }
   }

}
