/*
 * Drives a delegation through its whole life on a real server started in a fresh temporary
 * application path. Three users are registered, and the first creates a delegation through
 * CreateNewDelegation, adds two delegate employees and enters its period. After saving, the test
 * asks DelegationManager.getInstance() which delegates apply on a given day, then deletes the
 * delegation and asks again. The helpers store keyed Employee documents and enter confirmed date
 * values. The server is shut down and cleared in the finally block, so a failed assertion still
 * leaves no running server behind.
 */
package de.norvovex.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RegisteredDelegationTest {

   /**
    * Stores an Employee whose key field holds the given text and returns a link to it. The
    * Delegator assertion after saving expects the employee keyed with the creating user's login
    * name.
    */
   private static Value employee( Server server, String key ) throws Exception {
      Document employee = server.create( "Employee" );
      employee.setValue( "Employee", new Value( key ) );
      employee.save();
      return new Value( employee.createDocumentLink() );
   }

   /**
    * Sets the date parsed from the text, then confirms the field through Migration.confirmValue
    * with a null first argument. The assertion after the two Start entries depends on that
    * confirmation adjusting the other date.
    */
   private static void enter( Document document, String field, String date ) throws Exception {
      document.setValue( field, new Value( new DateTime( date, true ) ) );
      Migration.confirmValue( null, document, field );
   }

   /**
    * A user creates a delegation from the menu; once stored it gives her its delegates in its period,
    * through the delegation manager the server registers; deleting it ends that.
    */
   @Test
   void aDelegationCreatedByItsUserAppliesUntilItIsDeleted() throws Exception {
      // The server is started only after its application path points to a new temporary directory.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "delegation" ).toFile().getAbsolutePath() );
      Server.startServer();
      try {
         Server server = Server.getServer();
         User anna = new User( 51, server.getClientId(), "anna" );
         User ben = new User( 52, server.getClientId(), "ben" );
         User cleo = new User( 53, server.getClientId(), "cleo" );
         for ( User user : new User[] { anna, ben, cleo } ) {
            server.getAccessManager().addUser( user );
         }
         Value annasEmployee = employee( server, "anna" );
         Application annas = new UserApplication( anna );
         new CreateNewDelegation( annas );
         Document delegation = annas.getCurrentView().getDocument();
         delegation.setValue( "Delegation", new Value( "D1" ) );
         delegation.collectionValue( "Delegates" ).add( employee( server, "ben" ) );
         delegation.collectionValue( "Delegates" ).add( employee( server, "cleo" ) );
         // the user enters the end, then by mistake a start after it: the end follows the start
         enter( delegation, "End", "6.3.2026" );
         enter( delegation, "Start", "8.3.2026" );
         assertEquals( delegation.getValue( "Start" ), delegation.getValue( "End" ) );
         // Start is moved back before End, so the period spans several days; the checks below use
         // one day inside it and one after End.
         enter( delegation, "Start", "2.3.2026" );
         delegation.save();
         assertEquals( annasEmployee, delegation.getValue( "Delegator" ) );

         DelegationManager delegations = DelegationManager.getInstance();
         PureDate inside = new PureDate( new DateTime( "4.3.2026", true ) );
         // On a day inside the period the delegator gets both delegates, as user ids. A day after
         // End gives none, and a delegate has no delegations of her own from this one.
         assertEquals( 2, delegations.getDelegations( anna, inside ).size() );
         assertTrue( delegations.getDelegations( anna, inside ).contains( new UserId( ben ) ) );
         assertEquals( 0, delegations.getDelegations( anna, new PureDate( new DateTime( "10.3.2026", true ) ) ).size() );
         assertEquals( 0, delegations.getDelegations( ben, inside ).size() );

         // Deleting the loaded delegation is enough for the same manager instance to stop
         // reporting it.
         annas.load( delegation.createDocumentLink() ).delete();
         assertEquals( 0, delegations.getDelegations( anna, inside ).size() );
      } finally {
         Server.shutdown( false );
         Server.setNull();
      }
   }
}
