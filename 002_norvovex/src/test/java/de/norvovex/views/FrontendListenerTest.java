/*
 * Tests the view listeners that act on stored documents. The batch tests use a private application
 * on an in-memory H2 store and call FrontendListener_Batch directly with an ActionEvent whose
 * source is the view. The meeting test instead starts a full server, signs a user in and performs
 * the view actions through that user's application, stopping the server at the end even when an
 * assertion fails.
 */
package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A button of a document view raises its action on the view's frontend listener.
 */
class FrontendListenerTest {

   private static Application application;

   @BeforeAll
   static void setUp() throws Exception {
      // Has no registered component classes and no parent, so the batch tests run without a
      // server.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // The nanoTime suffix gives each run a newly named, empty in-memory database.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:views" + System.nanoTime() ) );
   }

   /**
    * Returns an unsaved batch that starts unblocked; callers decide whether to save it.
    */
   private static Document batch( String key ) {
      Document batch = new Document( application );
      batch.setType( "Batch" );
      batch.setValue( "Batch", new Value( key ) );
      batch.setValue( "Blocked", new Value( false ) );
      return batch;
   }

   /**
    * Reads the stored copy, so the check sees what the listener saved and not just the in-memory
    * flag.
    */
   private static boolean storedBlocked( Document batch ) throws Exception {
      return application.load( batch.createDocumentLink() ).booleanValue( "Blocked" );
   }

   @Test
   void toggleBlockedOfAStoredBatchBlocksAndUnblocksIt() throws Exception {
      Document batch = batch( "B1" );
      // Saved first, since toggling is expected only for a batch that is already stored.
      batch.save();
      View view = new View( batch );
      FrontendListener_Batch listener = new FrontendListener_Batch();
      listener.actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "toggleBlocked" ) );
      assertTrue( storedBlocked( batch ) );
      // A second toggle must restore the stored flag to false, and neither run may leave a message
      // on the view.
      listener.actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "toggleBlocked" ) );
      assertFalse( storedBlocked( batch ) );
      assertTrue( view.getMessages().isEmpty() );
   }

   @Test
   void aNewBatchIsNotToggledAndTheViewAsksToSaveFirst() throws Exception {
      Document batch = batch( "B2" );
      View view = new View( batch );
      // The batch was never saved, so the toggle must leave Blocked false and add exactly one
      // error message.
      new FrontendListener_Batch().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, "toggleBlocked" ) );
      assertFalse( batch.booleanValue( "Blocked" ) );
      assertEquals( 1, view.getMessages().size() );
      assertEquals( Severity.Error, view.getMessages().get( 0 ).getSeverity() );
   }

   /**
    * A meeting's "create actions" dialog, answered by a signed-in user with the kind of action and
    * the employee, stores an action of that kind for each customer attendee.
    */
   @Test
   void aMeetingMakesAnActionForEachCustomerAttendee() throws Exception {
      // Starts a real server in a fresh temporary directory; the finally block stops it even when
      // an assertion fails.
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( java.nio.file.Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         com.cyteto.v20.access.User user = new com.cyteto.v20.access.User( 7504, "0", "meeter" );
         // The user must be known to the access manager before a UserApplication is built for it.
         com.cyteto.v20.application.Server.getServer().getAccessManager().addUser( user );
         Application signedIn = new com.cyteto.v20.application.UserApplication( user );
         Document employee = signedIn.create( "Employee" );
         employee.save();
         Document contact = signedIn.create( "Contact" );
         contact.save();
         Document meeting = signedIn.create( "Meeting" );
         // One contact as the only customer attendee, so exactly one action is expected.
         meeting.collectionValue( "AttendeesCustomer" ).add( new Value( contact.createDocumentLink() ) );
         meeting.save();

         signedIn.show( meeting );
         // CreateActions opens the dialog as the current view, which is read back on the next
         // line.
         signedIn.performViewAction( signedIn.getCurrentView(), "CreateActions" );
         View dialog = signedIn.getCurrentView();
         dialog.getDocument().setValue( "ToDo", new Value( "Call" ) );
         dialog.getDocument().setValue( "Employee", new Value( employee.createDocumentLink() ) );
         signedIn.performViewAction( dialog, "OK" );
         com.cyteto.v20.document.CollectionDocument actions =
            signedIn.perform( com.cyteto.v20.datastore.Query.create( false, "Action" ) );
         assertEquals( 1, actions.getDocumentCount() );
         assertEquals( "Call", actions.getDocument( 0 ).stringValue( "ToDo" ) );
         assertEquals( contact.createDocumentLink(), actions.getDocument( 0 ).documentLinkValue( "Contact" ) );
      } finally {
         runner.stopServer();
      }
   }

}
