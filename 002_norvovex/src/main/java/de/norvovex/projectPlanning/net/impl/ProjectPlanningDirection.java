/*
 * Captures whether planning runs forward or backward and turns each time calculation to match:
 * comparing, day differences, the start-of-day point, date stepping and adding work within a day.
 * Used as the comparator of LatestTime, its reversed order in backward mode makes the same maximum
 * pick the earliest time. Times within a day are fractions of a person day from 0.0 to 1.0.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.net.Direction;
import com.cyteto.v20.util.time.DateIterator;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PersonTime;

import java.util.Calendar;
import java.util.Date;

public class ProjectPlanningDirection
        implements Direction<PersonDayTime, Double> {


    private boolean forward;


    public ProjectPlanningDirection (boolean forward) {
        this.forward = forward;
    }


    @Override
    public Double getDifference (PersonDayTime t1, PersonDayTime t2) {
        // Backward planning negates the difference so that "later" in planning order stays
        // positive.
        if (forward)
            return getDifferenceImpl (t1, t2);
        else
            return -getDifferenceImpl (t1, t2);
    }


    /**
     * Subtracts the time-of-day parts, then adds the whole days between the two dates with t1's
     * sign. Example, when the iterator yields both end days: t1 two days after t2, at 0.5 against
     * 0.25, gives 0.25 + (3 − 1) = 2.25.
     */
    private Double getDifferenceImpl (PersonDayTime t1, PersonDayTime t2) {
        double difference = 0.0;
        t1 = t1.normalize ();
        t2 = t2.normalize ();
        difference = t1.getPersonTime () - t2.getPersonTime ();
        if (!t1.getDay ().equals (t2.getDay ())) {
            int days = CollectionUtils.count (new DateIterator (t1.getDay (),
                                                                t2.getDay (),
                                                                Calendar.DATE,
                                                                t2.compareTo (t1)))
                       - 1;
            if (t1.compareTo (t2) < 0)
                days = -days;
            difference += days;
        } // if
        return difference;
    }


    public boolean getForward () {
        return forward;
    }


    @Override
    public int compare (PersonDayTime o1, PersonDayTime o2) {
        // Reversing the order backwards lets maximum-based nodes choose the earlier time.
        int compare = o1.compareTo (o2);
        return forward ? compare : -compare;
    }


    public DateIterator getDates (Date start) {
        return new DateIterator (start,
                                 null,
                                 Calendar.DATE,
                                 forward ? 1 : -1);

    }


    public PersonDayTime getDayStart (Date date) {
        // Backward planning fills a day from its end, so the start point is 1.0 rather than 0.0.
        return new PersonDayTime (date, forward ? 0.0 : 1.0);
    }


    /**
     * Returns a person time if the job may start today.
     */
    public PersonTime mayStartToday (Date today, PersonDayTime resolvedStart) {
        // Example, forward: a start resolved for yesterday lets the job work all of today from
        // MORNING; one resolved for tomorrow returns null. Backward mirrors this with EVENING and
        // later start days.
        Date startDay = resolvedStart.getDay ();
        if (forward) {
            if (startDay.equals (today)) {
                return resolvedStart.getTime ();
            } // if
            else if (startDay.compareTo (today) < 0) {
                return PersonTime.MORNING;
            } else {
                return null;
            } // if
        }
        else { // reverse
            if (startDay.equals (today)) {
                return resolvedStart.getTime ();
            } // if
            else if (startDay.compareTo (today) > 0) {
                return PersonTime.EVENING;
            } else {
                return null;
            } // if
        } // if
    }


    /**
     * Example, backward: start 0.3 minus 0.5 gives −0.2, clamped to 0.0.
     */
    public PersonTime add (PersonTime start, PersonTime time) {
        double result = start.getTime ();
        if (forward)
            result += time.getTime ();
        else
            result -= time.getTime ();
        result = Math.min (1.0, Math.max (0.0, result)); // clamp to the working day
        return new PersonTime (result);
    }


    /**
     * Example: from 0.25, forward leaves 0.75 of the day and backward leaves 0.25.
     */
    public PersonTime getRemainingForDay (PersonTime startTime) {
        if (forward) {
            return new PersonTime (1.0 - startTime.getTime ());
        } else {
            return new PersonTime (startTime.getTime ());
        } // if
    }


    @Override
    public String toString () {
        return forward ? "FWD" : "REV";
    }


}
