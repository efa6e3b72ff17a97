package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;

/**
 * Periods of the capacity charts: a period name (Daily, Weekly, Monthly, Quartal, Halfyearly,
 * Yearly, also written as the time intervals DAILY ... YEARLY, in any case) steps through time by a
 * calendar field (its constant) times a factor, e.g. Quartal by three months. Any other name is
 * taken as Monthly.
 */
public class CapacityChart {

    private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December" };

    /**
     * Columns: period name, interval name, calendar field, factor. find depends on the row order,
     * and Monthly must stay at index 2.
     */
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
            // equalsIgnoreCase returns false for null, so a null period falls through to Monthly.
            if ( ( (String) entry[0] ).equalsIgnoreCase( period ) || ( (String) entry[1] ).equalsIgnoreCase( period ) ) {
                return entry;
            }
        }
        // Any unknown name is treated as Monthly.
        return PERIODS[2];
    }



    /**
     * Whether begin..end (end inclusive, any time of its day) is exactly one whole period of the
     * named kind: it starts where such a period starts and ends on the period's last day.
     */
    public static boolean periodIsComplete( String period, DateTime begin, DateTime end ) {
        if ( begin == null || end == null ) {
            return false;
        }
        // Uses the default time zone and locale. The locale sets the first day of the week.
        Calendar start = Calendar.getInstance();
        start.setTime( begin.getTime() );
        int field = periodString2Constant( period );
        int factor = periodString2Factor( period );
        boolean aligned;
        // Any day starts a daily period.
        if ( field == Calendar.DAY_OF_MONTH ) {
            aligned = true;
        }
        else if ( field == Calendar.WEEK_OF_YEAR ) {
            aligned = start.get( Calendar.DAY_OF_WEEK ) == start.getFirstDayOfWeek();
        }
        else if ( field == Calendar.MONTH ) {
            // Calendar months start at 0. So quarters start in January, April, July and October,
            // and half years in January and July.
            aligned = start.get( Calendar.DAY_OF_MONTH ) == 1 && start.get( Calendar.MONTH ) % factor == 0;
        }
        else {
            aligned = start.get( Calendar.DAY_OF_YEAR ) == 1;
        }
        if ( !aligned ) {
            return false;
        }
        // The last day is the start plus one period minus one day. Example: 1 April plus 3 months
        // minus 1 day is 30 June.
        Calendar last = (Calendar) start.clone();
        last.add( field, factor );
        last.add( Calendar.DAY_OF_MONTH, -1 );
        Calendar stop = Calendar.getInstance();
        stop.setTime( end.getTime() );
        // Only the day is compared, so the time of day of end does not matter.
        return last.get( Calendar.YEAR ) == stop.get( Calendar.YEAR )
            && last.get( Calendar.DAY_OF_YEAR ) == stop.get( Calendar.DAY_OF_YEAR );
    }


    public static String getPeriodStatement( String period, DateTime begin, DateTime end ) {
        return getPeriodStatementString( period, begin, end, null, false );
    }


    public static String getPeriodStatement( String period, DateTime begin, DateTime end, boolean shortName ) {
        return getPeriodStatementString( period, begin, end, null, shortName );
    }


    /**
     * The caption of a period column: a whole period by its name ("KW8", "Q2/2024", "Jahr 2024",
     * "March-2024", the day), a cut one by its dates "d.M.yyyy - d.M.yyyy". Short names drop
     * "Jahr" and shorten the month name.
     */
    public static String getPeriodStatementString( String period, DateTime begin, DateTime end, Application application,
                                                   boolean shortName ) {
        if ( period != null && periodIsComplete( period, begin, end ) ) {
            int field = periodString2Constant( period );
            int factor = periodString2Factor( period );
            int year = begin.get( Calendar.YEAR );
            if ( field == Calendar.DAY_OF_MONTH ) {
                return day( begin );
            }
            if ( field == Calendar.WEEK_OF_YEAR ) {
                return "KW" + begin.get( Calendar.WEEK_OF_YEAR );
            }
            if ( field == Calendar.YEAR ) {
                return shortName ? "" + year : "Jahr " + year;
            }
            if ( factor == 1 ) {
                return getMonthName( begin, application, shortName ) + "-" + year;
            }
            // Example: a July begin is month 6. That gives 6 / 3 + 1 = Q3, or 6 / 6 + 1 = H2.
            int number = begin.get( Calendar.MONTH ) / factor + 1;
            // Any factor other than 3, which here means 6, gets the prefix "H".
            return ( factor == 3 ? "Q" : "H" ) + number + "/" + year;
        }
        // Used for cut periods and for a null period.
        return day( begin ) + " - " + day( end );
    }


    /**
     * The name of the month of the date, as the application names it (captions "Value.MonthName"),
     * shortened to three letters when asked.
     */
    public static String getMonthName( DateTime date, Application application, boolean shortName ) {
        String month = MONTHS[ date.get( Calendar.MONTH ) ];
        String name = application == null ? month : application.getCaption( "Value.MonthName", month );
        // Only names longer than three characters are shortened.
        return shortName && name.length() > 3 ? name.substring( 0, 3 ) : name;
    }


    private static String day( DateTime date ) {
        // The month is given 1 added, since Calendar counts months from 0. There is no zero
        // padding, e.g. "5.3.2024".
        return date.get( Calendar.DATE ) + "." + ( date.get( Calendar.MONTH ) + 1 ) + "." + date.get( Calendar.YEAR );
    }

}
