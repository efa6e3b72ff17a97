// Stand-in for the platform's com.cyteto.v20.util.DateList (the platform is not available here).
// Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Comparator;
import java.util.Date;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Values by day over a date range: keys are days (midnight, default time zone); get and
 * containsKey take any time of the day, as Date or DateTime.
 */
public interface DateList<V> extends SortedMap<Date, V> {

   /** Start of the range: the one given, else the first day held, else null. */
   Date getStart();

   /** End of the range: the one given, else the last day held, else null. */
   Date getEnd();

   /** True if the range reaches from start to end. */
   boolean includes( Date start, Date end );

   /** The days from start to end (both included) as a list over that range. */
   DateList<V> getAll( Date start, Date end );

   /** Puts all days of the other list and widens the range to cover it. */
   void addAll( DateList<V> other );

   /** Sum of the numeric values on the days from start to end (both included). */
   double sum( Date start, Date end );

   /**
    * Periods of consecutive days whose values the comparator finds equal, from the start of the
    * first day to the start of the last day.
    */
   SortedSet<TimePeriod> createTimePeriods( Comparator<V> comparator );

}
