/*
 * Tests Voters.getVoters for the "UnitManagers" group on an in-memory H2 datastore. The helpers
 * store employees and units and keep a user and an employee per name in two maps. An anonymous
 * DirectoryService reads those maps both ways: from an employee document to its user through the
 * "Employee" key, and from a user to its employee through the user name. The test builds a head
 * unit managed by "director" and a sales unit below it managed by "boss", with "clerk" in sales.
 * It then checks who votes on the clerk's and the boss's applications, and that an unknown group
 * yields no voters.
 */
package de.norvovex.workflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.base.SimpleWorkflowGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VotersTest {

   /**
    * The nanoTime suffix also names the H2 database, so each test instance gets its own client and
    * a fresh database.
    */
   private final String client = "voters" + System.nanoTime();
   /**
    * Users by name; ids are handed out as the map size plus one at insertion, so the first user
    * gets 1, the next 2.
    */
   private final Map<String, User> users = new HashMap<String, User>();
   private final Map<String, Document> employees = new HashMap<String, Document>();
   /**
    * Set at the start of the test; the employee and unit helpers use it, so they must not run
    * before it is assigned.
    */
   private Application application;

   /** Users and employees are one to one, by the employee's key and the user's name. */
   private final DirectoryService directory = new DirectoryService() {
      public User getUser( String clientId, Object userObject ) {
         // Expects an employee document as the user object; another type fails the cast, and an
         // unknown key yields null.
         return users.get( ( (Document) userObject ).stringValue( "Employee" ) );
      }

      public Document remapUser( User user ) {
         return employees.get( user.getName() );
      }

      public String getProperty( String clientId, Object entity, String name ) {
         return null;
      }

      public boolean mayReceiveInternalMail( String type ) {
         return true;
      }

      public boolean mayReceiveExternalMail( String type ) {
         return true;
      }

      public UserId getUserIdForExternalId( String clientId, String id ) {
         return null;
      }
   };

   private Document employee( String name, Document unit ) throws Exception {
      users.put( name, new User( users.size() + 1, client, name ) );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( name ) );
      // The "Unit" field is always set to a list, which stays empty when no unit is given.
      ValueList units = new ValueList();
      if ( unit != null ) {
         units.add( new Value( unit.createDocumentLink() ) );
      }
      employee.setValue( "Unit", new Value( units ) );
      employee.save();
      employees.put( name, employee );
      return employee;
   }

   private Document unit( String name, Document parent, Document... managers ) throws Exception {
      Document unit = application.create( "Unit" );
      unit.setValue( "Unit", new Value( name ) );
      ValueList links = new ValueList();
      for ( Document manager : managers ) {
         links.add( new Value( manager.createDocumentLink() ) );
      }
      unit.setValue( "UnitManagers", new Value( links ) );
      // A root unit gets an empty document-link value instead of no value at all.
      unit.setValue( "ParentUnit", parent == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( parent.createDocumentLink() ) );
      unit.save();
      return unit;
   }

   /**
    * True as soon as any voter accepts the named user wrapped as a workflow user, false when none
    * does or the collection is empty.
    */
   private boolean votes( Collection<Voter> voters, String name ) {
      for ( Voter voter : voters ) {
         if ( voter.isVoter( new BsmWorkflowUser( users.get( name ) ) ) ) {
            return true;
         }
      }
      return false;
   }

   /**
    * The unit managers of an employee's unit vote on the employee's application; a manager of
    * the unit has the managers of the parent unit above him.
    */
   @Test
   void unitManagersAreTheLeadersOfTheInitiatorsUnitAndAboveAManagerTheParentUnits() throws Exception {
      application = new UserApplication( new User( 99, client, "admin" ) );
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + client ) );
      // Registers the directory as a component of the application, where lookups between users and
      // employees can find it.
      application.addComponent( directory );
      Document director = employee( "director", null );
      // Head has no parent and is managed by director, who belongs to no unit himself.
      Document head = unit( "Head", null, director );
      Document boss = employee( "boss", null );
      Document sales = unit( "Sales", head, boss );
      employee( "clerk", sales );
      // Boss is saved without a unit first, because Sales needs him as its manager before it
      // exists. His "Unit" list is then replaced by an empty one, given the Sales link and saved
      // again.
      boss.setValue( "Unit", new Value( new ValueList() ) );
      boss.collectionValue( "Unit" ).add( new Value( sales.createDocumentLink() ) );
      boss.save();

      Voters voters = new Voters( application );
      SimpleWorkflowGroup unitManagers = new SimpleWorkflowGroup( "UnitManagers" );

      // The clerk's unit is Sales, so its manager boss votes. Director, who manages only the
      // parent unit Head, does not.
      Collection<Voter> ofClerk = voters.getVoters( unitManagers, application, users.get( "clerk" ), null );
      assertTrue( votes( ofClerk, "boss" ) );
      assertFalse( votes( ofClerk, "director" ) );

      // For boss, a manager of his own unit, the voters come from the parent unit Head. So
      // director votes and boss does not vote on himself.
      Collection<Voter> ofBoss = voters.getVoters( unitManagers, application, users.get( "boss" ), null );
      assertTrue( votes( ofBoss, "director" ) );
      assertFalse( votes( ofBoss, "boss" ) );

      // a group that is neither a meta group nor an access group has no voters
      assertEquals( 0, voters.getVoters( new SimpleWorkflowGroup( "NoSuchGroup" ), application, users.get( "clerk" ), null ).size() );
   }
}
