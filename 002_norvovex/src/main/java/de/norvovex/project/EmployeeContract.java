package de.norvovex.project;

import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.document.EmployeeContractDocument;

import java.util.Calendar;

/**
 * An employee contract (EmployeeContract document) for the calculations on it.
 */
public class EmployeeContract extends BusinessObjectImpl {

   public EmployeeContract( Document contract ) {
      super( contract );
   }

   /**
    * The planned time of each weekday, indexed by java.util.Calendar.SUNDAY - 1 ... SATURDAY - 1;
    * null when the contract plans no weekday.
    */
   public double[] plannedTimesForWeekDays() {
      EmployeeContractDocument contract = new EmployeeContractDocument( bobData );
      // Without weekday capacities the caller gets null, not an array of zeros.
      if ( !contract.getHasWeekdayCapacities() ) {
         return null;
      }
      // Calendar.SUNDAY is 1 and SATURDAY is 7, so day - 1 maps the week onto indices 0 to 6.
      double[] times = new double[7];
      for ( int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++ ) {
         times[day - 1] = contract.getWeekdayCapacity( day );
      }
      return times;
   }

}
