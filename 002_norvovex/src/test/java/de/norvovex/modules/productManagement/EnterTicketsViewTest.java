package de.norvovex.modules.productManagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ticket entry on the running application server with the installed product management module: the
 * ticket a user enters is saved, as tracked (status 01) where the module starts tickets so; the ticket
 * list shows a module's tickets and moves them.
 */
class EnterTicketsViewTest {

   private static ProjectileRunner runner;

   @BeforeAll
   static void startServer() throws Exception {
      runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
   }

   @AfterAll
   static void stopServer() {
      runner.stopServer();
   }

   @Test
   void savesTheTicketTheUserEnters() throws Exception {
      User user = new User( 7107, Server.getServer().getClientId(), "hal" );
      Server.getServer().getAccessManager().addUser( user );
      UserApplication application = new UserApplication( user );

      application.performAction( "java:" + EnterTicketsViewStarter.class.getName() );
      View view = application.getCurrentView();
      view.getDocument().setValue( "Name", new Value( "Login fails" ) );
      application.performViewAction( view, "SaveTicket" );

      Query query = Query.create( false, "Ticket" );
      query.add( Query.exp( "NameLong", "=", new Value( "Login fails" ) ) );
      CollectionDocument tickets = application.performQuery( query );
      assertEquals( 1, tickets.getDocumentCount() );

      ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );
      ( (DocumentBasedProductManagementConfig) module.getConfig() ).getDocument().setValue( "InitializeAsTracked", new Value( true ) );
      application.performAction( "java:" + EnterTicketsViewStarter.class.getName() );
      view = application.getCurrentView();
      view.getDocument().setValue( "Name", new Value( "Export slow" ) );
      application.performViewAction( view, "SaveTicket" );
      Query tracked = Query.create( false, "Ticket" );
      tracked.add( "NameLong", "=", new Value( "Export slow" ) );
      assertEquals( "01", application.performQuery( tracked ).getDocument( 0 ).stringValue( "Status" ) );
   }

   /**
    * A user without stored filters (no employee chosen) lists the tickets of the modules and moves
    * the selected ones to a coming version.
    */
   @Test
   void theTicketListMovesTheSelectedTicketsToAVersion() throws Exception {
      User user = new User( 7108, Server.getServer().getClientId(), "ida" );
      Server.getServer().getAccessManager().addUser( user );
      UserApplication application = new UserApplication( user );
      Document module = application.createDocument( "ModuleHead" );
      module.setValue( "ModuleHead", new Value( "M1" ) );
      module.setValue( "Active", new Value( true ) );
      module.save();
      Document version = application.createDocument( "ModuleVersion" );
      version.setValue( "ModuleVersion", new Value( "V2" ) );
      version.setValue( "VersionDate", new Value( new DateTime( 2099, Calendar.JUNE, 1 ) ) );
      version.save();
      for ( String key : new String[] { "TK1", "TK2" } ) {
         Document ticket = application.createDocument( "Ticket" );
         ticket.setValue( "Ticket", new Value( key ) );
         ticket.setValue( "ModuleHead", new Value( module.createDocumentLink() ) );
         ticket.save();
      }

      application.performAction( "java:" + ViewTicketsViewStarter.class.getName() );
      View view = application.getCurrentView();
      application.performViewAction( view, "doFilter" );
      assertEquals( 2, view.getDocument().collectionValue( "TicketList" ).size() );
      view.getDocument().collectionValue( "TicketList" ).selectAll( true );
      application.performViewAction( view, "moveTickets" );
      View move = application.getCurrentView();
      move.getDocument().setValue( "TargetVersion", new Value( version.createDocumentLink() ) );
      application.performViewAction( move, "move" );

      Query moved = Query.create( false, "Ticket" );
      moved.add( Query.exp( "FixedVersion", "=", new Value( version.createDocumentLink() ) ) );
      assertEquals( 2, application.performQuery( moved ).getDocumentCount() );
   }

}
