// Stand-in for the platform's class com.cyteto.v20.util.DateUtils (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.cyteto.v20.application.Application;

/**
 * Date helpers.
 */
public class DateUtils {

   private DateUtils() {
   }

   /**
    * The dates from start to end (both included), stepping by amount of the calendar field
    * (java.util.Calendar field number).
    */
   public static Iterator<Date> iterator( final Date start, final Date end, final int field, final int amount ) {
      return new Iterator<Date>() {
         private final Calendar next = calendar( start );

         public boolean hasNext() {
            return !next.getTime().after( end );
         }

         public Date next() {
            if( !hasNext() ) {
               throw new NoSuchElementException();
            }
            Date date = next.getTime();
            next.add( field, amount );
            return date;
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }
      };
   }

   /** The days from start to end (both included). */
   public static Iterator<Date> iterator( Date start, Date end ) {
      return iterator( start, end, Calendar.DAY_OF_MONTH, 1 );
   }

   /** The days from start to end (both included), for a for-each loop. */
   public static Iterable<Date> dates( final Date start, final Date end ) {
      return new Iterable<Date>() {
         public Iterator<Date> iterator() {
            return DateUtils.iterator( start, end );
         }
      };
   }

   private static Calendar calendar( Date date ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );
      return calendar;
   }

   /** The earlier of the two dates; a null date gives the other. */
   public static Date getMin( Date a, Date b ) {
      if( a == null || b == null ) {
         return a == null ? b : a;
      }
      return b.before( a ) ? b : a;
   }

   /** The later of the two dates; a null date gives the other. */
   public static Date getMax( Date a, Date b ) {
      if( a == null || b == null ) {
         return a == null ? b : a;
      }
      return b.after( a ) ? b : a;
   }

   /**
    * The periods of the days held in the list that are included: a period runs on over days in
    * between as long as each of them is a filler, and reaches from the start of its first day to
    * the start of its last day.
    */
   public static java.util.List<TimePeriod> findPeriods( DateList<?> dates, DateIncluded included ) {
      java.util.List<TimePeriod> periods = new java.util.ArrayList<TimePeriod>();
      Date first = null;
      Date last = null;
      for( Date day : dates.keySet() ) {
         if( !included.isIncluded( day ) ) {
            continue;
         }
         if( last != null && !onlyFillersBetween( last, day, included ) ) {
            periods.add( new TimePeriod( first, last ) );
            first = null;
         }
         if( first == null ) {
            first = day;
         }
         last = day;
      }
      if( first != null ) {
         periods.add( new TimePeriod( first, last ) );
      }
      return periods;
   }

   private static boolean onlyFillersBetween( Date from, Date to, DateIncluded included ) {
      Calendar day = calendar( from );
      day.add( Calendar.DATE, 1 );
      while( day.getTime().before( to ) ) {
         if( !included.isFiller( day.getTime() ) ) {
            return false;
         }
         day.add( Calendar.DATE, 1 );
      }
      return true;
   }

   /** The hours of the given milliseconds. */
   public static double getHours( long millis ) {
      return millis / 3600000.0;
   }

   /** The hours from the first date to the second. */
   public static double getHoursBetweenDates( DateTime from, DateTime to ) {
      return getHours( to.getTime().getTime() - from.getTime().getTime() );
   }

   /** The name of the date's week day in the default locale, short (e.g. "Mon") or long. */
   public static String getWeekDayName( DateTime date, boolean shortName, Application application ) {
      DateFormatSymbols symbols = DateFormatSymbols.getInstance();
      int day = date.get( Calendar.DAY_OF_WEEK );
      return shortName ? symbols.getShortWeekdays()[day] : symbols.getWeekdays()[day];
   }

   /**
    * The period of the given name (a NamedPeriod constant, case ignored) around now; null for an
    * unknown name.
    */
   public static TimePeriod createPeriod( String name ) {
      try {
         return createPeriod( com.cyteto.v20.common.constants.NamedPeriod.forName( name ), new DateTime() );
      } catch( ClassNotFoundException ex ) {
         return null;
      }
   }

   /**
    * The named period around the given moment: days from midnight to the last millisecond of the
    * last day; weeks start on Monday, "calendar" periods are the whole week or month.
    */
   public static TimePeriod createPeriod( com.cyteto.v20.common.constants.NamedPeriod period, DateTime moment ) {
      Date now = moment.getTime();
      Calendar start = Calendar.getInstance();
      start.setTime( now );
      start.set( Calendar.HOUR_OF_DAY, 0 );
      start.set( Calendar.MINUTE, 0 );
      start.set( Calendar.SECOND, 0 );
      start.set( Calendar.MILLISECOND, 0 );
      start.setFirstDayOfWeek( Calendar.MONDAY );
      Calendar end = (Calendar) start.clone();
      int field = Calendar.DAY_OF_MONTH;
      int shift = 0;
      switch( period ) {
         case TODAY:
            break;
         case UNTIL_NOW:
            start.setTimeInMillis( 0 );
            end.setTime( now );
            return new TimePeriod( start.getTime(), end.getTime() );
         case UNTIL_YESTERDAY:
            start.setTimeInMillis( 0 );
            end.add( Calendar.MILLISECOND, -1 );
            return new TimePeriod( start.getTime(), end.getTime() );
         case FROM_NOW:
            end.setTimeInMillis( Long.MAX_VALUE / 2 );
            return new TimePeriod( now, end.getTime() );
         case LAST_WEEK:
         case NEXT_WEEK:
         case THIS_WEEK:
            shift = period == com.cyteto.v20.common.constants.NamedPeriod.LAST_WEEK ? -1 : period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_WEEK ? 1 : 0;
            start.add( Calendar.WEEK_OF_YEAR, shift );
            end = (Calendar) start.clone();
            end.add( Calendar.DAY_OF_MONTH, 6 );
            break;
         case THIS_CALENDAR_WEEK:
         case LAST_CALENDAR_WEEK:
         case NEXT_CALENDAR_WEEK:
            shift = period == com.cyteto.v20.common.constants.NamedPeriod.LAST_CALENDAR_WEEK ? -1 : period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_CALENDAR_WEEK ? 1 : 0;
            start.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
            start.add( Calendar.WEEK_OF_YEAR, shift );
            end = (Calendar) start.clone();
            end.add( Calendar.DAY_OF_MONTH, 6 );
            break;
         case THIS_MONTH:
         case NEXT_MONTH:
            start.add( Calendar.MONTH, period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_MONTH ? 1 : 0 );
            end = (Calendar) start.clone();
            end.add( Calendar.MONTH, 1 );
            end.add( Calendar.DAY_OF_MONTH, -1 );
            break;
         case THIS_CALENDAR_MONTH:
         case LAST_CALENDAR_MONTH:
            start.set( Calendar.DAY_OF_MONTH, 1 );
            start.add( Calendar.MONTH, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_CALENDAR_MONTH ? -1 : 0 );
            end = (Calendar) start.clone();
            end.add( Calendar.MONTH, 1 );
            end.add( Calendar.DAY_OF_MONTH, -1 );
            break;
         case THIS_QUARTER:
         case LAST_QUARTER:
            start.set( Calendar.DAY_OF_MONTH, 1 );
            start.set( Calendar.MONTH, start.get( Calendar.MONTH ) / 3 * 3 );
            start.add( Calendar.MONTH, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_QUARTER ? -3 : 0 );
            end = (Calendar) start.clone();
            end.add( Calendar.MONTH, 3 );
            end.add( Calendar.DAY_OF_MONTH, -1 );
            break;
         case THIS_HALFYEAR:
            start.set( Calendar.DAY_OF_MONTH, 1 );
            start.set( Calendar.MONTH, start.get( Calendar.MONTH ) / 6 * 6 );
            end = (Calendar) start.clone();
            end.add( Calendar.MONTH, 6 );
            end.add( Calendar.DAY_OF_MONTH, -1 );
            break;
         default:
            start.set( Calendar.DAY_OF_YEAR, 1 );
            start.add( Calendar.YEAR, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_YEAR ? -1 : period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_YEAR ? 1 : 0 );
            end = (Calendar) start.clone();
            end.add( Calendar.YEAR, 1 );
            end.add( Calendar.DAY_OF_MONTH, -1 );
      }
      end.set( Calendar.HOUR_OF_DAY, 23 );
      end.set( Calendar.MINUTE, 59 );
      end.set( Calendar.SECOND, 59 );
      end.set( Calendar.MILLISECOND, 999 );
      return new TimePeriod( start.getTime(), end.getTime() );
   }

}
