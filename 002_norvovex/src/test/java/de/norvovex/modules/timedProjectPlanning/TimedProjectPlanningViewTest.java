/*
 * Starts a full server and opens a web GUI session for a newly registered user. It stores a
 * project and one planning run with priority 10, then opens the planning view through its starter
 * action. It changes the listed run's priority to 5 without opening its row and saves, then checks
 * the stored value and that a reload still lists one run.
 */
package de.norvovex.modules.timedProjectPlanning;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import org.junit.jupiter.api.Test;

/**
 * The timed project planning of a web GUI session lists the planning runs still to calculate and
 * saves a changed priority, also of a run whose row was not opened.
 */
class TimedProjectPlanningViewTest {

   @Test
   void aWebGuiSessionSavesThePriorityOfAListedPlanningRun() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      // The finally block stops the server even when an assertion or setup step throws.
      try {
         runner.startServer();
         // The user gets the running server's client id and is added to its access manager before
         // the session is built on it.
         User user = new User( 7451, Server.getServer().getClientId(), "ann" );
         Server.getServer().getAccessManager().addUser( user );
         Gui5Application session = new Gui5Application( user );
         Document project = stored( session, "Project", "TP1" );
         Document run = stored( session, "TimedProjectPlanning", null, "Project", project, "Priority", 10 );

         session.performAction( "java:" + TimedProjectPlanningStarter.class.getName() );
         View view = session.getCurrentView();
         // Follows the first entry of PlannedCalculations to its document and edits that document
         // directly, which is the "row not opened" case.
         Document listed = view.getDocument().collectionValue( "PlannedCalculations" ).get( 0 ).documentLinkValue().getDocument();
         listed.setValue( "Priority", new Value( 5 ) );
         session.performViewAction( view, "Save" );
         // Loads the run again through its link, so the check sees what Save stored.
         assertEquals( 5, session.load( run.createDocumentLink() ).intValue( "Priority" ) );
         session.performViewAction( view, "Reload" );
         // After Reload the run is still listed once, so saving neither dropped nor duplicated it.
         assertEquals( 1, view.getDocument().collectionValue( "PlannedCalculations" ).size() );
      } finally {
         runner.stopServer();
      }
   }

}
