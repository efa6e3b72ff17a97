/*
 * Checks how RoleBasedTTConfigAdapter picks a user's time tracker configuration, and how a new
 * role configuration starts. The first test stores a master configuration and two role
 * configurations in in-memory H2 stores. It registers a manager in group 771 and an employee in
 * group 772 with the access manager. The manager must get the Managers configuration laid over the
 * master, while the employee, whose group has no configuration, gets the master. The second test
 * starts a full server, changes its master configuration and creates a role configuration through
 * CreateRoleBasedConfig in a web application.
 */
package de.norvovex.tracking_2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.RealmWorld;

import de.norvovex.projectile.ProjectileConfigRealm;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * Each user tracks times by the time tracker configuration of the role, laid over the master
 * configuration.
 */
class RoleBasedTTConfigAdapterTest {

   /**
    * Stores a configuration with name in both TimeTracker and Name. Only the master, whose role is
    * null, sets DayListHeight to 12, so a role configuration that shows 12 must take it from the
    * master.
    */
   private static void config( Application application, String name, String role, boolean allowFutureTracking ) throws Exception {
      Document config = application.create( "Clients", "TimeTracker" );
      config.setValue( "TimeTracker", new Value( name ) );
      config.setValue( "Name", new Value( name ) );
      if( role != null ) {
         config.setValue( "Role", new Value( role ) );
      }
      else {
         config.setValue( "DayListHeight", new Value( 12 ) );
      }
      config.setValue( "AllowFutureTracking", new Value( allowFutureTracking ) );
      config.save();
   }

   @Test
   void theConfigurationOfTheUsersRoleIsLaidOverTheMaster() throws Exception {
      long run = System.nanoTime();
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:roles" + run ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:rolesclients" + run ) );
      application.addDatastore( clients );
      config( application, "Default", null, false );
      // The role names group 771 by its number after Rights/Group/; that is the group the manager
      // joins below.
      config( application, "Managers", "Rights/Group/771", true );
      // a configuration whose role names no group is passed over
      config( application, "Broken", "Rights/Group/no-number", true );

      AccessManager accessManager = application.getAccessManager();
      User manager = new User( Integer.valueOf( 761 ), application.getClientId(), "manager761" );
      User employee = new User( Integer.valueOf( 762 ), application.getClientId(), "employee762" );
      accessManager.addUser( manager );
      accessManager.addUser( employee );
      // Group 771 holds only the manager; group 772 holds the employee, and no stored
      // configuration names it as a role.
      Group managers = new Group( Integer.valueOf( 771 ), application.getClientId(), "Manager771", true );
      managers.addUser( manager );
      accessManager.addGroup( managers );
      Group employees = new Group( Integer.valueOf( 772 ), application.getClientId(), "Employee772", true );
      employees.addUser( employee );
      accessManager.addGroup( employees );
      ProjectileConfigRealm realm = new ProjectileConfigRealm( clients, new RealmWorld() );

      RoleBasedTTConfigAdapter managersAdapter = new RoleBasedTTConfigAdapter( manager, realm, accessManager, application );
      assertEquals( "Managers", managersAdapter.findRoleConfig( manager ).getName() );
      // AllowFutureTracking is true only in the role configuration; the master sets it false.
      assertTrue( managersAdapter.getConfig().getAllowFutureTracking() );
      // what the role's configuration does not set comes from the master
      assertEquals( 12, managersAdapter.getConfig().getDayListHeight() );

      RoleBasedTTConfigAdapter employeesAdapter = new RoleBasedTTConfigAdapter( employee, realm, accessManager, application );
      // No configuration names group 772, so no role configuration is found and getConfig falls
      // back to the master Default with AllowFutureTracking false.
      assertEquals( null, employeesAdapter.findRoleConfig( employee ) );
      assertFalse( employeesAdapter.getConfig().getAllowFutureTracking() );
      assertEquals( "Default", employeesAdapter.getConfig().getName() );
   }

   /**
    * On the shipped installation a new role based configuration, made in the web GUI, starts as a
    * copy of the master's settings under no name.
    */
   @Test
   void aNewRoleConfigurationCopiesTheMaster() throws Exception {
      // A full server in a fresh temporary directory; stopServer runs in finally, so a failed
      // assertion does not leave it running.
      de.norvovex.builder.ProjectileRunner runner =
         new de.norvovex.builder.ProjectileRunner( java.nio.file.Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         ClientsDatastore clients = com.cyteto.v20.application.Server.getServer().getComponentOfType( ClientsDatastore.class );
         Document master = clients.getConfigDocument( "TimeTracker", "Default" );
         // Both master values are changed and saved before the role configuration is created, so
         // the copy must carry them.
         master.setValue( "DayListHeight", new Value( 12 ) );
         master.setValue( "AllowFutureTracking", new Value( true ) );
         master.save();
         com.cyteto.v20.application.WebBasedApplication web = new com.cyteto.v20.application.WebBasedApplication();
         // Only the constructor runs; the new configuration is then read from the web
         // application's current document.
         new CreateRoleBasedConfig( web, clients );
         Document child = web.getCurrentDocument();
         assertEquals( 12, child.intValue( "DayListHeight" ) );
         assertTrue( child.booleanValue( "AllowFutureTracking" ) );
         assertEquals( "", child.stringValue( "Name" ) );
      } finally {
         runner.stopServer();
      }
   }

}
