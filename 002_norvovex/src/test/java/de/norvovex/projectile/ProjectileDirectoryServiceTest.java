/*
 * Tests that the directory service maps a login user to an Employee document and builds a ballot
 * name and a calendar from that employee. Each test builds its own application over a fresh
 * in-memory H2 database, stores the documents it needs and then asks the service. Users with no
 * Employee document are checked as well: the service returns null for them, and they get the bare
 * name or the standard branch office's calendar.
 */
package de.norvovex.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.WorkflowUser;

import de.norvovex.calendar.Calendar;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class ProjectileDirectoryServiceTest {

   /**
    * wraps a User as a WorkflowUser whose real user and name come from that user; the id is always
    * 1, so participants here differ only in name and real user.
    */
   private static WorkflowUser participant( final User user ) {
      return new WorkflowUser() {
         public Object getRealUser() {
            return user;
         }

         public Integer getId() {
            return Integer.valueOf( 1 );
         }

         public String getName() {
            return user.getName();
         }
      };
   }

   @Test
   void theBallotNameAddsTheEmployeeValuesMarkedForIt() throws Exception {
      Application application = new Application();
      // the nanoTime suffix gives every run its own in-memory database, so documents stored by
      // another test never show up here.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:directory" + System.nanoTime() ) );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( "alice" ) );
      employee.setValue( "Unit", new Value( "Sales" ) );
      // the property marks Unit for the ballot name; Phone gets no such property, so the expected
      // name "alice (Sales)" leaves the phone number out.
      employee.setProperty( "Unit", "ShowInBallotInitiatorName", new Value( true ) );
      employee.setValue( "Phone", new Value( "123" ) );
      employee.save();
      ProjectileDirectoryService directory = new ProjectileDirectoryService( application );

      // the User and the employee have nothing in common but the name "alice", which is also the
      // Employee key value.
      assertEquals( "alice", directory.remapUser( new User( 1, "0", "alice" ) ).stringValue( "Employee" ) );
      assertEquals( "alice (Sales)", directory.getUserNameForBallot( participant( new User( 1, "0", "alice" ) ) ) );
      // a user without an employee document has none, and the ballot shows the bare name
      assertNull( directory.remapUser( new User( 2, "0", "bob" ) ) );
      assertEquals( "bob", directory.getUserNameForBallot( participant( new User( 2, "0", "bob" ) ) ) );
   }

   /**
    * the key field carries the type's own name, so store(application, "Calendar", "Berlin",
    * "Filiale", "Berlin") saves a Calendar keyed Berlin for branch office Berlin.
    */
   private static void store( Application application, String type, String key, String field, String value ) throws Exception {
      Document document = application.create( type );
      document.setValue( type, new Value( key ) );
      document.setValue( field, new Value( value ) );
      document.save();
   }

   @Test
   void theCalendarIsThatOfTheEmployeesBranchOfficeElseTheStandardOne() throws Exception {
      // the anonymous UserApplication registers only these three component classes for this
      // application.
      Application application = new UserApplication( new User( 1, "0", "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:directory" + System.nanoTime() ) );
      // the clients datastore gets its own in-memory connection and is added both as a datastore
      // and as a component.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + System.nanoTime() ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // the Config document names Berlin as the standard branch office, which the case of bob
      // falls back to.
      store( application, "Config", "Config", "Filiale", "Berlin" );
      store( application, "Calendar", "Berlin", "Filiale", "Berlin" );
      store( application, "Calendar", "Hamburg", "Filiale", "Hamburg" );
      // alice's branch office Hamburg differs from the standard one, so the two assertions below
      // take different paths.
      store( application, "Employee", "alice", "Filiale", "Hamburg" );
      ProjectileDirectoryService directory = new ProjectileDirectoryService( application );

      assertEquals( "Hamburg", ( (Calendar) directory.getCalendar( new User( 1, "0", "alice" ) ) ).getFiliale() );
      // a user without an employee document gets the standard branch office's calendar
      assertEquals( "Berlin", ( (Calendar) directory.getCalendar( new User( 2, "0", "bob" ) ) ).getFiliale() );
   }

}
