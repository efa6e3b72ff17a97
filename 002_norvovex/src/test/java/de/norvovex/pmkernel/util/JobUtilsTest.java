/*
 * Tests JobUtils.getEstimatedCost on jobs saved in an in-memory H2 datastore, rebuilt for each
 * test. The store helper takes alternating field names and values and saves one document of the
 * given type. Each test sets up a Standard calendar of 5 working days a week and 8 hours a day,
 * employee contracts, an employee and a job with planned begin and end dates. Some tests also add
 * an internal price table. The expected costs split the job's hours over its working days by
 * whichever contract or price is in force on each day.
 */
package de.norvovex.pmkernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JobUtilsTest {

   private Application application;

   /**
    * Parses a yyyy-MM-dd text as midnight in the JVM's default time zone.
    */
   private static Date date( String text ) throws Exception {
      return new SimpleDateFormat( "yyyy-MM-dd" ).parse( text );
   }

   /**
    * Arguments come in pairs, a field name at each even index and its value at the next one, so an
    * odd count throws ArrayIndexOutOfBoundsException at i + 1. Date values use the Value(Date)
    * constructor and all others go through Value.create.
    */
   private Document store( String type, Object... fieldsAndValues ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
         Object value = fieldsAndValues[i + 1];
         document.setValue( (String) fieldsAndValues[i], value instanceof Date ? new Value( (Date) value ) : Value.create( value ) );
      }
      document.save();
      return document;
   }

   @BeforeEach
   void setUp() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // The nanoTime suffix gives each test a separate in-memory database.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:jobutils" + System.nanoTime() ) );
   }

   @Test
   void estimatedCostOfAJobIsPricedByTheContractOfEachWorkingDay() throws Exception {
      // With 5 working days a week, the Monday-to-Friday job below has five working days to share
      // its hours among.
      store( "Calendar", "Calendar", "Standard", "WorkingDaysWeek", 5.0, "WorkingHoursDay", 8.0 );
      Document first = store( "EmployeeContract", "EmployeeContract", "C1", "ContractBegin", date( "2026-01-01" ),
         "ContractEnd", date( "2026-01-14" ), "Salary", 40.0 );
      // C2 has no ContractEnd, so it covers 15 and 16 January. The expected 2400 is 30 hours at 40
      // plus 20 hours at 60. With the window starting on 15 January, all 50 hours fall under C2:
      // 50 × 60 = 3000.
      Document second = store( "EmployeeContract", "EmployeeContract", "C2", "ContractBegin", date( "2026-01-15" ),
         "Salary", 60.0 );
      Document gone = store( "EmployeeContract", "EmployeeContract", "C0", "ContractBegin", date( "2025-01-01" ) );
      DocumentLink goneLink = gone.createDocumentLink();
      // The link is taken before the delete, so the employee's Contracts list starts with a link
      // to a document that no longer exists, ahead of the two live contracts.
      gone.delete();
      // the harmless mistake: a contract link that no longer resolves is logged and passed over
      Document employee = store( "Employee", "Employee", "E1", "Contracts", Arrays.asList( new Object[] {
         goneLink, first.createDocumentLink(), second.createDocumentLink() } ) );
      // Monday 12 to Friday 16 January: three working days under C1, two under C2
      Document job = store( "Job", "Job", "J1", "Employee", employee.createDocumentLink(),
         "BeginDatePlanning", date( "2026-01-12" ), "EndDatePlanning", date( "2026-01-16" ) );

      // 50 hours: 3/5 at 40 and 2/5 at 60
      assertEquals( 2400.0, JobUtils.getEstimatedCost( job, null, null, 50.0, true, null ), 0.001 );
      // the window from Thursday leaves the two days under C2 only
      assertEquals( 3000.0, JobUtils.getEstimatedCost( job, new com.cyteto.v20.util.DateTime( date( "2026-01-15" ) ), null,
         50.0, true, null ), 0.001 );
   }

   @Test
   void theLastPriceOfTheInternalPriceTableTakesItsShareOfTheWorkingDays() throws Exception {
      store( "Calendar", "Calendar", "Standard", "WorkingDaysWeek", 5.0, "WorkingHoursDay", 8.0 );
      // no salary before Monday 12 January, so the contracts price nothing and the price table is used
      Document contract = store( "EmployeeContract", "EmployeeContract", "C1", "ContractBegin", date( "2026-01-12" ), "Salary", 60.0 );
      // D1 is dated a year before the job and is followed by D2, so it covers none of the job's
      // days.
      Document old = store( "JobPriceDetail", "JobPriceDetail", "D1", "Date", date( "2025-01-01" ) );
      // D2 falls on the job's second Monday, splitting the ten working days from 5 to 16 January
      // into five before it and five from it on.
      Document last = store( "JobPriceDetail", "JobPriceDetail", "D2", "Date", date( "2026-01-12" ) );
      // With T1 the expected 300 is 10 hours × 5/10 = 5 hours at 60.
      Document table = store( "JobPrice", "JobPrice", "T1", "JobPriceDetails", Arrays.asList( new Object[] {
         old.createDocumentLink(), last.createDocumentLink() } ) );
      // The employee reaches the price table through JobPriceInternal, separately from the
      // contract list.
      Document employee = store( "Employee", "Employee", "E1", "Contracts", Arrays.asList( new Object[] {
         contract.createDocumentLink() } ), "JobPriceInternal", table.createDocumentLink() );
      // Monday 5 to Friday 16 January: the last price holds for five of the ten working days
      Document job = store( "Job", "Job", "J1", "Employee", employee.createDocumentLink(),
         "BeginDatePlanning", date( "2026-01-05" ), "EndDatePlanning", date( "2026-01-16" ) );

      // 10 hours: 5/10 at 60
      assertEquals( 300.0, JobUtils.getEstimatedCost( job, null, null, 10.0, true, null ), 0.001 );

      // a price from 1 February closes the second one after a job from Monday 5 to Thursday 15
      // January: the second price holds for four of its nine working days, 4/9 at 60
      Document next = store( "JobPriceDetail", "JobPriceDetail", "D3", "Date", date( "2026-02-01" ) );
      // T2 repeats T1's two details and adds D3, so D2 is followed by a later price instead of
      // being the last one.
      Document closed = store( "JobPrice", "JobPrice", "T2", "JobPriceDetails", Arrays.asList( new Object[] {
         old.createDocumentLink(), last.createDocumentLink(), next.createDocumentLink() } ) );
      Document other = store( "Employee", "Employee", "E2", "Contracts", Arrays.asList( new Object[] {
         contract.createDocumentLink() } ), "JobPriceInternal", closed.createDocumentLink() );
      Document shorter = store( "Job", "Job", "J2", "Employee", other.createDocumentLink(),
         "BeginDatePlanning", date( "2026-01-05" ), "EndDatePlanning", date( "2026-01-15" ) );
      // From 5 to 15 January there are nine working days, four of them from 12 January on: 9 hours
      // × 4/9 = 4 hours, and 4 × 60 = 240.
      assertEquals( 240.0, JobUtils.getEstimatedCost( shorter, null, null, 9.0, true, null ), 0.001 );
   }

}
