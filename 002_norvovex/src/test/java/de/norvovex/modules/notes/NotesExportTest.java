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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Notes export a user starts on the shipped installation writes each contact with its
 * customer's name as one line of the pending contact file.
 */
class NotesExportTest {

   private ProjectileRunner runner;

   private UserApplication application;

   @BeforeEach
   void startServer() throws Exception {
      runner = TestServer.runner();
      runner.startServer();
      application = new UserApplication( new User( 7308, Server.getServer().getClientId(), "admin" ) );
   }

   @AfterEach
   void stopServer() throws Exception {
      runner.stopServer();
   }

   /** The lines of the pending contact file after the export of the contacts. */
   private List<String> exportedContacts() throws Exception {
      application.performAction( "java:" + NotesExportContacts.class.getName() );
      return Files.readAllLines( new File( ApplicationPath.getApplicationPath(), "data/export/notes/ex_pro_dom_contact.csv" ).toPath() );
   }

   @Test
   void eachContactIsWrittenWithItsCustomer() throws Exception {
      stored( application, "Contact", "K1", "Customer", stored( application, "Customer", "C1", "Customer1", "Fairs" ) );

      List<String> lines = exportedContacts();
      assertEquals( 1, lines.size() );
      assertTrue( lines.get( 0 ).startsWith( "update~" ) && lines.get( 0 ).contains( "~Fairs~" ), lines.get( 0 ) );
   }

   /** A customer's name on two lines and a city with a tilde stay in their fields of the contact's one line. */
   @Test
   void aLineBreakOrTildeInAValueStaysInItsField() throws Exception {
      stored( application, "Contact", "K1", "Customer", stored( application, "Customer", "C1", "Customer1", "Fairs" ) );
      List<String> plain = exportedContacts();
      new File( ApplicationPath.getApplicationPath(), "data/export/notes/ex_pro_dom_contact.csv" ).delete();
      stored( application, "Contact", "K2", "Customer", stored( application, "Customer", "C2", "Customer1", "Fairs\nEast", "City", "Bad~Town" ) );

      List<String> lines = exportedContacts();
      assertEquals( 2, lines.size() );
      for( String line : lines ) {
         assertEquals( plain.get( 0 ).split( "~", -1 ).length, line.split( "~", -1 ).length, line );
      }
      assertTrue( String.join( "\n", lines ).contains( "~Fairs East~" ), String.valueOf( lines ) );
   }

}
