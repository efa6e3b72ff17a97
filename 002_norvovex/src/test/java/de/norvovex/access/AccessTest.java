/*
 * Tests the access rules against the host's shared AccessManager: the paid-travel and
 * closed-effort-share restrictions, the role lookups, and the move of stored intro rights to their
 * new keys. Before each test, setUp creates a fresh client id with two users and an Employee group
 * that holds only the first user. applicationOf builds a user application that registers only
 * ClassicIntroAccessManager and gets an in-memory database of its own. store saves a document
 * keyed in the field named like its type.
 */
package de.norvovex.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.access.defaults.AdminRole;
import de.norvovex.access.defaults.EmployeeRole;
import de.norvovex.access.restrictions.ClosedEffortShare;
import de.norvovex.access.restrictions.ClosedEffortShareDetail;
import de.norvovex.access.restrictions.PaidReceipt;
import de.norvovex.access.restrictions.PaidTravel;
import de.norvovex.intro.access.ClassicIntroAccessManager;
import de.norvovex.intro.access.ClassicIntroAcl;
import de.norvovex.project.EffortShare;

import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccessTest {

   /**
    * The access manager is shared, so restrictions, users and groups added here are added to the
    * host's single instance.
    */
   private final AccessManager accessManager = AccessManager.getInstance();
   private String clientId;
   private User alice;
   private User bob;
   private Group employees;

   @BeforeEach
   void setUp() throws Exception {
      // the access manager is the host's, shared: each test has a client of its own
      clientId = "access" + System.nanoTime();
      // Users and the group take the fresh client id, so role and group lookups see only what this
      // test added.
      alice = new User( 1, clientId, "alice" );
      bob = new User( 2, clientId, "bob" );
      accessManager.addUser( alice );
      accessManager.addUser( bob );
      // Only the first user joins the group, so the second user serves as the one without the
      // group's grants.
      employees = new Group( 10, clientId, "Employee", true );
      employees.addUser( alice );
      accessManager.addGroup( employees );
   }

   private Application applicationOf( User user ) throws Exception {
      // The anonymous subclass narrows the registered components to ClassicIntroAccessManager
      // alone.
      Application application = new UserApplication( user ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ClassicIntroAccessManager.class );
         }
      };
      // A nanoTime suffix in the in-memory database URL gives every application its own empty
      // database.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:access" + System.nanoTime() ) );
      return application;
   }

   private Document store( Application application, String type, String key, String field, Object value ) throws Exception {
      Document document = application.create( type );
      // The key goes into the field named like the type, as in TestServer.stored.
      document.setValue( type, new Value( key ) );
      // A null field name saves a document that holds only its key.
      if( field != null ) {
         document.setValue( field, value );
      }
      document.save();
      return document;
   }

   @Test
   void paidTravelsAndTheirReceiptsAreReadOnly() throws Exception {
      accessManager.getRestrictionManager().add( new PaidTravel() );
      accessManager.getRestrictionManager().add( new PaidReceipt() );
      Application application = applicationOf( alice );
      // Two travels marked paid and open, each with a receipt that links to it, give the
      // restricted and unrestricted case for both restrictions.
      Document paid = store( application, "Travel", "T1", "TravelPaid", "paid" );
      Document open = store( application, "Travel", "T2", "TravelPaid", "open" );
      Document receipt = store( application, "Receipt", "R1", "Travel", paid.createDocumentLink() );
      Document openReceipt = store( application, "Receipt", "R2", "Travel", open.createDocumentLink() );

      // the document the user loads says what the user may do with it
      assertEquals( AccessManager.READ, application.getDocument( paid.createDocumentLink() ).getAccess() );
      // The receipt's access is read through the access manager for the loaded document, while the
      // line above reads it from the document itself.
      assertEquals( AccessManager.READ, accessManager.getAccess( application.getDocument( receipt.createDocumentLink() ) ) );
      // Open travels and their receipts keep full DELETE access, so the restriction depends only
      // on the paid mark of the travel.
      assertEquals( AccessManager.DELETE, accessManager.getAccess( open, AccessContext.STANDARD, alice ) );
      assertEquals( AccessManager.DELETE, accessManager.getAccess( openReceipt, AccessContext.STANDARD, alice ) );
      // archiving passes the restriction; a paid mark in other case is no paid mark
      assertEquals( AccessManager.DELETE, accessManager.getAccess( paid, AccessContext.ARCHIVE, alice ) );
      assertEquals( AccessManager.DELETE, accessManager.getAccess( store( application, "Travel", "T3", "TravelPaid", "Paid" ), AccessContext.STANDARD, alice ) );
   }

   @Test
   void closedEffortSharesAndTheirDetailsAreReadOnly() throws Exception {
      accessManager.getRestrictionManager().add( new ClosedEffortShare() );
      accessManager.getRestrictionManager().add( new ClosedEffortShareDetail() );
      Application application = applicationOf( alice );
      // The state field takes the EffortShare constants, so the test follows whatever values they
      // hold.
      Document closed = store( application, "EffortShare", "E1", "EffortState", EffortShare.CLOSED );
      Document open = store( application, "EffortShare", "E2", "EffortState", EffortShare.OPEN );
      Document closedDetail = store( application, "EffortShareDetail", "D1", "EffortShare", closed.createDocumentLink() );
      Document openDetail = store( application, "EffortShareDetail", "D2", "EffortShare", open.createDocumentLink() );

      assertEquals( AccessManager.READ, accessManager.getAccess( closed, AccessContext.STANDARD, alice ) );
      // The detail is loaded again through its link before its access is read.
      assertEquals( AccessManager.READ, accessManager.getAccess( application.getDocument( closedDetail.createDocumentLink() ) ) );
      assertEquals( AccessManager.DELETE, accessManager.getAccess( open, AccessContext.STANDARD, alice ) );
      assertEquals( AccessManager.DELETE, accessManager.getAccess( openDetail, AccessContext.STANDARD, alice ) );
      // the details are found through their link to the share
      assertEquals( 1, new EffortShare( closed ).getLines().getDocumentCount() );
   }

   @Test
   void rolesFindTheirGroupAndIntroRightsMoveToTheUsersOfTheGroup() throws Exception {
      // assertSame requires that the role resolves to the very group object that setUp added under
      // the name Employee, not to a copy.
      assertSame( employees, new EmployeeRole( accessManager ).getGroup( clientId ) );
      // Two role instances must give equal role links for the same client.
      assertEquals( new EmployeeRole( accessManager ).getRoleLink( clientId ), new EmployeeRole( accessManager ).getRoleLink( clientId ) );
      // the client has no Admin group
      assertNull( new AdminRole( accessManager ).getGroup( clientId ) );

      // a right still stored under the old intro action moves to its key when the ACL is read
      Application aliceApplication = applicationOf( alice );
      // A right is granted under the old intro action and another under an action name that no
      // plugin maps; only the first is expected to move.
      aliceApplication.getActionManager().grant( ClassicIntroAcl.ACTION_SHOW_NEW, employees.getId(), (byte) 2 );
      aliceApplication.getActionManager().grant( "ShowSomethingElse", employees.getId(), (byte) 2 );
      // Reading the ACL through enabled is what triggers the move; the next line checks that the
      // old action has lost its grants.
      assertTrue( aliceApplication.getAcl().enabled( ClassicIntroAcl.SHOW_NEW, false ) );
      assertTrue( aliceApplication.getActionManager().getGrants( ClassicIntroAcl.ACTION_SHOW_NEW ).isEmpty() );
      // an action no plugin knows stays where it is
      assertFalse( aliceApplication.getActionManager().getGrants( "ShowSomethingElse" ).isEmpty() );
      AccessControlList bobsAcl = applicationOf( bob ).getAcl();
      // The second user is not in the group, so the moved right does not reach that user, and the
      // false default applies.
      assertFalse( bobsAcl.enabled( ClassicIntroAcl.SHOW_NEW, false ) );
      // a feature nobody was granted keeps its default
      assertTrue( bobsAcl.enabled( ClassicIntroAcl.SHOW_CHART, true ) );
   }

}
