package de.norvovex.timedAction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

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
         UserApplication admin = new UserApplication( server.getAccessManager().getUserByName( server.getClientId(), "admin" ) );
         Document action = admin.create( "TimedAction" );
         // the plugins are offered as the action's options; the creating user is its user
         assertTrue( admin.getCollectionManager().getCollection( "TimedAction" ).contains( new Value( "Reminder" ) ) );
         assertEquals( "admin", action.getValue( "User" ).documentLinkValue().getKey( 0 ) );
         DateTime first = new DateTime();
         first.add( Calendar.MINUTE, -5 );
         ValueList groups = new ValueList();
         groups.add( new Value( "Group:" + server.getAccessManager().getGroupByName( server.getClientId(), "Admin" ).getId() + " (Admin)" ) );
         TestServer.stored( action, "Remind", "Option", "Reminder", "Period", "Daily", "FirstOccurrence", first,
            "MailSubject", "Review the budgets", "MailMessage", "before noon", "Usergroup", groups );
         Mail mail = null;
         for( int i = 0; i < 100 && mail == null; i++ ) {
            Thread.sleep( 100 );
            for( Mail sent : BsmMailer.getInstance().getSentMails() ) {
               mail = "Review the budgets".equals( sent.getSubject() ) ? sent : mail;
            }
         }
         assertEquals( "admin", mail.getEnvelope().getRecipients().get( 0 ).getAddress() );
         first.add( Calendar.DAY_OF_MONTH, 1 );
         assertEquals( first.getTime(), admin.load( action.createDocumentLink() ).getValue( "NextOccurrence" ).dateValue().getTime() );
      } finally {
         runner.stopServer();
         System.clearProperty( "bsm.timedactions.interval" );
      }
   }

}
