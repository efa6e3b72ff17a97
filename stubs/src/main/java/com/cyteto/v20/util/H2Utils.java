// Stand-in for the platform's H2 helpers (host program not in this repository).
package com.cyteto.v20.util;

import java.io.File;
import java.sql.SQLException;

import org.h2.tools.Server;

public class H2Utils {

   /**
    * Starts the H2 web console for the databases under dir on this machine, on the port of the
    * setting bsm.h2.webPort (default 8082), and prints its address.
    */
   public static Server startServer( File dir ) throws SQLException {
      Server server = Server.createWebServer(
         "-webPort", System.getProperty( "bsm.h2.webPort", "8082" ),
         "-baseDir", dir.getAbsolutePath() ).start();
      System.out.println( "H2 console on this machine: " + server.getURL() );
      return server;
   }

}
