/*
 * Starts a real server without extra components in a fresh temporary application path, adds one
 * user, and runs the workflow cleanup plugin once with null arguments and no recipients. The test
 * only asserts that the server starts, so it passes if the plugin then returns without throwing.
 * The finally block shuts the server down, clears it and removes the components property, so later
 * tests can start their own server.
 */
package de.norvovex.timedAction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class Plugin_CleanupWorkflowsNotStillValidTest {

   /** The plugin looks up the ballot manager the server created at start and walks the users' ballots. */
   @Test
   void checksTheOpenBallotsOfEveryUserWithTheServersBallotManager() throws Exception {
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "ballots" ).toFile().getAbsolutePath() );
      System.setProperty( Server.COMPONENTS_PROPERTY, "de.norvovex.money.CurrencyManagerTest$NoComponents" );
      try {
         assertTrue( Server.startServer() );
         Server.getServer().getAccessManager().addUser( new User( 1, Server.getServer().getClientId(), "ballots" ) );
         new Plugin_CleanupWorkflowsNotStillValid( null ).performAction( Server.getServer(), null, null, new com.cyteto.v20.mail.mail2.MailRecipient[0], null );
      } finally {
         Server.shutdown( false );
         Server.setNull();
         System.clearProperty( Server.COMPONENTS_PROPERTY );
      }
   }

}
