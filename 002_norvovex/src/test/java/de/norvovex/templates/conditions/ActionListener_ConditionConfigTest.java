package de.norvovex.templates.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/** A condition saved in a signed-in user's view asks once in the session to send it to the vendor. */
class ActionListener_ConditionConfigTest {

   @Test
   void aSavedConditionShowsItsHintOncePerSession() throws Exception {
      // Runs as the signed-in user cora with id 7401, in that user's own view.
      TestServer.runAs( 7401, "cora", application -> {
         Document config = application.create( "ConditionConfig" );
         application.show( config );
         // Saving twice while the messages hold a single hint shows it is given once per session.
         config.save();
         config.save();
         assertEquals( "[Info: Please send changes to conditions to the software vendor for version management]",
            application.getCurrentView().getMessages().toString() );
      } );
   }

}
