// Stand-in for the platform's com.cyteto.v20.util.os.OsUtils (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util.os;

import java.lang.management.ManagementFactory;

public class OsUtils {

   /**
    * The id of this JVM's process.
    */
   public static String getProcessId() {
      String name = ManagementFactory.getRuntimeMXBean().getName();
      int at = name.indexOf( '@' );
      return at < 0 ? name : name.substring( 0, at );
   }

   /** Starts the program with the arguments. */
   public static Process exec( String... command ) throws java.io.IOException {
      return new ProcessBuilder( command ).start();
   }

}
