package de.norvovex.modules.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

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
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         UserApplication application = new UserApplication( new User( 7308, Server.getServer().getClientId(), "admin" ) );
         Document customer = application.create( "Customer" );
         customer.setValue( "Customer", new Value( "C1" ) );
         customer.setValue( "Customer1", new Value( "Fairs" ) );
         customer.save();
         Document contact = application.create( "Contact" );
         contact.setValue( "Contact", new Value( "K1" ) );
         contact.setValue( "Customer", new Value( customer.createDocumentLink() ) );
         contact.save();

         application.performAction( "java:" + NotesExportContacts.class.getName() );

         List<String> lines = Files.readAllLines( new File( ApplicationPath.getApplicationPath(), "data/export/notes/ex_pro_dom_contact.csv" ).toPath() );
         assertEquals( 1, lines.size() );
         assertTrue( lines.get( 0 ).startsWith( "update~" ) && lines.get( 0 ).contains( "~Fairs~" ), lines.get( 0 ) );
      } finally {
         runner.stopServer();
      }
   }

}
