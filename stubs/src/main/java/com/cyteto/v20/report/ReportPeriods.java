// Stand-in for the platform's report framework (not in this repository): ReportPeriods, the time
// periods a running report asks for, kept in the current transaction.
package com.cyteto.v20.report;

import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.util.TimePeriod;

import java.util.LinkedHashSet;
import java.util.Set;

public class ReportPeriods {

   private final Set<TimePeriod> timePeriods = new LinkedHashSet<TimePeriod>();

   /**
    * The report periods of the transaction; where there are none, new ones (kept in the
    * transaction) with create, else null.
    */
   public static ReportPeriods getInstance( Transaction transaction, boolean create ) {
      ReportPeriods periods = (ReportPeriods) transaction.get( ReportPeriods.class );
      if( periods == null && create ) {
         periods = new ReportPeriods();
         transaction.put( ReportPeriods.class, periods );
      }
      return periods;
   }

   public Set<TimePeriod> getTimePeriods() {
      return timePeriods;
   }

}
