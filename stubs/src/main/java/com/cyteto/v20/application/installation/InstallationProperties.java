// Stand-in for the platform's installation properties (host program not in this repository).
package com.cyteto.v20.application.installation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * The properties that identify one installation (config/installation.properties).
 */
public class InstallationProperties {

   public static final String FILE_NAME = "config/installation.properties";

   /**
    * Writes a new installation's id and creation time into the installation directory.
    */
   public static void create( File dir ) throws IOException {
      File file = new File( dir, FILE_NAME );
      file.getParentFile().mkdirs();
      Properties properties = new Properties();
      properties.setProperty( "installation.id", UUID.randomUUID().toString() );
      properties.setProperty( "installation.created", String.valueOf( System.currentTimeMillis() ) );
      OutputStream out = new FileOutputStream( file );
      try {
         properties.store( out, "installation" );
      } finally {
         out.close();
      }
   }

}
