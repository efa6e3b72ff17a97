/*
 * Starts and stops the server through a runner bound to a fresh temporary run directory, with the
 * REST server switched on. The first test checks that startup creates the H2 database file under
 * the run directory, registers the server components, accepts the administrator's password, and
 * answers GET requests on the port the runner reports. stopServer runs in finally, so a failing
 * check does not leave a server running into the next test. The second test checks that stopping
 * clears the static server state and deletes the run directory.
 */
package de.norvovex.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Server;

import de.norvovex.projectile.ProjectileServerImpl;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class ProjectileRunnerTest {

   /**
    * Reads only the first line of the response body, decoded as UTF-8, from the "/projectile"
    * context on localhost. The reader is closed in finally even when reading throws.
    */
   private static String get( int port, String path ) throws IOException {
      BufferedReader in = new BufferedReader( new InputStreamReader(
         new URL( "http://localhost:" + port + "/projectile" + path ).openStream(), "UTF-8" ) );
      try {
         return in.readLine();
      } finally {
         in.close();
      }
   }

   @Test
   public void startsTheServerOnTheRunDirectoryWithTheRestServerOnAFreePort() throws Exception {
      File dir = Files.createTempDirectory( "run" ).toFile();
      ProjectileRunner runner = new ProjectileRunner( dir, null );
      runner.setStartRestServer( true );
      try {
         runner.startServer();
         assertTrue( new File( dir, "data/h2/projectile.mv.db" ).isFile() );
         // components the server registry (ProjectileServerComponents) registers are created
         assertNotNull( Server.getServer().getComponentOfType( ProjectileServerImpl.class ) );
         assertNotNull( Server.getServer().getComponentOfType( ProjectileWorkflow.class ) );
         // the administrator of the settings signs in with the password the README names
         assertTrue( Server.getServer().getComponentOfType( com.cyteto.v20.access.password.PasswordManager.class ).passwordOK(
            com.cyteto.v20.access.AccessManager.getInstance().findUserByLogin( "admin", "0", false ), "Admin2026" ) );
         // A positive port shows the runner chose and reports one; the requests below go to that
         // reported port.
         assertTrue( runner.getTomcatPort() > 0 );
         assertEquals( "Hello World!", get( runner.getTomcatPort(), "/hello" ) );
         assertEquals( "Hello World!", get( runner.getTomcatPort(), "/start" ) );
      } finally {
         runner.stopServer();
      }
   }

   @Test
   public void stopsTomcatAndTheServerAndDeletesTheRunDirectory() throws Exception {
      File dir = Files.createTempDirectory( "run" ).toFile();
      ProjectileRunner runner = new ProjectileRunner( dir, null );
      runner.setStartRestServer( true );
      runner.startServer();
      runner.stopServer();
      // After stopServer the static accessor returns null and hasStarted is false, so a later
      // start begins from scratch; the run directory is gone as well.
      assertNull( Server.getServer() );
      assertFalse( Server.hasStarted() );
      assertFalse( dir.exists() );
   }

}
