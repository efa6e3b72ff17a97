package de.norvovex.modules.productManagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.builder.ProjectileRunner;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Ticket entry on the running application server with the installed product management module: the
 * ticket a user enters is saved, as tracked (status 01) where the module starts tickets so.
 */
class EnterTicketsViewTest {

   @Test
   void savesTheTicketTheUserEnters() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         User user = new User( 7107, Server.getServer().getClientId(), "hal" );
         Server.getServer().getAccessManager().addUser( user );
         UserApplication application = new UserApplication( user );

         application.performAction( "java:" + EnterTicketsViewStarter.class.getName() );
         View view = application.getCurrentView();
         view.getDocument().setValue( "Name", new Value( "Login fails" ) );
         application.performViewAction( view, "SaveTicket" );

         CollectionDocument tickets = application.performQuery( Query.create( false, "Ticket" ) );
         assertEquals( 1, tickets.getDocumentCount() );
         assertEquals( "Login fails", tickets.getDocument( 0 ).stringValue( "NameLong" ) );

         ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );
         ( (DocumentBasedProductManagementConfig) module.getConfig() ).getDocument().setValue( "InitializeAsTracked", new Value( true ) );
         application.performAction( "java:" + EnterTicketsViewStarter.class.getName() );
         view = application.getCurrentView();
         view.getDocument().setValue( "Name", new Value( "Export slow" ) );
         application.performViewAction( view, "SaveTicket" );
         Query tracked = Query.create( false, "Ticket" );
         tracked.add( "NameLong", "=", new Value( "Export slow" ) );
         assertEquals( "01", application.performQuery( tracked ).getDocument( 0 ).stringValue( "Status" ) );
      } finally {
         runner.stopServer();
      }
   }

}
