/*
 * Books one supplement's times twice through SupplementUtils.bookTimes, first with the last flag
 * false and then true, against a fresh in-memory H2 datastore. It then checks every stored
 * EmployeeTimeAccountChange. The test expects four changes, all linked to the employee. On each
 * account the amounts are expected to cancel to zero. The supplement is also expected to carry a
 * BookingTransfer whose amount is -2.5, plus a CBookingTransfer2 value.
 */
package de.norvovex.pmkernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SupplementUtilsTest {

   @Test
   void paidOffTimeIsMovedBetweenTheTimeAccountsAndCancelledBack() throws Exception {
      // The anonymous Application registers no component classes and has no parent; the datastore
      // added next gives it storage.
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // System.nanoTime() in the H2 URL gives each run its own in-memory database, so documents
      // from earlier runs are not seen.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:supplement" + System.nanoTime() ) );
      Document employee = new Document( application );
      employee.setType( "Employee" );
      employee.setValue( "Employee", new Value( "E1" ) );
      employee.save();
      // The supplement is never saved; the assertions at the end read BookingTransfer and
      // CBookingTransfer2 from this in-memory instance.
      Document supplement = new Document( application );
      supplement.setType( "Supplement" );
      supplement.setValue( "Supplement", new Value( "S1" ) );

      SupplementUtils.bookTimes( application, employee, supplement, 2.5, 0.0, new DateTime(), false );
      SupplementUtils.bookTimes( application, employee, supplement, 2.5, 0.0, new DateTime(), true );

      double flexible = 0.0;
      double paidOff = 0.0;
      int count = 0;
      for( Document change : application.performQuery( Query.create( false, "EmployeeTimeAccountChange" ) ) ) {
         count++;
         assertEquals( employee.createDocumentLink(), change.documentLinkValue( "Employee" ) );
         // Every change whose type is not "Flexible Time" is summed into paidOff, so any third
         // account type would land there too.
         if( "Flexible Time".equals( change.stringValue( "EmployeeTimeAccountChangeType" ) ) ) {
            flexible += change.doubleValue( "Amount" );
         } else {
            paidOff += change.doubleValue( "Amount" );
         }
      }
      // Two calls of 2.5 each give four changes; expecting both sums to be zero means the second
      // call books the first one's amounts back with the opposite sign.
      assertEquals( 4, count );
      assertEquals( 0.0, flexible, 1e-9 );
      assertEquals( 0.0, paidOff, 1e-9 );
      assertEquals( -2.5, application.load( supplement.documentLinkValue( "BookingTransfer" ) ).doubleValue( "Amount" ), 1e-9 );
      assertTrue( supplement.hasValue( "CBookingTransfer2" ) );
   }
}
