package de.norvovex.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.WorkflowUser;

import org.junit.jupiter.api.Test;

class ProjectileDirectoryServiceTest {

   /**
    * A participant for the given user; the id is always 1 and the name is the user's name.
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
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:directory" + System.nanoTime() ) );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( "alice" ) );
      employee.setValue( "Unit", new Value( "Sales" ) );
      // Only values marked with ShowInBallotInitiatorName go into the ballot name; Phone has no
      // mark and is left out, giving "alice (Sales)".
      employee.setProperty( "Unit", "ShowInBallotInitiatorName", new Value( true ) );
      employee.setValue( "Phone", new Value( "123" ) );
      employee.save();
      ProjectileDirectoryService directory = new ProjectileDirectoryService( application );

      // The user is mapped to the Employee whose key equals the user name.
      assertEquals( "alice", directory.remapUser( new User( 1, "0", "alice" ) ).stringValue( "Employee" ) );
      assertEquals( "alice (Sales)", directory.getUserNameForBallot( participant( new User( 1, "0", "alice" ) ) ) );
      // a user without an employee document has none
      assertNull( directory.remapUser( new User( 2, "0", "bob" ) ) );
   }

}
