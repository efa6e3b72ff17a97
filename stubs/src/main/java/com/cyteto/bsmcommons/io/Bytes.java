// Stand-in for the platform's byte stream helpers com.cyteto.bsmcommons.io.Bytes (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.bsmcommons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Bytes {

   /**
    * Copies everything from the input to the output.
    */
   public static void pipe( InputStream in, OutputStream out ) throws IOException {
      byte[] buffer = new byte[8192];
      for( int n = in.read( buffer ); n >= 0; n = in.read( buffer ) ) {
         out.write( buffer, 0, n );
      }
   }

}
