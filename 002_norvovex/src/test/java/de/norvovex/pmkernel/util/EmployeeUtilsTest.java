/*
 * Stores employees in an in-memory H2 datastore and checks initials built from first name and
 * name. It also checks the tracking span of an employee: the earliest and latest dates of the time
 * bits that link to that employee. Time bits are stored out of date order, and a second employee's
 * bit lies later than all of Anna's.
 */
package de.norvovex.pmkernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class EmployeeUtilsTest {

   private Application application;

   /**
    * FirstName is left unset when null; Name is always set.
    */
   private Document employee( String key, String firstName, String name ) throws Exception {
      Document employee = new Document( application );
      employee.setType( "Employee" );
      employee.setValue( "Employee", new Value( key ) );
      if( firstName != null ) {
         employee.setValue( "FirstName", new Value( firstName ) );
      }
      employee.setValue( "Name", new Value( name ) );
      employee.save();
      return employee;
   }

   /**
    * A bit carries only its key, employee link and date, with no time values.
    */
   private void track( String key, Document employee, long time ) throws Exception {
      Document bit = new Document( application );
      bit.setType( "TimeBit" );
      bit.setValue( "TimeBit", new Value( key ) );
      bit.setValue( "Employee", new Value( employee.createDocumentLink() ) );
      bit.setValue( "Date", new Value( new DateTime( new Date( time ) ) ) );
      bit.save();
   }

   @Test
   void initialsAndTrackingSpanOfEmployees() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:emp" + System.nanoTime() ) );

      Document anna = employee( "E1", "Anna", "Berg" );
      Document otto = employee( "E2", "Otto", "Kern" );
      // the harmless mistake: no first name, the initials come from the name alone
      Document nameOnly = employee( "E3", null, "Lutz" );

      assertEquals( "AB", EmployeeUtils.getInitials( anna ) );
      // With 1 as second argument, one more letter of the name follows: Anna Berg gives ABE.
      assertEquals( "ABE", EmployeeUtils.getInitials( anna, 1 ) );
      assertEquals( "L", EmployeeUtils.getInitials( nameOnly ) );

      // Saved in the order 5,000,000, 1,000,000 and 3,000,000 ms since the epoch.
      track( "T1", anna, 5000000L );
      track( "T2", anna, 1000000L );
      track( "T3", anna, 3000000L );
      track( "T4", otto, 9000000L );

      // The start is the smallest date, 1,000,000, whatever the save order; Otto's later bit does
      // not move Anna's end.
      assertEquals( new Date( 1000000L ), EmployeeUtils.getTrackingDocumentsStart( anna ).getTime() );
      assertEquals( new Date( 5000000L ), EmployeeUtils.getTrackingDocumentsEnd( anna ).getTime() );
      // An employee with no time bits has no start.
      assertNull( EmployeeUtils.getTrackingDocumentsStart( nameOnly ) );
   }

}
