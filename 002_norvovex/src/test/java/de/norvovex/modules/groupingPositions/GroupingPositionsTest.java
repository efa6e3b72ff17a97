/*
 * Checks the sums that a grouping position gets when it is saved. The listeners come from the
 * package registered in setUp, and the tests run on a bare Application with an in-memory H2
 * datastore. groupingPosition saves one invoice line per hours/amount pair and a position linking
 * them, then reloads the position. The tests read its totals and unit price. unbindListeners
 * resets the registry after all tests, so the registered package does not carry into other
 * classes.
 */
package de.norvovex.modules.groupingPositions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A grouping position of an invoice sums its lines when it is stored (its template listener).
 */
class GroupingPositionsTest {

   /**
    * Built once for all tests in this class, so their lines and positions accumulate in one
    * datastore.
    */
   private static Application application;

   @BeforeAll
   static void setUp() throws Exception {
      // The anonymous subclass registers no component classes and has no parent. Only the
      // datastore and listeners added below exist.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // An H2 "mem:" database lives only inside this JVM. The nanoTime suffix gives each run its
      // own database name.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:grouping" + System.nanoTime() ) );
      TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
   }

   /**
    * Arguments come in pairs: hours at even indexes, the external amount after them. An odd count
    * throws at i + 1. For example, (3, 300, 5, 700) makes a 3 h / 300 line and a 5 h / 700 line.
    */
   private static Document groupingPosition( boolean lumpSum, double... hoursAndAmounts ) throws Exception {
      List<Object> links = new ArrayList<Object>();
      for( int i = 0; i < hoursAndAmounts.length; i += 2 ) {
         Document line = new Document( application );
         line.setType( "InvoiceLine" );
         line.setValue( "Hours", new Value( hoursAndAmounts[i] ) );
         line.setValue( "AmountExternal", new Value( hoursAndAmounts[i + 1] ) );
         // The internal amount is half the external one, so the expected internal sum is half the
         // external sum.
         line.setValue( "AmountInternal", new Value( hoursAndAmounts[i + 1] / 2 ) );
         line.save();
         links.add( line.createDocumentLink() );
      }
      Document position = new Document( application );
      position.setType( "InvoiceGroupingPosition" );
      position.setValue( "InvoiceLines", new Value( links ) );
      // UnitPrice starts at 0.0. The tests expect saving to replace it with a computed price, or
      // with null when there are no hours.
      position.setValue( "UnitPrice", new Value( 0.0 ) );
      position.setValue( GroupingPositionsUtils.HOURS_IS_EQUAL_ONE_FIELD, new Value( lumpSum ) );
      position.save();
      // The position is reloaded, so the asserts read the stored values rather than the object
      // built here.
      return application.load( position.createDocumentLink() );
   }

   @Test
   void storingSumsTheLinesAndPricesPerHour() throws Exception {
      // Hours 3 + 5 = 8, external 300 + 700 = 1000, internal 500, unit price 1000 / 8 = 125.
      Document position = groupingPosition( false, 3, 300, 5, 700 );
      assertEquals( 8.0, position.doubleValue( "Hours" ), 1e-9 );
      assertEquals( 1000.0, position.doubleValue( "AmountExternal" ), 1e-9 );
      assertEquals( 500.0, position.doubleValue( "AmountInternal" ), 1e-9 );
      assertEquals( 125.0, position.doubleValue( "UnitPrice" ), 1e-9 );
   }

   @Test
   void aLumpSumCountsAsOneHourAndLinesWithoutHoursLeaveNoUnitPrice() throws Exception {
      // A lump sum counts as one hour whatever the lines hold, so the unit price is the whole sum,
      // 150 + 250 = 400.
      Document lumpSum = groupingPosition( true, 2, 150, 4, 250 );
      assertEquals( 1.0, lumpSum.doubleValue( "Hours" ), 1e-9 );
      assertEquals( 400.0, lumpSum.doubleValue( "UnitPrice" ), 1e-9 );

      // The lines have zero hours, so the external amounts still sum to 100, but no unit price is
      // computed and UnitPrice is null.
      Document noHours = groupingPosition( false, 0, 90, 0, 10 );
      assertEquals( 100.0, noHours.doubleValue( "AmountExternal" ), 1e-9 );
      assertTrue( noHours.getValue( "UnitPrice" ).isNull() );
   }

   /** the listeners bound here go with the test, as the host's go when it stops */
   @AfterAll
   static void unbindListeners() {
      TemplateListeners.reset();
   }

}
