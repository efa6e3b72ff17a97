/*
 * Tests the Employee helper over documents in an in-memory H2 datastore that each test builds for
 * itself. The first test links an employee to three EmployeeContract documents, one of them
 * deleted. It checks which contract covers a given day and which one follows a day. It also checks
 * that the transaction's EmployeeContractCache keeps answering after the Contracts list changes.
 * The other two tests set DateEntry and DateEntryFlexibleTime and count the entries
 * calculateFlexibleTime returns for 2020-02-01.
 */
package de.norvovex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class EmployeeTest {

   private Application application;

   /**
    * SimpleDateFormat is built without a time zone, so text is parsed in the JVM default zone;
    * hours and minutes are kept so time-of-day cases can be written.
    */
   private static Date date( String text ) throws Exception {
      return new SimpleDateFormat( "yyyy-MM-dd HH:mm" ).parse( text );
   }

   /**
    * A null end leaves ContractEnd unset, which gives the open-ended contract used for the 2024
    * lookup.
    */
   private Document contract( String key, String begin, String end ) throws Exception {
      Document contract = new Document( application );
      contract.setType( "EmployeeContract" );
      contract.setValue( "EmployeeContract", new Value( key ) );
      contract.setValue( "ContractBegin", new Value( date( begin ) ) );
      if( end != null ) {
         contract.setValue( "ContractEnd", new Value( date( end ) ) );
      }
      contract.save();
      return contract;
   }

   @Test
   void contractsOfAStoredEmployeeAreFoundByDay() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:employee" + System.nanoTime() ) );

      // C1 runs from January to 2020-03-31, C2 starts the next day with no end, and C3 lies in
      // 2019 and is deleted below so only its link stays.
      Document first = contract( "C1", "2020-01-01 00:00", "2020-03-31 00:00" );
      Document second = contract( "C2", "2020-04-01 00:00", null );
      Document gone = contract( "C3", "2019-01-01 00:00", "2019-12-31 00:00" );
      DocumentLink goneLink = gone.createDocumentLink();
      gone.delete();

      // The Contracts list is given as C2, deleted C3, C1, which is not date order, yet the
      // lookups below still expect C1 for March.
      Document employee = new Document( application );
      employee.setType( "Employee" );
      employee.setValue( "Employee", new Value( "E1" ) );
      // the harmless mistake: a contract link that no longer resolves is skipped
      employee.setValue( "Contracts", new Value( Arrays.asList( new Object[] {
         second.createDocumentLink(), goneLink, first.createDocumentLink() } ) ) );
      employee.save();

      Employee employeeUtil = new Employee( application.load( employee.createDocumentLink() ) );
      // Two of the three links resolve, so the count is 2.
      assertEquals( 2, employeeUtil.getContracts().getDocumentCount() );
      // the last day of a contract still belongs to it, whatever the time of day
      assertEquals( "C1", employeeUtil.getContract( new DateTime( date( "2020-03-31 17:00" ) ) ).getKeyValue().stringValue() );
      // 2024-06-01 falls in C2 because C2 has no end date.
      assertEquals( "C2", employeeUtil.getContract( new DateTime( date( "2024-06-01 08:00" ) ) ).getKeyValue().stringValue() );
      // 2019 is covered only by the deleted C3, so no contract is found.
      assertNull( employeeUtil.getContract( new DateTime( date( "2019-06-01 08:00" ) ) ) );
      // From C1's last day the next contract is C2; from C2's own begin day null is expected, so a
      // contract starting on the given day does not count as after it.
      assertEquals( "C2", employeeUtil.getContractAfter( new DateTime( date( "2020-03-31 00:00" ) ) ).getKeyValue().stringValue() );
      assertNull( employeeUtil.getContractAfter( new DateTime( date( "2020-04-01 00:00" ) ) ) );

      // the transaction's contract cache answers from the contracts it loaded first
      EmployeeContractCache cache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
      assertEquals( "C1", Employee.getContractFromCache( cache, employeeUtil, new DateTime( date( "2020-02-01 12:00" ) ) ).getKeyValue().stringValue() );
      // Only the in-memory document is changed here and nothing is saved; the cache is expected to
      // stay the same object for this transaction.
      employeeUtil.getBobData().setValue( "Contracts", new Value( Arrays.asList( new Object[] { second.createDocumentLink() } ) ) );
      assertEquals( cache, EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() ) );
      assertEquals( "C1", Employee.getContractFromCache( cache, employeeUtil, new DateTime( date( "2020-02-01 12:00" ) ) ).getKeyValue().stringValue() );
      // The deleted C3 was never in the cache either, so 2019 still yields null.
      assertNull( Employee.getContractFromCache( cache, employeeUtil, new DateTime( date( "2019-06-01 08:00" ) ) ) );
   }


   /** Flexible time booked up to the day before the date is not calculated and booked again. */
   @Test
   void flexibleTimeBookedUpToTheDayBeforeIsNotCalculatedAgain() throws Exception {
      // The URL prefix differs per test, and nanoTime keeps each database separate from the
      // earlier tests.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:g6employee" + System.nanoTime() ) );
      Document employee = new Document( application );
      employee.setType( "Employee" );
      employee.setValue( "Employee", new Value( "g6E1" ) );
      employee.setValue( "DateEntry", new Value( date( "2020-01-01 00:00" ) ) );
      // Booked up to 2020-01-31, exactly the day before the 2020-02-01 asked for below, so no
      // entries are expected.
      employee.setValue( "DateEntryFlexibleTime", new Value( date( "2020-01-31 00:00" ) ) );
      employee.save();
      assertEquals( 0, new Employee( employee ).calculateFlexibleTime( new DateTime( date( "2020-02-01 00:00" ) ), false ).size() );
   }

   /** Flexible time booked past the date is calculated from the entry day, as callers drop the stored balance. */
   @Test
   void flexibleTimeBookedPastTheDateIsCalculatedFromTheEntryDay() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:c3employee" + System.nanoTime() ) );
      Document employee = new Document( application );
      employee.setType( "Employee" );
      employee.setValue( "Employee", new Value( "c3E1" ) );
      employee.setValue( "DateEntry", new Value( date( "2020-01-01 00:00" ) ) );
      // 2020-02-15 lies after the 2020-02-01 asked for, and one entry is expected, reckoned from
      // DateEntry 2020-01-01.
      employee.setValue( "DateEntryFlexibleTime", new Value( date( "2020-02-15 00:00" ) ) );
      employee.save();
      assertEquals( 1, new Employee( employee ).calculateFlexibleTime( new DateTime( date( "2020-02-01 00:00" ) ), false ).size() );
   }

}
