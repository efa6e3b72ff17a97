/*
 * Memoizes per-chart lookups for one fixed display window, set at construction. Absences are
 * fetched lazily per employee over that window. Color and day-mode values are not computed here:
 * callers first look a value up, then compute it and store it under a key that pairs a millisecond
 * time with an employee or calendar id. Nothing is ever removed, so entries live as long as the
 * cache.
 */
package de.norvovex.gantt.chart;

import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.gantt.Gantt;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;

import java.util.HashMap;
import java.util.Map;

public class GanttCache {


    /** Key for values cached per employee and point in time. */
    public static class EmployeeDateKey {

        /**
         * Computed once in the constructor from the time and id joined by a colon, so equal keys
         * always give equal hashes.
         */
        private int hashCode;
        long      time;
        String    employeeId;

        public EmployeeDateKey( Employee employee, DateTime date ) {
            time       = date.getTime().getTime();
            employeeId = employee.getId();
            hashCode   = ( date.getTime().getTime() + ":" + employee.getId() ).hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals( Object other ) {
            EmployeeDateKey otherKey = (EmployeeDateKey) other;
            // Keys match only when both the millisecond time and the employee id agree, which is
            // the same data the hash string is built from.
            return otherKey.time == time && otherKey.employeeId.equals( employeeId );
        }
    }


    /** Key for values cached per calendar and point in time. */
    public static class CalendarDateKey {

        private int    hashCode;
        long           time;
        String         calendarId;

        public CalendarDateKey( Calendar calendar, DateTime date ) {
            time       = date.getTime().getTime();
            calendarId = calendar.getId();
            hashCode   = ( date.getTime().getTime() + ":" + calendar.getId() ).hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals( Object other ) {
            CalendarDateKey otherKey = (CalendarDateKey) other;
            // Same rule as the employee key: both the millisecond time and the calendar id must
            // agree.
            return otherKey.time == time && otherKey.calendarId.equals( calendarId );
        }
    }


    private DateTime                                   displayStart;
    private DateTime                                   displayEnd;

    private Map<EmployeeDateKey, Gantt.ColorType>      colors           = new HashMap<>();
    private Map<Employee, DateList>                    absencesByEmployee = new HashMap<>();
    private Map<CalendarDateKey, DayMode>              dayModeCache     = new HashMap<>();

    public GanttCache( 
      DateTime displayStart,
      DateTime displayEnd
  ) {
        this.displayStart = displayStart;
        this.displayEnd   = displayEnd;
    }

    public DateList getAbsences( Employee employee ) {

        DateList absences = absencesByEmployee.get( employee );
        // A null from findAbsences is stored, but it still reads as a miss here, so the lookup is
        // repeated on later calls.
        if ( absences == null ) {
            absences = employee.findAbsences( displayStart.getTime(), displayEnd.getTime() );
            absencesByEmployee.put( employee, absences );
        }
        return absences;
    }


    /**
     * Needed beside getColor, because a stored null color and a missing key both make getColor
     * return null.
     */
    public boolean hasColor( EmployeeDateKey key ) {
        return colors.containsKey( key );
    }


    public Gantt.ColorType getColor( EmployeeDateKey key ) {
        return colors.get( key );
    }


    public void setColor( EmployeeDateKey key, Gantt.ColorType color ) {
        colors.put( key, color );
    }


    /**
     * Returns null on a miss, so callers compute the day mode and store it with putDayMode.
     */
    public DayMode getDayMode( CalendarDateKey key ) {
        return dayModeCache.get( key );
    }


    public void putDayMode( CalendarDateKey key, DayMode dayMode ) {
        dayModeCache.put( key, dayMode );
    }

}
