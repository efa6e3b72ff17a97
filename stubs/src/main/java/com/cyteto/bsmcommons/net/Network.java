// Stand-in for the platform commons' network helpers (library not served by any registry here).
package com.cyteto.bsmcommons.net;

import java.io.IOException;
import java.net.ServerSocket;

public class Network {

   /**
    * A TCP port that is free on this machine at the time of the call.
    */
   public static int findFreePort() throws IOException {
      ServerSocket socket = new ServerSocket( 0 );
      try {
         socket.setReuseAddress( true );
         return socket.getLocalPort();
      } finally {
         socket.close();
      }
   }

}
