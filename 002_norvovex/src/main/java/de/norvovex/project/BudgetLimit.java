package de.norvovex.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import java.util.List;

/**
 * A budget limit of a project (document BudgetLimit): the target times (InternalTargetTime,
 * ExternalTargetTime, in hours) and costs allowed from DateBegin to DateEnd (days inclusive).
 */
public class BudgetLimit extends BusinessObjectImpl {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 3600 * 1000;

    public BudgetLimit( Document budgetLimit ) {
        super( budgetLimit );
    }


    /**
     * The target time of the budget limit per period, spread evenly over its days: period i runs
     * from the time stamp i up to the day before stamp i + 1 (the last period up to and with its
     * end stamp); the entry of the last stamp stays 0. A limit without both dates puts its whole
     * target time into the first period.
     */
    public static double[] getTimes( Document budgetLimit, List timeStamps ) {
        double[] times = new double[timeStamps.size()];
        // Internal and external target times are added into one total.
        double target = budgetLimit.doubleValue( "InternalTargetTime" ) + budgetLimit.doubleValue( "ExternalTargetTime" );
        // With fewer than two stamps there is no period, so every entry stays 0.
        if ( timeStamps.size() < 2 ) {
            return times;
        }
        if ( budgetLimit.getValue( "DateBegin" ).isNull() || budgetLimit.getValue( "DateEnd" ).isNull() ) {
            times[0] = target;
            return times;
        }
        long begin = day( budgetLimit.dateTimeValue( "DateBegin" ) );
        long end = day( budgetLimit.dateTimeValue( "DateEnd" ) );
        // Both ends are inclusive. Example: days 100 to 109 give 10 days.
        long days = end - begin + 1;
        if ( days <= 0 ) {
            return times;
        }
        for ( int i = 0; i < timeStamps.size() - 1; i++ ) {
            long from = day( (DateTime) timeStamps.get( i ) );
            long to = day( (DateTime) timeStamps.get( i + 1 ) );
            // Every period but the last ends the day before the next stamp. The last one includes
            // its end stamp.
            if ( i < timeStamps.size() - 2 ) {
                to--;
            }
            // Example: a target of 20 hours over 10 days, with a 4-day overlap, gives 20 × 4 / 10
            // = 8 hours.
            long overlap = Math.min( to, end ) - Math.max( from, begin ) + 1;
            if ( overlap > 0 ) {
                times[i] = target * overlap / days;
            }
        }
        return times;
    }


    /** The day number of the date (days since 1970 in the default time zone). */
    private static long day( DateTime date ) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime( date.getTime() );
        // Adding the zone and daylight-saving offsets makes days break at local midnight.
        long offset = calendar.get( java.util.Calendar.ZONE_OFFSET ) + calendar.get( java.util.Calendar.DST_OFFSET );
        // floorDiv keeps dates before 1970 on the right day instead of rounding toward zero.
        return Math.floorDiv( date.getTime().getTime() + offset, DAY );
    }

}
