/*
 * Checks that project state changes made through ProjectUtils.changeState follow the workflow
 * config stored on a running server, and that activating a project mails its team. Each test
 * points the application path at a new temporary directory, starts the singleton Server, seeds
 * documents with TestServer.stored and then drives state changes through a UserApplication. The
 * finally block shuts the server down and clears it, so the next test starts a server of its own.
 * The helper change loads a project by key and returns the reply whose ok flag and message the
 * tests check.
 */
package de.norvovex.projectWorkflow;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.base.SimpleMail;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.stateChange.ProjectStateChangeReply;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StoredProjectWorkflowTest {

   /**
    * Builds a one-element list holding the activity's name, the form in which the transition's
    * SourceStates and TargetStates are set.
    */
   private static ValueList states( ProjectActivity state ) {
      ValueList states = new ValueList();
      states.add( new Value( state.getName() ) );
      return states;
   }

   /**
    * Loads the project by key from the "Default" datastore through the given application, so the
    * change runs as that application's user, and passes the activity together with its name.
    */
   private static ProjectStateChangeReply change( Application application, String key, ProjectActivity state ) throws Exception {
      Document project = application.load( new DocumentLink( "Default", "Project", new Value( key ) ) );
      return ProjectUtils.changeState( project, state, state.getName(), false, false, null );
   }

   /**
    * Projects change state under the registered project workflow, on a new installation as well as
    * where a transition stored in the installation's config forbids a change.
    */
   @Test
   void theTransitionsOfTheInstalledConfigDecideTheStateChanges() throws Exception {
      // A new temporary directory per test means each server starts on its own files and sees
      // nothing stored by the other test.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "pwf" ).toFile().getAbsolutePath() );
      Server.startServer();
      try {
         Server server = Server.getServer();
         // All three projects start Open: P0 is changed before and after the transition is stored,
         // P1 is the one denied, and P2 shows that other changes still pass.
         for ( String key : new String[] { "P0", "P1", "P2" } ) {
            stored( server, "Project", key, "Active", ProjectActivity.OPEN.getName() );
         }
         User pm = new User( 41, server.getClientId(), "pm" );
         // With no transition stored yet, Open to Active succeeds, which also leaves P0 Active for
         // the last check below.
         assertTrue( change( new UserApplication( pm ), "P0", ProjectActivity.ACTIVE ).ok );

         Document transition = server.create( "WorkflowConfig", "ProjectTransition" );
         transition.setValue( "ProjectTransition", new Value( "NoDirectClose" ) );
         // the transition form holds every field
         transition.setValue( "SourceMetaStates", new ValueList() );
         transition.setValue( "TargetMetaStates", new ValueList() );
         transition.setValue( "SourceStates", states( ProjectActivity.OPEN ) );
         transition.setValue( "TargetStates", states( ProjectActivity.CLOSED_LIVE ) );
         // A forbidding transition carries its DenyReason, which the denied reply is expected to
         // return as its message.
         transition.setValue( "TransitionAllowed", Boolean.FALSE );
         transition.setValue( "DenyReason", "Open projects are not closed directly" );
         transition.save();
         // The transition takes effect only once its link is added to the Transitions of the
         // Default ProjectWorkflowConfig and that config is saved.
         Document config = server.load( new DocumentLink( "WorkflowConfig", "ProjectWorkflowConfig", new Value( "Default" ) ) );
         config.collectionValue( "Transitions" ).add( transition.createDocumentLink() );
         config.save();

         Application application = new UserApplication( pm );
         ProjectStateChangeReply denied = change( application, "P1", ProjectActivity.CLOSED_LIVE );
         // Open to Closed live matches the stored transition's source and target states, so the
         // reply is not ok.
         assertFalse( denied.ok );
         assertEquals( "Open projects are not closed directly", denied.message.getMessage() );
         // A denied change leaves the stored Active field of P1 at Open.
         assertEquals( "Open", application.load( new DocumentLink( "Default", "Project", new Value( "P1" ) ) ).stringValue( "Active" ) );
         // Open to Active matches no stored transition and still passes; P0, Active since the
         // first change, falls outside the Open source state, so its close is allowed.
         assertTrue( change( application, "P2", ProjectActivity.ACTIVE ).ok );
         // the transition holds for open projects only
         assertTrue( change( application, "P0", ProjectActivity.CLOSED_LIVE ).ok );
      } finally {
         // Shutting down and then clearing the singleton lets the next Server.startServer build a
         // new server.
         Server.shutdown( false );
         Server.setNull();
      }
   }

   /**
    * A project that becomes active tells its team of the jobs now scheduled for them (the timed
    * action of the activation); a project already active tells nobody again.
    */
   @Test
   void anActivatedProjectMailsItsTeamTheirJobs() throws Exception {
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "pwf" ).toFile().getAbsolutePath() );
      Server.startServer();
      try {
         Server server = Server.getServer();
         // Ann's employee record is the team member, and later the mail recipient.
         Document employee = stored( server, "Employee", "ann" );
         Document project = stored( server, "Project", "P3", "Active", ProjectActivity.OPEN.getName() );
         // The job links back to the project and to the employee, and is added below to the
         // project's Jobs along with Ann in its ProjectTeam; the project is saved so the
         // activation reads both.
         Document job = stored( server, "Job", "J3", "Project", project, "Employee", employee );
         project.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
         project.collectionValue( "ProjectTeam" ).add( new Value( employee.createDocumentLink() ) );
         project.save();
         // The mailer is a shared instance whose list may already hold mails, so the test counts
         // from this baseline rather than from zero.
         int sent = BsmMailer.getInstance().getSentMails().size();

         User ann = new User( 42, server.getClientId(), "ann" );
         // Ann, user 42 of the server's client, is registered with the access manager before the
         // change runs as her.
         server.getAccessManager().addUser( ann );
         Application application = new UserApplication( ann );
         // Open to Active triggers exactly one new mail, sent + 1 below.
         assertTrue( change( application, "P3", ProjectActivity.ACTIVE ).ok );
         List<Mail> mails = BsmMailer.getInstance().getSentMails();
         assertEquals( sent + 1, mails.size() );
         Mail mail = mails.get( mails.size() - 1 );
         // The recipient address is the employee's document link in string form, not a mail
         // address.
         assertEquals( employee.createDocumentLink().toString(), mail.getEnvelope().getRecipients().get( 0 ).getAddress() );
         // The first text part names the job, so J3 must appear in it.
         assertTrue( ( (SimpleMail) mail ).getParts().get( 0 ).getText().contains( "J3" ) );

         // A change from Active to Active is still ok, but the mail count stays at sent + 1.
         assertTrue( change( application, "P3", ProjectActivity.ACTIVE ).ok );
         assertEquals( sent + 1, BsmMailer.getInstance().getSentMails().size() );
      } finally {
         Server.shutdown( false );
         Server.setNull();
      }
   }
}
