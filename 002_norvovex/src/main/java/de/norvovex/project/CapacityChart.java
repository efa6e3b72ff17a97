package de.norvovex.project;

import java.util.Calendar;

/**
 * Periods of the capacity charts: a period name (Daily, Weekly, Monthly, Quartal, Halfyearly,
 * Yearly, also written as the time intervals DAILY ... YEARLY, in any case) steps through time by a
 * calendar field (its constant) times a factor, e.g. Quartal by three months. Any other name is
 * taken as Monthly.
 */
public class CapacityChart {

    private static final Object[][] PERIODS = {
        { "Daily", "DAILY", Calendar.DAY_OF_MONTH, 1 },
        { "Weekly", "WEEKLY", Calendar.WEEK_OF_YEAR, 1 },
        { "Monthly", "MONTHLY", Calendar.MONTH, 1 },
        { "Quartal", "QUARTERLY", Calendar.MONTH, 3 },
        { "Halfyearly", "HALFYEARLY", Calendar.MONTH, 6 },
        { "Yearly", "YEARLY", Calendar.YEAR, 1 } };


    /**
     * The calendar field (java.util.Calendar) the period steps by.
     */
    public static int periodString2Constant( String period ) {
        return (Integer) find( period )[2];
    }


    /**
     * How many of the calendar field one period is.
     */
    public static int periodString2Factor( String period ) {
        return (Integer) find( period )[3];
    }


    private static Object[] find( String period ) {
        for ( Object[] entry : PERIODS ) {
            if ( ( (String) entry[0] ).equalsIgnoreCase( period ) || ( (String) entry[1] ).equalsIgnoreCase( period ) ) {
                return entry;
            }
        }
        return PERIODS[2];
    }

}
