/*
 * Checks the access rules the application server applies to documents. One in-process Server is
 * started for the whole class in a temporary application path, with user alice in the Manager
 * group and an Employee group that starts empty. Documents are stored through the server itself,
 * so the storing is not limited by rights, and read back through a UserApplication for a user; the
 * loaded document's getAccess gives that user's level. The server, its groups, its users and
 * alice's ACL are shared by all tests and keep what each test adds. For that reason, tests use
 * their own user ids and names, and unique keys built from nanoTime.
 */
package de.norvovex.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.access.unitbased.UnitBasedAccess;
import de.norvovex.access.defaults.AbstractProjectileRole;
import de.norvovex.access.defaults.AdminRole;
import de.norvovex.access.defaults.EmployeeRole;
import de.norvovex.access.defaults.InvoiceRole;
import de.norvovex.access.defaults.ManagerRole;
import de.norvovex.access.defaults.ProjectmanagerRole;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel2.constants.DocumentStatus;
import de.norvovex.projectCreation.access.ProjectCreationAcl;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.access.ProjectileWorkflowAcl;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Who may read or write which document on the application server, as its registry sets it up. */
class RestrictionsTest {

   /**
    * Static, because a single server set up in BeforeAll serves every test.
    */
   private static Server server;
   private static Application alices;
   private static Group managers;
   private static Group employees;

   @BeforeAll
   static void startServer() throws Exception {
      // The application path must be set before startServer, which reads it.
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "restrictions" ).toFile().getAbsolutePath() );
      Server.startServer();
      server = Server.getServer();
      // User and group ids across the class are distinct (31 to 39), since every user added stays
      // in the shared access manager.
      User alice = new User( 31, server.getClientId(), "alice" );
      server.getAccessManager().addUser( alice );
      managers = new Group( 32, server.getClientId(), "Manager", true );
      managers.addUser( alice );
      server.getAccessManager().addGroup( managers );
      employees = new Group( 35, server.getClientId(), "Employee", true );
      server.getAccessManager().addGroup( employees );
      // the manager's employee document (a unit manager's rule needs it)
      employee( "alice" );
      // Built after alice's employee document exists, so her application sees it.
      alices = new UserApplication( alice );
   }

   @AfterAll
   static void stopServer() {
      Server.shutdown( false );
      Server.setNull();
   }

   /** Alice's access to a stored document of the type with the field set to the value. */
   private static byte access( String type, String field, Object value ) throws Exception {
      // The key field named like the type gets a unique value, so repeated calls never collide.
      // The document is saved by the server and then loaded through alices, and the level returned
      // is the one computed for her.
      Document document = server.create( type );
      document.setValue( type, new Value( type + System.nanoTime() ) );
      document.setValue( field, value );
      document.save();
      return alices.getDocument( document.createDocumentLink() ).getAccess();
   }

   @Test
   void confirmedBilledAndSynchronisedDocumentsAreReadOnly() throws Exception {
      // An MSProjectId makes projects and jobs read-only. A job without it keeps DELETE, so the
      // rule follows the field, not the type.
      assertEquals( AccessManager.READ, access( "Project", "MSProjectId", "17" ) );
      assertEquals( AccessManager.READ, access( "Job", "MSProjectId", "18" ) );
      assertEquals( AccessManager.DELETE, access( "Job", "Job", "J1" ) );
      // Travels checked and confirmed are read-only; cleared travels are not.
      assertEquals( AccessManager.READ, access( "Travel", "TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.toString() ) );
      assertEquals( AccessManager.DELETE, access( "Travel", "TravelChecked", TravelStatus.CLEARED.toString() ) );
      assertEquals( AccessManager.READ, access( "Receipt", "DocumentChecked", DocumentStatus.CHECKED_AND_CONFIRMED.toString() ) );
      assertEquals( AccessManager.READ, access( "InvoiceHeader", "InvoiceStatus", InvoiceStatus.BILLED.getName() ) );
      assertEquals( AccessManager.DELETE, access( "InvoiceHeader", "InvoiceStatus", InvoiceStatus.NO_INVOICE.getName() ) );
      assertEquals( AccessManager.READ, access( "Contract", "ContractStatus", ContractStatus.ACCEPTED.toString() ) );
      // a status no contract has restricts nothing
      assertEquals( AccessManager.DELETE, access( "Contract", "ContractStatus", "Contract acceptd" ) );
      // archiving passes the restrictions
      Document project = server.create( "Project" );
      project.setValue( "MSProjectId", "19" );
      // The project is never saved; in the ARCHIVE context it gets DELETE although MSProjectId
      // would restrict it in STANDARD.
      assertEquals( AccessManager.DELETE, server.getAccessManager().getAccess( project, AccessContext.ARCHIVE, null ) );
   }

   /** The lines of an approved offer are read-only, and archiving passes their restriction, as that of a blocked confirmation's lines. */
   @Test
   void archivingPassesTheRestrictionOfTheLinesOfALockedHeader() throws Exception {
      Document offer = server.create( "OfferHeader" );
      offer.setValue( "OfferHeader", new Value( "O1" ) );
      offer.setValue( "OfferStatus", OfferStatus.APPROVED.toString() );
      offer.save();
      // Pairs of line type and the field linking the line to its header: OfferLine through Offer,
      // ServiceOffer through OfferHeader. Each line of the approved offer is READ in STANDARD and
      // DELETE in ARCHIVE.
      for ( String[] line : new String[][] { { "OfferLine", "Offer" }, { "ServiceOffer", "OfferHeader" } } ) {
         Document document = server.create( line[0] );
         document.setValue( line[1], new Value( offer.createDocumentLink() ) );
         assertEquals( AccessManager.READ, server.getAccessManager().getAccess( document, AccessContext.STANDARD, null ) );
         assertEquals( AccessManager.DELETE, server.getAccessManager().getAccess( document, AccessContext.ARCHIVE, null ) );
      }
      Document confirmation = server.create( "ConfirmationHeader" );
      confirmation.setValue( "ConfirmationHeader", new Value( "C1" ) );
      // For a blocked confirmation only the ARCHIVE level of its line is checked.
      confirmation.setValue( "ConfirmationStatus", ConfirmationStatus.NO_CONFIRMATION_BLOCKED.toString() );
      confirmation.save();
      Document line = server.create( "ConfirmationLine" );
      line.setValue( "Confirmation", new Value( confirmation.createDocumentLink() ) );
      assertEquals( AccessManager.DELETE, server.getAccessManager().getAccess( line, AccessContext.ARCHIVE, null ) );
   }

   /** An invoice applied for may be edited while it is checked only by a group the ACL grants it. */
   @Test
   void invoicesAppliedForAreEditedOnlyWhereTheAclGrantsIt() throws Exception {
      Document invoice = server.create( "InvoiceHeader" );
      invoice.setValue( "InvoiceHeader", new Value( "I1" ) );
      invoice.setValue( "InvoiceStatus", InvoiceStatus.APPLIED_FOR.getName() );
      invoice.save();
      // An invoice applied for is read-only to alice.
      assertEquals( AccessManager.READ, alices.getDocument( invoice.createDocumentLink() ).getAccess() );
      invoice.setValue( "EditInvoice", true );
      invoice.save();
      // the ACL's default does not grant editing
      assertEquals( AccessManager.READ, alices.getDocument( invoice.createDocumentLink() ).getAccess() );
      // The grant stays in alice's shared ACL after this test; with it, the invoice becomes DELETE
      // for her.
      alices.getAcl().grant( ProjectileWorkflowAcl.EDIT_INVOICE, managers.getId(), (byte) 2 );
      assertEquals( AccessManager.DELETE, alices.getDocument( invoice.createDocumentLink() ).getAccess() );
   }

   /**
    * The registered roles find their user group of the client (a client without it has none); a
    * right stored under an old action moves to its access key, other keys keep their default.
    */
   @Test
   void theRegisteredRolesFindTheirGroupsAndOldRightsMoveToTheirKeys() throws Exception {
      Application application = new UserApplication( server.getAccessManager().getUserByName( server.getClientId(), "alice" ) );
      // A grant stored under the old action "ProjectTemplate" makes CREATE_PROJECT enabled, and
      // afterwards the action has no grants left, so the right has moved.
      application.getActionManager().grant( "ProjectTemplate", managers.getId(), (byte) 2 );
      assertTrue( application.getAcl().enabled( ProjectCreationAcl.CREATE_PROJECT, false ) );
      assertTrue( application.getActionManager().getGrants( "ProjectTemplate" ).isEmpty() );
      // TOP_PROJECTS has no grant, so enabled returns the default passed in: false, then true.
      assertFalse( application.getAcl().enabled( ProjectileAcl.TOP_PROJECTS, false ) );
      assertTrue( application.getAcl().enabled( ProjectileAcl.TOP_PROJECTS, true ) );

      // ManagerRole and EmployeeRole resolve to the groups created in startServer; no project
      // manager group was created, so ProjectmanagerRole has none.
      assertEquals( managers, ( (AbstractProjectileRole) server.getComponentOfType( ManagerRole.class ) ).getGroup( server.getClientId() ) );
      assertEquals( employees, ( (AbstractProjectileRole) server.getComponentOfType( EmployeeRole.class ) ).getGroup( server.getClientId() ) );
      assertNull( ( (AbstractProjectileRole) server.getComponentOfType( ProjectmanagerRole.class ) ).getGroup( server.getClientId() ) );
      // the installation's administrator holds the Admin role
      for ( Class<?> role : new Class<?>[] { AdminRole.class, InvoiceRole.class } ) {
         // The admin user is not created here; the assertion expects the installation to provide
         // it and to put it in the groups of both roles.
         assertTrue( ( (AbstractProjectileRole) server.getComponentOfType( role ) ).getGroup( server.getClientId() ).getUsers()
            .contains( server.getAccessManager().getUserByName( server.getClientId(), "admin" ).getId() ) );
      }
   }

   /**
    * Stores a document of the type with a unique key, linked to the employee through its Employee
    * field.
    */
   private static Document owned( String type, Document employee ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( type + System.nanoTime() ) );
      document.setValue( "Employee", employee.createDocumentLink() );
      document.save();
      return document;
   }

   private static Document employee( String key ) throws Exception {
      Document employee = server.create( "Employee" );
      employee.setValue( "Employee", new Value( key ) );
      employee.save();
      return employee;
   }

   /**
    * A unit with one manager, one member and at most one subunit, saved through the server.
    */
   private static Document unit( String key, Document manager, Document member, Document subunit ) throws Exception {
      Document unit = server.create( "Unit" );
      unit.setValue( "Unit", new Value( key ) );
      unit.collectionValue( "UnitMembers" ).add( member.createDocumentLink() );
      unit.collectionValue( "UnitManagers" ).add( manager.createDocumentLink() );
      if ( subunit != null ) {
         unit.collectionValue( "Subunits" ).add( subunit.createDocumentLink() );
      }
      unit.save();
      return unit;
   }

   /** A stored document of the type and employee with individual rights (none for anybody but its owner, who has none yet). */
   private static DocumentLink ownedWithRights( String type, Document employee ) throws Exception {
      Document document = owned( type, employee );
      document.getAccessRights().setOthersAccess( AccessManager.NONE );
      return document.createDocumentLink();
   }

   /**
    * By the installation's access configuration an employee writes her own jobs and travels, a unit
    * manager reads the documents of the members of the unit and its subunits; a user without an
    * employee document gets no owner rules. Project managers get the contracts of their projects.
    */
   @Test
   void ownersAndUnitManagersGetTheDocumentsOfTheirEmployees() throws Exception {
      Document own = employee( "gina" );
      Document carl = employee( "carl" );
      Document dora = employee( "dora" );
      // U1 is managed by gina, has carl as member and U2 as subunit; U2 is managed by uma and has
      // dora as member.
      unit( "U1", own, carl, unit( "U2", employee( "uma" ), dora, null ) );
      User gina = new User( 36, server.getClientId(), "gina" );
      User ivo = new User( 37, server.getClientId(), "ivo" );
      // Both join the Employee group; only gina has an employee document and only she manages a
      // unit.
      for ( User user : new User[] { gina, ivo } ) {
         server.getAccessManager().addUser( user );
         employees.addUser( user );
      }
      managers.addUser( gina );
      Application ginas = new UserApplication( gina );

      // Her own job and travel are WRITE, carl's job through U1 is READ, and dora's receipt
      // through subunit U2 is READ.
      assertEquals( AccessManager.WRITE, ginas.getDocument( ownedWithRights( "Job", own ) ).getAccess() );
      assertEquals( AccessManager.WRITE, ginas.getDocument( ownedWithRights( "Travel", own ) ).getAccess() );
      assertEquals( AccessManager.READ, ginas.getDocument( ownedWithRights( "Job", carl ) ).getAccess() );
      assertEquals( AccessManager.READ, ginas.getDocument( ownedWithRights( "Receipt", dora ) ).getAccess() );
      Document hal = employee( "hal" );
      // hal is in no unit, so both gina and ivo, who has no employee document, are refused with an
      // AccessException.
      assertThrows( AccessException.class, () -> ginas.getDocument( ownedWithRights( "Job", hal ) ) );
      assertThrows( AccessException.class, () -> new UserApplication( ivo ).getDocument( ownedWithRights( "Job", hal ) ) );

      UnitAccessManager unitAccess = new UnitAccessManager( ginas );
      // the project managers of a contract's project get the contract
      for ( Document manager : new Document[] { own, carl } ) {
         Document project = owned( "Project", manager );
         project.collectionValue( "ProjectManagers" ).add( manager.createDocumentLink() );
         project.save();
         Document contract = owned( "Contract", manager );
         contract.setValue( "Project", project.createDocumentLink() );
         contract.save();
         // ProjectManagerAccessContract yields the level given to its constructor when gina
         // manages the contract's project, and 0 for carl's project.
         assertEquals( manager == own ? AccessManager.WRITE : 0,
            new ProjectManagerAccessContract( AccessManager.WRITE ).evaluate( ginas.load( contract.createDocumentLink() ) ) );
      }
      // her own travel and documents of other types are not the unit's
      assertEquals( 0, unitAccess.evaluate( ginas.load( owned( "Travel", own ).createDocumentLink() ) ) );
      // carl is in gina's unit, yet the unit rule gives 0 for a Project, since it does not cover
      // that type.
      assertEquals( 0, unitAccess.evaluate( ginas.load( owned( "Project", carl ).createDocumentLink() ) ) );
   }

   /**
    * A save needs write access to the stored document: the unit manager who reads a member's travel
    * is refused, the travel's employee saves it.
    */
   @Test
   void onlyAUserWhoMayWriteADocumentSavesIt() throws Exception {
      Document lea = employee( "lea" );
      Document max = employee( "max" );
      // lea manages U5 with member max; U6 only fills the subunit slot.
      unit( "U5", lea, max, unit( "U6", employee( "ola" ), employee( "nia" ), null ) );
      User leas = new User( 38, server.getClientId(), "lea" );
      User maxs = new User( 39, server.getClientId(), "max" );
      for ( User user : new User[] { leas, maxs } ) {
         server.getAccessManager().addUser( user );
         employees.addUser( user );
      }
      managers.addUser( leas );
      DocumentLink travel = ownedWithRights( "Travel", max );

      Document read = new UserApplication( leas ).getDocument( travel );
      read.setValue( "Description", new Value( "Lea's" ) );
      // lea may read max's travel through her unit and change it in memory, but the save is
      // refused.
      assertThrows( AccessException.class, read::save );
      Document own = new UserApplication( maxs ).getDocument( travel );
      own.setValue( "Description", new Value( "Max's" ) );
      // max, the travel's employee, may save, and server.load confirms the stored text.
      own.save();
      assertEquals( "Max's", server.load( travel ).stringValue( "Description" ) );
   }

   /**
    * Where unit based access is configured, a manager of a relevant unit may add jobs only to the
    * projects she already works in, and the projects of the relevant units and their subunits are
    * restricted.
    */
   @Test
   void unitBasedAccessRestrictsTheManagersOfTheConfiguredUnits() throws Exception {
      Document bea = employee( "bea" );
      server.getAccessManager().addUser( new User( 33, server.getClientId(), "bea" ) );
      Document sub = unit( "S1", employee( "sam" ), employee( "erik" ), null );
      Document top = unit( "T1", bea, employee( "finn" ), sub );
      // Configuration for unit based access, active, with T1 as relevant unit for both employees
      // and projects; S1 counts through being T1's subunit.
      Document config = server.create( "Clients", "UnitBasedAccess" );
      config.setValue( "UnitBasedAccess", new Value( "Default" ) );
      config.setValue( "Active", true );
      ValueList units = new ValueList();
      units.add( new Value( top.createDocumentLink() ) );
      config.setValue( "RelevantEmployeeUnits", units );
      config.setValue( "RelevantProjectUnits", units );
      config.save();

      Application beas = new UserApplication( server.getAccessManager().getUserByName( server.getClientId(), "bea" ) );
      // Three projects of bea: one in S1 with a job of hers, one in T1, one without a unit.
      // mayAddJob is true only for the one where she already has a job. Any project with one of
      // these units is restricted, and the one without a unit is not.
      for ( Document unit : new Document[] { sub, top, null } ) {
         Document project = owned( "Project", bea );
         project.setValue( "Unit", unit == null ? null : unit.createDocumentLink() );
         if ( unit == sub ) {
            project.collectionValue( "Jobs" ).add( owned( "Job", bea ).createDocumentLink() );
         }
         project.save();
         Document loaded = beas.load( project.createDocumentLink() );
         assertEquals( unit == sub, UnitBasedAccess.mayAddJob( loaded ) );
         assertEquals( unit != null, UnitBasedAccess.getInstance( beas ).isRestrictedProject( loaded ) );
      }
      // a member of the unit who manages none is no restricted manager
      User finn = new User( 34, server.getClientId(), "finn" );
      server.getAccessManager().addUser( finn );
      assertFalse( UnitBasedAccess.getInstance( new UserApplication( finn ) ).isRestrictedUnitManager() );
      assertTrue( UnitBasedAccess.getInstance( new UserApplication( finn ) ).isRestrictedUnitMember() );
   }
}
