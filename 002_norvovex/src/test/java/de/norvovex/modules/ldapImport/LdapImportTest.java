/*
 * Checks the LDAP import of the shipped installation, started as an action by a user. The
 * `employee` and `entry` helpers store employees and directory entries, keyed by login and uid.
 * The first test covers three cases: an employee with a matching entry, one without an entry, and
 * an entry without an employee. The second test checks that the installation's built-in "admin"
 * employee, which has no login, keeps its active flag.
 */
package de.norvovex.modules.ldapImport;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import org.junit.jupiter.api.Test;

/**
 * The LDAP import of the shipped installation, started by a user: it updates each employee from
 * the directory entry of its login, adds an employee for each entry without one, and marks
 * employees without an entry inactive.
 */
class LdapImportTest {

   /**
    * An employee keyed by its login, with the login also in `Login`, and active from the start.
    */
   private static Document employee( UserApplication application, String login, String name ) throws Exception {
      return stored( application, "Employee", login, "Login", login, "Name", name, "Active", true );
   }

   /**
    * A directory entry is stored in the "Ldap" datastore as type `SaperionEmployee`, keyed by its
    * uid, with the surname in `Sn`.
    */
   private static void entry( UserApplication application, String uid, String name ) throws Exception {
      stored( application.create( "Ldap", "SaperionEmployee" ), uid, "Uid", uid, "Sn", name );
   }

   @Test
   void employeesAreUpdatedAddedAndMarkedInactive() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = new UserApplication( new User( 7301, Server.getServer().getClientId(), "admin" ) );
         // anna has an entry (with a new name), bob has none, and carl has only an entry, which
         // gives one case each for update, deactivate and add.
         Document anna = employee( application, "anna", "Old" );
         Document bob = employee( application, "bob", "Brown" );
         entry( application, "anna", "Adams" );
         entry( application, "carl", "Clark" );

         application.performAction( "java:" + LdapImportStarter.class.getName() );

         // anna takes the surname from her entry and stays active.
         assertEquals( "Adams", application.load( anna.createDocumentLink() ).stringValue( "Name" ) );
         assertTrue( application.load( anna.createDocumentLink() ).booleanValue( "Active" ) );
         // bob, with no entry, is set inactive.
         assertFalse( application.load( bob.createDocumentLink() ).booleanValue( "Active" ) );
         Query query = Query.create( false, "Employee" );
         query.add( Query.exp( "Login", "=", new Value( "carl" ) ) );
         CollectionDocument carl = application.performQuery( query );
         // carl is added as exactly one employee with login "carl" and the name from his entry.
         assertEquals( 1, carl.getDocumentCount() );
         assertEquals( "Clark", carl.getDocument( 0 ).stringValue( "Name" ) );
      } finally {
         runner.stopServer();
      }
   }

   @Test
   void theBuiltInEmployeeWithoutLoginStaysActive() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         UserApplication application = new UserApplication( new User( 7981, Server.getServer().getClientId(), "admin" ) );
         // dora matches an entry, so the import has an employee to update while the built-in
         // "admin" is checked.
         employee( application, "dora", "Old" );
         entry( application, "dora", "Dunn" );

         application.performAction( "java:" + LdapImportStarter.class.getName() );

         // the shipped "admin" employee has no login, so the directory cannot be asked for it
         Query query = Query.create( false, "Employee" );
         // The built-in employee is found by its key "admin", since it has no login to search by.
         query.add( Query.exp( "Employee", "=", new Value( "admin" ) ) );
         CollectionDocument admin = application.performQuery( query );
         assertEquals( 1, admin.getDocumentCount() );
         assertTrue( admin.getDocument( 0 ).booleanValue( "Active" ) );
      } finally {
         runner.stopServer();
      }
   }

}
