package de.norvovex.modules.notes;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Notes export a user starts on the shipped installation writes each contact with its
 * customer's name as one line of the pending contact file.
 */
class NotesExportTest {

   @Test
   void eachContactIsWrittenWithItsCustomer() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = new UserApplication( new User( 7308, Server.getServer().getClientId(), "admin" ) );
         // The inner call stores customer C1, named Fairs, first, so the contact links to a saved
         // customer.
         stored( application, "Contact", "K1", "Customer", stored( application, "Customer", "C1", "Customer1", "Fairs" ) );

         application.performAction( "java:" + NotesExportContacts.class.getName() );

         // The file lies under the application path of the running server, so it is read before
         // the server stops.
         List<String> lines = Files.readAllLines( new File( ApplicationPath.getApplicationPath(), "data/export/notes/ex_pro_dom_contact.csv" ).toPath() );
         assertEquals( 1, lines.size() );
         // Fields are separated by "~"; the line itself is the failure message.
         assertTrue( lines.get( 0 ).startsWith( "update~" ) && lines.get( 0 ).contains( "~Fairs~" ), lines.get( 0 ) );
      } finally {
         // The server is stopped even when an assertion fails.
         runner.stopServer();
      }
   }

}
