/*
 * Starts the real server with an empty component list and checks what storing and deleting Unit
 * documents does to employees, access groups and the top unit. The single test creates four users
 * with employees, builds a top unit and a sub unit, and reads the effects back by loading
 * employees afresh and by asking the access manager for group members. It then checks a refused
 * unit with no manager, the deletion of the sub unit and a refused deletion of an inactive unit.
 * The server and the shared static application live from the start of the test until stopServer.
 */
package de.norvovex.templates.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Storing units on the running server keeps their employees, access groups and top unit in step
 * (the host runs ActionListener_Unit on saving and deleting).
 */
class UnitListenerTest {

   /**
    * static so the static helpers and the AfterAll method can use the server started in the test.
    */
   private static Application application;

   /**
    * values alternate field names and Values, as in stored("Unit", "T", "UnitManagers", v1,
    * "UnitMembers", v2); an odd count fails on the index and other types fail on the casts.
    */
   private static Document stored( String type, String key, Object... values ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], (Value) values[i + 1] );
      }
      document.save();
      return document;
   }

   /**
    * links each employee into one list value; with no arguments the list is empty, which is how
    * the unit without a manager is built.
    */
   private static Value employees( Document... employees ) {
      ValueList links = new ValueList();
      for( Document employee : employees ) {
         links.add( new Value( employee.createDocumentLink() ) );
      }
      return new Value( links );
   }

   /**
    * collects the user names of the named group of the application's client; with deep the test
    * expects ann in "Unit S managers" as well, the manager of the unit above.
    */
   private static Set<String> users( String group, boolean deep ) {
      AccessManager accessManager = AccessManager.getInstance();
      Set<String> names = new HashSet<String>();
      // a set, so the order of users and repeated users do not affect the comparisons.
      for( User user : accessManager.getUsers( accessManager.getGroupByName( application.getClientId(), group ), deep ) ) {
         names.add( user.getName() );
      }
      return names;
   }

   private static boolean inUnit( Document employee, Document unit ) throws Exception {
      // the employee is loaded again so values written on saving a unit are seen, not the
      // in-memory copy of the employee.
      return application.load( employee.createDocumentLink() ).collectionValue( "Unit" ).contains( new Value( unit.createDocumentLink() ) );
   }

   @Test
   void unitsGiveTheirEmployeesTheUnitAndTheirManagersGroupsTheManagersAbove() throws Exception {
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "units" ).toString() );
      // the server takes its component list from the class named in this property; stopServer
      // clears it again.
      System.setProperty( Server.COMPONENTS_PROPERTY, "de.norvovex.money.CurrencyManagerTest$NoComponents" );
      assertTrue( Server.startServer() );
      application = Server.getServer();
      // id is incremented before use, so the users get 9101 to 9104 and people[id - 9101] puts
      // them at 0 to 3, e.g. carl with 9103 at people[2].
      int id = 9100;
      Document[] people = new Document[4];
      for( String name : Arrays.asList( "ann", "bob", "carl", "dave" ) ) {
         AccessManager.getInstance().addUser( new User( ++id, application.getClientId(), name ) );
         people[id - 9101] = stored( "Employee", name );
      }
      // a top unit led by ann with bob, below it one led by carl with dave and an employee without a user
      Document nouser = stored( "Employee", "nouser" );
      Document top = stored( "Unit", "T", "UnitManagers", employees( people[0] ), "UnitMembers", employees( people[1] ) );
      Document sub = stored( "Unit", "S", "UnitManagers", employees( people[2] ), "UnitMembers", employees( people[3], nouser ),
         "ParentUnit", new Value( top.createDocumentLink() ) );

      // S's ParentUnit is T, and its TopUnit is expected to be T.
      assertEquals( top.createDocumentLink(), application.load( sub.createDocumentLink() ).documentLinkValue( "TopUnit" ) );
      assertTrue( inUnit( people[3], sub ) && inUnit( nouser, sub ) && inUnit( people[1], top ) && !inUnit( people[1], sub ) );
      assertEquals( new HashSet<String>( Arrays.asList( "dave" ) ), users( "Unit S members", false ) );
      assertEquals( new HashSet<String>( Arrays.asList( "carl" ) ), users( "Unit S managers", false ) );
      // flat, the managers group of S holds carl only; deep, it also holds ann, manager of the top
      // unit.
      assertEquals( new HashSet<String>( Arrays.asList( "carl", "ann" ) ), users( "Unit S managers", true ) );

      // a unit without a manager is refused with the listener's message and not stored
      DatastoreException refused = assertThrows( DatastoreException.class,
         () -> stored( "Unit", "N", "UnitManagers", employees(), "UnitMembers", employees( people[1] ) ) );
      assertTrue( refused.getMessage().contains( "Units require at least one UnitManager" ), refused.getMessage() );
      // still two units, T and S, so the refused unit N was not stored.
      assertEquals( 2, application.perform( Query.create( false, "Unit" ) ).getDocumentCount() );

      // the sub unit is deleted: its employees lose it, its groups are emptied
      application.load( sub.createDocumentLink() ).delete();
      assertTrue( !inUnit( people[3], sub ) && !inUnit( nouser, sub ) && inUnit( people[1], top ) );
      Group managers = AccessManager.getInstance().getGroupByName( application.getClientId(), "Unit S managers" );
      assertTrue( managers.getUsers().isEmpty() && managers.getGroups().isEmpty() );

      // an inactive unit is not deleted: it keeps its employees and its groups
      Document inactive = stored( "Unit", "I", "UnitManagers", employees( people[2] ), "UnitMembers", employees( people[3] ),
         "ActiveUnit", new Value( false ) );
      assertThrows( DatastoreException.class, () -> application.load( inactive.createDocumentLink() ).delete() );
      assertTrue( inUnit( people[3], inactive ) );
      assertEquals( new HashSet<String>( Arrays.asList( "dave" ) ), users( "Unit I members", false ) );
      assertEquals( new HashSet<String>( Arrays.asList( "carl" ) ), users( "Unit I managers", false ) );
   }

   @AfterAll
   static void stopServer() {
      // shutting down, clearing the server and the property leaves no server or component setting
      // behind for later tests in the same JVM.
      Server.shutdown( false );
      Server.setNull();
      System.clearProperty( Server.COMPONENTS_PROPERTY );
   }

}
