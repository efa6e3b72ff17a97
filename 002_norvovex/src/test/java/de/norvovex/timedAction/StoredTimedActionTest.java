/*
 * Starts a test server with a timed-action interval property set, stores a TimedAction document as
 * the administrator, and then polls until the action's effect shows. For a Reminder action that
 * effect is a sent mail, and for a TimedProjectPlanning action it is a finished calculation. Each
 * test sets the property before starting the server. In its finally block it stops the server and
 * clears the property, so neither outlives the test.
 */
package de.norvovex.timedAction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.modules.timedProjectPlanning.TimedProjectPlanningStarter;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** A timed action the administrator stores runs its plugin at its time and is set to its next time. */
class StoredTimedActionTest {

   @Test
   void aStoredReminderIsMailedAtItsTime() throws Exception {
      System.setProperty( "bsm.timedactions.interval", "1" );
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         Server server = Server.getServer();
         // The administrator's session: the user named admin of the server's own client.
         UserApplication admin = new UserApplication( server.getAccessManager().getUserByName( server.getClientId(), "admin" ) );
         Document action = admin.create( "TimedAction" );
         // the plugins are offered as the action's options; the creating user is its user
         assertTrue( admin.getCollectionManager().getCollection( "TimedAction" ).contains( new Value( "Reminder" ) ) );
         assertEquals( "admin", action.getValue( "User" ).documentLinkValue().getKey( 0 ) );
         // Five minutes in the past, so the daily action is already due when it is stored.
         DateTime first = new DateTime();
         first.add( Calendar.MINUTE, -5 );
         ValueList groups = new ValueList();
         // The recipient group is one string value of the form Group:<id> (Admin); with a group id
         // of 3 it reads Group:3 (Admin).
         groups.add( new Value( "Group:" + server.getAccessManager().getGroupByName( server.getClientId(), "Admin" ).getId() + " (Admin)" ) );
         TestServer.stored( action, "Remind", "Option", "Reminder", "Period", "Daily", "FirstOccurrence", first,
            "MailSubject", "Review the budgets", "MailMessage", "before noon", "Usergroup", groups );
         Mail mail = null;
         // Up to 100 rounds of 100 ms, about ten seconds. Each round scans all sent mails and
         // keeps the last one with the subject, so mail stays null if none arrives.
         for( int i = 0; i < 100 && mail == null; i++ ) {
            Thread.sleep( 100 );
            for( Mail sent : BsmMailer.getInstance().getSentMails() ) {
               mail = "Review the budgets".equals( sent.getSubject() ) ? sent : mail;
            }
         }
         assertEquals( "admin", mail.getEnvelope().getRecipients().get( 0 ).getAddress() );
         // A daily period moves NextOccurrence one day past the first occurrence at the same time
         // of day: a first run at 09:55 gives 09:55 on the next day. The action is loaded afresh,
         // so the stored value is compared rather than the in-memory document.
         first.add( Calendar.DAY_OF_MONTH, 1 );
         assertEquals( first.getTime(), admin.load( action.createDocumentLink() ).getValue( "NextOccurrence" ).dateValue().getTime() );
      } finally {
         runner.stopServer();
         System.clearProperty( "bsm.timedactions.interval" );
      }
   }


   /** A project queued from its view for the timed planning is calculated by a stored timed action of that plugin. */
   @Test
   void aQueuedProjectIsPlannedByAStoredTimedAction() throws Exception {
      System.setProperty( "bsm.timedactions.interval", "1" );
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication admin = new UserApplication( Server.getServer().getAccessManager().getUserByName( Server.getServer().getClientId(), "admin" ) );
         // from Monday 4 January 2027
         Document project = TestServer.stored( admin, "Project", "TPS", "Active", "Active", "ProjectBeginDatePlanning", new DateTime( "4.1.2027", true ) );
         Document job = TestServer.stored( admin, "Job", "TPSJ", "Project", project, "Employee", new DocumentLink( "Default", "Employee", new Value( "admin" ) ),
            "EstimatedTime", 12.0 );
         admin.show( project );
         // Queues the shown project; the planning starter opened next lists it as the one planned
         // calculation.
         admin.performViewAction( admin.getCurrentView(), "AddToCalculationQueue" );
         admin.performAction( "java:" + TimedProjectPlanningStarter.class.getName() );
         View view = admin.getCurrentView();
         assertEquals( 1, view.getDocument().collectionValue( "PlannedCalculations" ).size() );
         // the administrator's timed action of the plugin, from its creation on every hour
         TestServer.stored( admin.create( "TimedAction" ), "Plan", "Option", "TimedProjectPlanning", "Period", "Hourly" );
         // Polls for up to about ten seconds, reloading the view each round before
         // FinishedCalculations is checked again.
         for( int i = 0; i < 100 && view.getDocument().collectionValue( "FinishedCalculations" ).isEmpty(); i++ ) {
            Thread.sleep( 100 );
            admin.performViewAction( view, "Reload" );
         }
         assertEquals( 1, view.getDocument().collectionValue( "FinishedCalculations" ).size() );
         // The twelve estimated hours begin on the project's planning start and run into the
         // following day.
         assertEquals( new DateTime( "4.1.2027", true ).getTime(), admin.load( job.createDocumentLink() ).dateValue( "BeginDatePlanning" ).getTime() );
         assertEquals( new DateTime( "5.1.2027", true ).getTime(), admin.load( job.createDocumentLink() ).dateValue( "EndDatePlanning" ).getTime() );
      } finally {
         runner.stopServer();
         System.clearProperty( "bsm.timedactions.interval" );
      }
   }

}
