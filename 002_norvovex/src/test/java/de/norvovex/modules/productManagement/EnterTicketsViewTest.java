/*
 * One server is started before all tests and stopped after them, so stored documents and the
 * module's config document are shared between the tests. Each test gets its own UserApplication
 * from TestServer.userApplication with a distinct id and name, and starts views by class name
 * behind "java:". Results are checked by querying stored tickets or by reading the view's
 * TicketList. The auto-fill test resets its config flag in finally, and the version-range test
 * deletes its ticket in finally.
 */
package de.norvovex.modules.productManagement;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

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
      runner = TestServer.runner();
      runner.startServer();
   }

   @AfterAll
   static void stopServer() {
      runner.stopServer();
   }

   @Test
   void savesTheTicketTheUserEnters() throws Exception {
      UserApplication application = TestServer.userApplication( 7107, "hal" );

      application.performAction( "java:" + EnterTicketsViewStarter.class.getName() );
      View view = application.getCurrentView();
      view.getDocument().setValue( "Name", new Value( "Login fails" ) );
      // The Name entered in the view is searched below as the ticket's NameLong.
      application.performViewAction( view, "SaveTicket" );

      Query query = Query.create( false, "Ticket" );
      query.add( Query.exp( "NameLong", "=", new Value( "Login fails" ) ) );
      CollectionDocument tickets = application.performQuery( query );
      assertEquals( 1, tickets.getDocumentCount() );

      // The flag is set on the config's document in memory and takes effect for the next ticket
      // entered.
      ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );
      ( (DocumentBasedProductManagementConfig) module.getConfig() ).getDocument().setValue( "InitializeAsTracked", new Value( true ) );
      // The starter is run again to get a fresh entry view.
      application.performAction( "java:" + EnterTicketsViewStarter.class.getName() );
      view = application.getCurrentView();
      view.getDocument().setValue( "Name", new Value( "Export slow" ) );
      application.performViewAction( view, "SaveTicket" );
      Query tracked = Query.create( false, "Ticket" );
      tracked.add( "NameLong", "=", new Value( "Export slow" ) );
      // "01" is the tracked status.
      assertEquals( "01", application.performQuery( tracked ).getDocument( 0 ).stringValue( "Status" ) );
   }

   /**
    * A user without stored filters (no employee chosen) lists the tickets of the modules, those of
    * one module, and moves the selected ones to a coming version.
    */
   @Test
   void theTicketListMovesTheSelectedTicketsToAVersion() throws Exception {
      UserApplication application = TestServer.userApplication( 7108, "ida" );
      Document module = stored( application, "ModuleHead", "M1", "Active", true );
      // The version date lies in 2099, so the version is a coming one.
      Document version = stored( application, "ModuleVersion", "V2", "VersionDate", new DateTime( 2099, Calendar.JUNE, 1 ) );
      for ( String key : new String[] { "TK1", "TK2" } ) {
         stored( application, "Ticket", key, "ModuleHead", module );
      }
      // TK3 belongs to a second module, M2, so three tickets exist across both modules.
      stored( application, "Ticket", "TK3", "ModuleHead", stored( application, "ModuleHead", "M2", "Active", true ) );

      application.performAction( "java:" + ViewTicketsViewStarter.class.getName() );
      View view = application.getCurrentView();
      // With no filter set, DoFilter lists all three tickets.
      application.performViewAction( view, "DoFilter" );
      assertEquals( 3, view.getDocument().collectionValue( "TicketList" ).size() );
      // the tickets of the module chosen, which the view names
      application.performViewAction( view, "SelectModule_M1" );
      assertEquals( 2, view.getDocument().collectionValue( "TicketList" ).size() );
      assertEquals( module.createDocumentLink(), view.getDocument().documentLinkValue( "ModuleLink" ) );
      // Selecting all rows before moveTickets makes both tickets of M1 the ones moved; the move
      // dialog becomes the current view.
      view.getDocument().collectionValue( "TicketList" ).selectAll( true );
      application.performViewAction( view, "moveTickets" );
      View move = application.getCurrentView();
      move.getDocument().setValue( "TargetVersion", new Value( version.createDocumentLink() ) );
      application.performViewAction( move, "move" );

      Query moved = Query.create( false, "Ticket" );
      moved.add( Query.exp( "FixedVersion", "=", new Value( version.createDocumentLink() ) ) );
      // Only TK1 and TK2 get V2 as FixedVersion; TK3 was never listed.
      assertEquals( 2, application.performQuery( moved ).getDocumentCount() );
   }

   /** With auto-fill on, a new ticket without a module is initialized from no module. */
   @Test
   void aNewTicketWithoutModuleIsInitializedWithAutoFill() throws Exception {
      UserApplication application = TestServer.userApplication( 7191, "g1hal" );
      ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );
      Document config = ( (DocumentBasedProductManagementConfig) module.getConfig() ).getDocument();
      // The flag is switched on for this test only and set back to false in finally, because the
      // config document is shared with the other tests on the server.
      config.setValue( "AutoFillProjectsAndJobsInTickets", new Value( true ) );
      try {
         Document ticket = application.create( "Ticket" );
         ProductUtils.initializeTicket( ticket );
         // Without a module, no developers are filled in.
         assertEquals( 0, ticket.collectionValue( "Developers" ).size() );
      } finally {
         config.setValue( "AutoFillProjectsAndJobsInTickets", new Value( false ) );
      }
   }

   /** An inverted version range shows no tickets; once the range is cleared the module's ticket shows again. */
   @Test
   void clearingAnInvertedVersionRangeShowsTheTicketAgain() throws Exception {
      UserApplication application = TestServer.userApplication( 7192, "g1ida" );
      Document module = stored( application, "ModuleHead", "G1M", "Active", true );
      Document first = stored( application, "ModuleVersion", "G1V1", "ModuleHead", module );
      Document second = stored( application, "ModuleVersion", "G1V2", "ModuleHead", module );
      Document ticket = stored( application, "Ticket", "G1TK", "ModuleHead", module );
      try {
         application.performAction( "java:" + ViewTicketsViewStarter.class.getName() );
         View view = application.getCurrentView();
         application.performViewAction( view, "SelectModule_G1M" );
         // The range starts at G1V2 and ends at G1V1, which the test treats as inverted.
         view.getDocument().setValue( "FixedVersionStartValue", new Value( second.createDocumentLink() ) );
         view.getDocument().setValue( "FixedVersionEndValue", new Value( first.createDocumentLink() ) );
         application.performViewAction( view, "DoFilter" );
         assertEquals( 0, view.getDocument().collectionValue( "TicketList" ).size() );
         // A Value built from Value.TYPE_DOCUMENT_LINK alone is an empty link, which clears the
         // bound.
         view.getDocument().setValue( "FixedVersionStartValue", new Value( Value.TYPE_DOCUMENT_LINK ) );
         view.getDocument().setValue( "FixedVersionEndValue", new Value( Value.TYPE_DOCUMENT_LINK ) );
         application.performViewAction( view, "DoFilter" );
         assertEquals( 1, view.getDocument().collectionValue( "TicketList" ).size() );
      } finally {
         // Only the ticket is deleted; the module and its versions remain stored.
         ticket.delete();
      }
   }

}
