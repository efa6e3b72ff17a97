/*
 * Tests SetTTConfirmationDateInEmployee.setDate against an in-memory H2 datastore. An anonymous
 * DirectoryService maps every user to one fixed employee record, so each setDate call works on
 * that employee. An employee whose confirmation date is a year old must end up with a later date.
 * An employee stored without a date must stay without one.
 */
package de.norvovex.workflow.base.function;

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
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Date;

import org.junit.jupiter.api.Test;

class SetTTConfirmationDateInEmployeeTest {

   /** Maps the one user to the given employee record, as the product's directory service does. */
   private static DirectoryService directoryOf( final Document employee ) {
      // Only remapUser returns a record, the same employee for any user; getUser, getProperty and
      // getUserIdForExternalId return null, and both mail checks allow mail.
      return new DirectoryService() {
         public User getUser( String clientId, Object userObject ) {
            return null;
         }

         public Document remapUser( User user ) {
            return employee;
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
   }

   /**
    * The confirmation date is written only for a non-null date, so passing null saves an employee
    * whose "ConfirmationDate" has no value.
    */
   private static Document storeEmployee( Application application, String key, Date confirmed ) throws Exception {
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( key ) );
      if( confirmed != null ) {
         employee.setValue( "ConfirmationDate", new Value( new DateTime( confirmed ) ) );
      }
      employee.save();
      return employee;
   }

   @Test
   void aConfirmedTimeTrackingMovesTheStoredConfirmationDateOfAnEmployeeThatHasOne() throws Exception {
      // System.nanoTime in the client id and in the H2 URL gives each run its own client and its
      // own in-memory database.
      User alice = new User( 1, "tt" + System.nanoTime(), "alice" );
      Application application = new UserApplication( alice );
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:tt" + System.nanoTime() ) );
      // This is 365 days of milliseconds before now. The 365L keeps the product in long
      // arithmetic, because 365 * 24 * 3600 * 1000 = 31,536,000,000 would overflow an int.
      Date lastYear = new Date( System.currentTimeMillis() - 365L * 24 * 3600 * 1000 );

      Document confirmedBefore = storeEmployee( application, "alice", lastYear );
      SetTTConfirmationDateInEmployee.setDate( application, new BsmWorkflowUser( alice ),
         directoryOf( confirmedBefore ) );
      // Reloads the employee through its link, so the check sees what setDate saved rather than
      // the instance held in memory.
      Date stored = application.load( confirmedBefore.createDocumentLink() ).dateValue( "ConfirmationDate" ).getTime();
      assertTrue( stored.after( lastYear ) );

      // an employee never confirmed before is left without a date
      Document neverConfirmed = storeEmployee( application, "bob", null );
      SetTTConfirmationDateInEmployee.setDate( application, new BsmWorkflowUser( alice ),
         directoryOf( neverConfirmed ) );
      // The record is read back from the datastore, so hasValue shows that setDate saved no date
      // for an employee that had none.
      assertFalse( application.load( neverConfirmed.createDocumentLink() ).hasValue( "ConfirmationDate" ) );
   }
}
