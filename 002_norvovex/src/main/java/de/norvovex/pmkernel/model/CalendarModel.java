/*
 * Works out how much a calendar plans to be worked on a given day or over a date range, and when
 * vacation expires in a given year. getDayMode first decides from the weekday and the configured
 * working days per week whether a date is a weekend day. Otherwise it asks the projectile for a
 * holiday under getFiliale() to choose between holiday and working day. findPlannedWorkingTime
 * scales the configured daily hours by that mode's percentage, and findPlannedWorkingTimes fills a
 * date list with those values one day at a time. The expiry methods move the stored vacation
 * expiry date into a requested year.
 */
package de.norvovex.pmkernel.model;

import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Holiday;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.CalendarData;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public abstract class CalendarModel extends CalendarData implements Container {


    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * Weekend rules are checked before holidays, so a holiday that falls on a weekend day still
     * yields WEEKEND.
     */
    public DayMode getDayMode( Projectile projectile, Date date ) {
        DateTime dt = new DateTime( date );
        int weekDay = dt.get( Calendar.DAY_OF_WEEK );

        double workingDaysWeek = getWorkingDaysWeek();


        // Monday to Sunday count as days 1 to 7, and a day is weekend when the working days per
        // week do not exceed its number minus one; with 5.0, Saturday and Sunday are weekend, and
        // with 4.5 Friday stays a full working day because 4.5 is above 4.0.
        if ( weekDay == Calendar.MONDAY && workingDaysWeek <= 0.0 ) {
            return DayMode.WEEKEND;
        }
        if ( weekDay == Calendar.TUESDAY && workingDaysWeek <= 1.0 ) {
            return DayMode.WEEKEND;
        }
        if ( weekDay == Calendar.WEDNESDAY && workingDaysWeek <= 2.0 ) {
            return DayMode.WEEKEND;
        }
        if ( weekDay == Calendar.THURSDAY && workingDaysWeek <= 3.0 ) {
            return DayMode.WEEKEND;
        }
        if ( weekDay == Calendar.FRIDAY && workingDaysWeek <= 4.0 ) {
            return DayMode.WEEKEND;
        }
        if ( weekDay == Calendar.SATURDAY && workingDaysWeek <= 5.0 ) {
            return DayMode.WEEKEND;
        }
        if ( weekDay == Calendar.SUNDAY && workingDaysWeek <= 6.0 ) {
            return DayMode.WEEKEND;
        }
        // Holiday mode 1 means a half holiday; any other mode on a found holiday counts as a full
        // holiday.
        Holiday holiday = projectile.getHoliday( getFiliale(), new PureDate( date ) );
        if ( holiday != null ) {
            return holiday.getMode() == 1 ? DayMode.HALF_HOLIDAY : DayMode.FULL_HOLIDAY;
        } else {
            return DayMode.FULL_WORKING_DAY;
        }
    }

    /**
     * Both bounds are required; a null one raises a RuntimeException whose message names both
     * values.
     */
    public DateListImpl<Double> findPlannedWorkingTimes( Projectile projectile, final Date start, final Date end ) {
        if ( start == null || end == null ) {
            throw new RuntimeException(
                    "Start and end must not be null in findPlannedWorkingTimes(Date, Date). Start=" +
                            start + ", end=" + end );
        }

        DateListImpl<Double> result = new DateListImpl<Double>( start, end );


        // Steps one calendar day at a time, so each entry holds the planned time for a single day
        // as computed by findPlannedWorkingTime.
        Iterator i = DateUtils.iterator( start, end, Calendar.DAY_OF_MONTH, 1 );
        while ( i.hasNext() ) {
            Date date = (Date) i.next();
            Double plannedWorkingTime = new Double( findPlannedWorkingTime( projectile, date ) );
            result.put( date, plannedWorkingTime );
        }

        return result;
    }

    /**
     * A null PersonDayTime bound becomes a null Date and so makes the Date overload throw.
     */
    public DateList<Double> findPlannedWorkingTimes( Projectile projectile, final PersonDayTime start,
                                                     final PersonDayTime end ) {
        Date start_ = start == null ? null : start.getDay();
        Date end_   = end   == null ? null : end.getDay();

        DateList<Double> result = findPlannedWorkingTimes( projectile, start_, end_ );

        // The day-level list is passed to CollectionUtils.getAll together with the original
        // PersonDayTime bounds to produce the returned list.
        return CollectionUtils.getAll( result, start, end );
    }

    public double findPlannedWorkingTime( Projectile projectile, Date date ) {
        DayMode dayMode                = getDayMode( projectile, date );
        double  dayModePercentage      = DayMode.getWorkingTime( dayMode );
        // The mode percentage is a share of the daily hours: with a percentage of 50 and 8 working
        // hours per day the result is 0.5 * 8 = 4.0.
        return dayModePercentage / 100.0 * getWorkingHoursDay();
    }

    /**
     * Replaces only the year of the stored expiry date, and returns null when no expiry date is
     * configured.
     */
    public Date findHolidayExpiryDate( int year ) {
        Date vacationExpiresDate = getVacationExpiresDate();
        if ( vacationExpiresDate == null ) {
            return null;
        }
        DateTime expiryDate = new DateTime( vacationExpiresDate );
        expiryDate.set( Calendar.YEAR, year );
        return expiryDate.getTime();
    }

    /**
     * Only the year of the given date is used; the rest comes from the configured expiry date.
     */
    public Date findHolidayExpiryDate( Date year ) {
        return findHolidayExpiryDate( new DateTime( year ).get( Calendar.YEAR ) );
    }
}
