/*
 * Inside a test server session, sets up a holiday calendar for the Munich branch, an employee of
 * another branch with an AU contract, and a staff transfer project of the Munich branch with that
 * employee in its team. It then asks the reloaded employee document for the planned working time
 * on the holiday and expects zero.
 */
package de.norvovex.modules.staffTransfer;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.TestServer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * A staff transfer (the installed StaffTransfer module): an employee with a staff transfer
 * contract (AU) in the team of a staff transfer project plans no time on a bank holiday of the
 * project's branch, which is a working day of his own.
 */
class StaffTransferTest {

   /**
    * Builds a midnight date in 2026 from a month counted from 1, which GregorianCalendar's 0-based
    * months need as month - 1.
    */
   private static Date day( int month, int day ) {
      return new GregorianCalendar( 2026, month - 1, day ).getTime();
   }

   @Test
   void theTransferredEmployeesDayFollowsTheHolidaysOfTheProjectsBranch() throws Exception {
      TestServer.runAs( 4710, "admin", application -> {
         stored( application, "Calendar", "Munich", "Filiale", "Munich", "WorkingDaysWeek", 5.0, "WorkingHoursDay", 8.0 );
         // The holiday is stored only for Munich, and the employee's own branch Standard has none,
         // so only the project's branch can free the day.
         stored( application, "Holyday", null, "Filiale", "Munich", "DateBegin", day( 11, 13 ), "Mode", 2 );
         Document employee = stored( application, "Employee", "e1", "Name", "One", "Active", true, "Filiale", "Standard" );
         // The holiday falls on a Friday, and the contract plans 8 hours on Fridays, so without
         // the transfer rule the result would be 8.0 instead of 0.0.
         Document contract = stored( application, "EmployeeContract", null, "ContractBegin", day( 1, 1 ), "ContractEnd", day( 12, 31 ),
            "WorkTime", 100.0, "StaffContractType", "AU", "PlannedTimeFriday", 8.0 );
         employee.collectionValue( "Contracts" ).add( new Value( contract.createDocumentLink() ) );
         employee.save();
         // The project's planning period spans the whole month, so it covers the holiday.
         Document project = stored( application, "Project", "P1", "StaffTransfer", true, "Filiale", "Munich",
            "ProjectBeginDatePlanning", day( 11, 1 ), "ProjectEndDatePlanning", day( 11, 30 ) );
         project.collectionValue( "ProjectTeam" ).add( new Value( employee.createDocumentLink() ) );
         project.save();

         // Reloading through the link evaluates the saved employee, whose Contracts list includes
         // the contract added above.
         double planned = new EmployeeDocument( application.load( employee.createDocumentLink() ) ).findPlannedWorkingTime(
            application.getComponentOfType( Projectile.class ), day( 11, 13 ),
            ComputationCache.getInstance( application ), Employee.FindContract.ONLY_SUITABLE, new TreeMap<>() );
         assertEquals( 0.0, planned, 1e-9 );
      } );
   }

}
