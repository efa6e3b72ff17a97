/*
 * Moves flexible time to the overtime account twice through Employee.transferTimes and books a
 * third amount off with no target account, all in an in-memory H2 datastore. It then checks the
 * overtime balance on two days and what calculateOvertime returns. It also sums the changes on the
 * flexible time account and expects calculateOvertime to reject a null date with
 * InvalidDateException.
 */
package de.norvovex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.util.InvalidDateException;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TimeAccountTransferTest {

   /**
    * Months are passed as Calendar constants, which count from zero.
    */
   private static DateTime day( int year, int month, int day ) {
      return new DateTime( year, month, day );
   }

   /**
    * Adds up the Amount of every change, with signs as stored.
    */
   private static double sum( Iterable<Document> changes ) {
      double sum = 0;
      for ( Document change : changes ) {
         sum += change.doubleValue( "Amount" );
      }
      return sum;
   }

   /**
    * Flexible time moved to the overtime account (as the overtime confirmation books it) is on the
    * overtime account from its booking day; what was booked after the last overtime booking of the
    * employee is what a time account report adds.
    */
   @Test
   void flexibleTimeMovedToOvertimeIsBookedOnBothAccounts() throws Exception {
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:timeaccounts" + System.nanoTime() ) );
      Document employeeDocument = new Document( application );
      employeeDocument.setType( "Employee" );
      employeeDocument.setValue( "Employee", new Value( "E1" ) );
      // DateEntryOvertime 2020-02-01 lies between the January and the February transfer.
      employeeDocument.setValue( "DateEntryOvertime", day( 2020, Calendar.FEBRUARY, 1 ) );
      employeeDocument.save();
      Employee employee = new Employee( employeeDocument );

      Employee.transferTimes( "Flexible Time", "OverTime", 5, "January", day( 2020, Calendar.JANUARY, 31 ), employee );
      Employee.transferTimes( "Flexible Time", "OverTime", 3, "February", day( 2020, Calendar.FEBRUARY, 29 ), employee );
      // booked off only: no target account
      Employee.transferTimes( "Flexible Time", null, 2, "above the limit", day( 2020, Calendar.FEBRUARY, 29 ), employee );

      // getOverTime on 2020-02-29 gives 5, leaving out the 3 booked that same day; on 2020-03-01
      // it gives 5 + 3 = 8.
      assertEquals( 5, Employee.getOverTime( employee, day( 2020, Calendar.FEBRUARY, 29 ) ), 1e-9 );
      assertEquals( 8, Employee.getOverTime( employee, day( 2020, Calendar.MARCH, 1 ) ), 1e-9 );
      // calculateOvertime is expected to return changes summing to 3, the February transfer, and
      // not the 5 of January.
      assertEquals( 3, sum( employee.calculateOvertime( day( 2020, Calendar.MARCH, 1 ), true ) ), 1e-9 );

      Query flexible = Query.create( false, "EmployeeTimeAccountChange" );
      flexible.add( Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
      // The flexible account loses 5 + 3 + 2 = 10, including the amount booked off with no target
      // account.
      assertEquals( -10, sum( application.performQuery( flexible ) ), 1e-9 );

      // A null date is rejected with InvalidDateException.
      assertThrows( InvalidDateException.class, () -> employee.calculateOvertime( null, true ) );
   }

}
