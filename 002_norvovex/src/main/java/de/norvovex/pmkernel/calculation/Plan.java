/*
 * Keeps one Day per date in a TreeMap, so iteration yields dates in ascending order.
 */
package de.norvovex.pmkernel.calculation;

import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class Plan implements Iterable<Date>
{


    private SortedMap<Date,Day> days = new TreeMap();


    public void clear()
    {
        days.clear();
    }


    /**
     * With create true, an empty Day is added on first request. With create false, null is
     * returned for a date that has no plan.
     */
    public Day getDayPlan(Date date, boolean create)
    {
        // Dates are compared to the millisecond, so two Dates on the same day with different times
        // are separate entries.
        Day dayPlan = days.get(date);
        if (dayPlan == null && create)
        {
            dayPlan = new Day();
            days.put(date, dayPlan);
        }
        return dayPlan;
    }


    public Iterator<Date> iterator()
    {
        return days.keySet().iterator();
    }


    public String toString()
    {
        return days.toString();
    }


}
