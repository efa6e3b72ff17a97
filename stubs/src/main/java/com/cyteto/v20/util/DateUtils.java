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
    * The period the name gives around now, from the first day's midnight to the last day's end
    * (the open periods: up to now or from now on, within the year).
    */
   public static TimePeriod createPeriod( com.cyteto.v20.common.constants.NamedPeriod period, DateTime now ) {
      Calendar start = Calendar.getInstance();
      start.setTime( now.getTime() );
      start.set( Calendar.HOUR_OF_DAY, 0 );
      start.set( Calendar.MINUTE, 0 );
      start.set( Calendar.SECOND, 0 );
      start.set( Calendar.MILLISECOND, 0 );
      int field = Calendar.DATE;
      int length = 1;
      switch( period ) {
         case TODAY:
            break;
         case UNTIL_NOW:
         case UNTIL_YESTERDAY:
            start.set( Calendar.DAY_OF_YEAR, 1 );
            length = 0;
            break;
         case FROM_NOW:
            field = Calendar.YEAR;
            break;
         case THIS_WEEK:
         case LAST_WEEK:
         case NEXT_WEEK:
            length = 7;
            start.add( Calendar.DATE, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_WEEK ? -7
               : period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_WEEK ? 7 : 0 );
            break;
         case THIS_CALENDAR_WEEK:
         case LAST_CALENDAR_WEEK:
         case NEXT_CALENDAR_WEEK:
            length = 7;
            start.set( Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() );
            start.add( Calendar.DATE, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_CALENDAR_WEEK ? -7
               : period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_CALENDAR_WEEK ? 7 : 0 );
            break;
         case THIS_MONTH:
         case NEXT_MONTH:
            field = Calendar.MONTH;
            start.add( Calendar.MONTH, period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_MONTH ? 1 : 0 );
            break;
         case THIS_CALENDAR_MONTH:
         case LAST_CALENDAR_MONTH:
            field = Calendar.MONTH;
            start.set( Calendar.DAY_OF_MONTH, 1 );
            start.add( Calendar.MONTH, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_CALENDAR_MONTH ? -1 : 0 );
            break;
         case THIS_QUARTER:
         case LAST_QUARTER:
            field = Calendar.MONTH;
            length = 3;
            start.set( Calendar.DAY_OF_MONTH, 1 );
            start.set( Calendar.MONTH, start.get( Calendar.MONTH ) / 3 * 3 );
            start.add( Calendar.MONTH, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_QUARTER ? -3 : 0 );
            break;
         case THIS_HALFYEAR:
            field = Calendar.MONTH;
            length = 6;
            start.set( Calendar.DAY_OF_MONTH, 1 );
            start.set( Calendar.MONTH, start.get( Calendar.MONTH ) / 6 * 6 );
            break;
         default:
            field = Calendar.YEAR;
            start.set( Calendar.DAY_OF_YEAR, 1 );
            start.add( Calendar.YEAR, period == com.cyteto.v20.common.constants.NamedPeriod.LAST_YEAR ? -1
               : period == com.cyteto.v20.common.constants.NamedPeriod.NEXT_YEAR ? 1 : 0 );
      }
      if( length == 0 ) {
         return new TimePeriod( new DateTime( start.getTime() ), new DateTime( now ) );
      }
      Calendar end = (Calendar) start.clone();
      end.add( field, length );
      end.add( Calendar.MILLISECOND, -1 );
      return new TimePeriod( new DateTime( start.getTime() ), new DateTime( end.getTime() ) );
   }

   /**
    * The quick period of that year, from its first day's midnight to its last day's end.
    */
   public static TimePeriod createPeriod( com.cyteto.v20.common.constants.QuickPeriod period, int year ) {
      Calendar start = Calendar.getInstance();
      start.clear();
      start.set( year, period.getFirstMonth(), 1 );
      Calendar end = (Calendar) start.clone();
      end.add( Calendar.MONTH, period.getMonths() );
      end.add( Calendar.MILLISECOND, -1 );
      return new TimePeriod( new DateTime( start.getTime() ), new DateTime( end.getTime() ) );
   }

   /**
    * The quick period that covers exactly the days of the period (null if none); year is set to its
    * year.
    */
   public static com.cyteto.v20.common.constants.QuickPeriod findQuickPeriod( TimePeriod period, DateTime year ) {
      if( period.getStart() == null || period.getEnd() == null ) {
         return null;
      }
      int y = period.getStart().get( Calendar.YEAR );
      for( com.cyteto.v20.common.constants.QuickPeriod quickPeriod : com.cyteto.v20.common.constants.QuickPeriod.values() ) {
         TimePeriod candidate = createPeriod( quickPeriod, y );
         if( sameDay( candidate.getStart(), period.getStart() ) && sameDay( candidate.getEnd(), period.getEnd() ) ) {
            year.set( Calendar.YEAR, y );
            return quickPeriod;
         }
      }
      return null;
   }

   private static boolean sameDay( DateTime a, DateTime b ) {
      return a.get( Calendar.YEAR ) == b.get( Calendar.YEAR ) && a.get( Calendar.DAY_OF_YEAR ) == b.get( Calendar.DAY_OF_YEAR );
   }

   /**
    * The quick period amount periods of the same length later (earlier if negative); year moves on
    * when the year boundary is crossed.
    */
   public static com.cyteto.v20.common.constants.QuickPeriod scroll( com.cyteto.v20.common.constants.QuickPeriod period,
         DateTime year, int amount ) {
      int count = 12 / period.getMonths();
      int index = period.getFirstMonth() / period.getMonths() + amount;
      year.add( Calendar.YEAR, Math.floorDiv( index, count ) );
      int firstMonth = Math.floorMod( index, count ) * period.getMonths();
      for( com.cyteto.v20.common.constants.QuickPeriod quickPeriod : com.cyteto.v20.common.constants.QuickPeriod.values() ) {
         if( quickPeriod.getMonths() == period.getMonths() && quickPeriod.getFirstMonth() == firstMonth ) {
            return quickPeriod;
         }
      }
      return period;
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
    * The period of the numeric period code around now (the codes the application passes: 1 this
    * year, 4 this calendar month, 5 this week, 10 last week, 12 last calendar month, 22 today,
    * 30 from now); null for another code.
    */
   public static TimePeriod createPeriod( byte code ) {
      com.cyteto.v20.common.constants.NamedPeriod period;
      switch( code ) {
         case 1: period = com.cyteto.v20.common.constants.NamedPeriod.THIS_YEAR; break;
         case 4: period = com.cyteto.v20.common.constants.NamedPeriod.THIS_CALENDAR_MONTH; break;
         case 5: period = com.cyteto.v20.common.constants.NamedPeriod.THIS_WEEK; break;
         case 10: period = com.cyteto.v20.common.constants.NamedPeriod.LAST_WEEK; break;
         case 12: period = com.cyteto.v20.common.constants.NamedPeriod.LAST_CALENDAR_MONTH; break;
         case 22: period = com.cyteto.v20.common.constants.NamedPeriod.TODAY; break;
         case 30: period = com.cyteto.v20.common.constants.NamedPeriod.FROM_NOW; break;
         default: return null;
      }
      return createPeriod( period, new DateTime() );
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
    * The calendar interval (day, week, month, quarter, half year or year) before the one the date
    * lies in, to its last millisecond.
    */
   public static TimePeriod findPreviousInterval( Date date, com.cyteto.v20.common.constants.TimeInterval interval ) {
      java.util.Calendar end = intervalStart( date, interval );
      java.util.Calendar start = (java.util.Calendar) end.clone();
      addIntervals( start, interval, -1 );
      end.add( java.util.Calendar.MILLISECOND, -1 );
      return new TimePeriod( start.getTime(), end.getTime() );
   }

   /**
    * The calendar intervals from start to end, the first and last cut at start and end.
    */
   public static java.util.List<TimePeriod> createIntervals( Date start, Date end, com.cyteto.v20.common.constants.TimeInterval interval ) {
      java.util.List<TimePeriod> periods = new java.util.ArrayList<TimePeriod>();
      java.util.Calendar from = intervalStart( start, interval );
      while( !from.getTime().after( end ) ) {
         java.util.Calendar next = (java.util.Calendar) from.clone();
         addIntervals( next, interval, 1 );
         Date periodStart = from.getTime().before( start ) ? start : from.getTime();
         Date periodEnd = new Date( next.getTimeInMillis() - 1 );
         periods.add( new TimePeriod( periodStart, periodEnd.after( end ) ? end : periodEnd ) );
         from = next;
      }
      return periods;
   }

   private static java.util.Calendar intervalStart( Date date, com.cyteto.v20.common.constants.TimeInterval interval ) {
      java.util.Calendar c = java.util.Calendar.getInstance();
      c.setTime( date );
      c.set( java.util.Calendar.HOUR_OF_DAY, 0 );
      c.set( java.util.Calendar.MINUTE, 0 );
      c.set( java.util.Calendar.SECOND, 0 );
      c.set( java.util.Calendar.MILLISECOND, 0 );
      switch( interval ) {
         case WEEKLY:
            c.set( java.util.Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() );
            if( c.getTime().after( date ) ) {
               c.add( java.util.Calendar.WEEK_OF_YEAR, -1 );
            }
            break;
         case MONTHLY:
            c.set( java.util.Calendar.DAY_OF_MONTH, 1 );
            break;
         case QUARTERLY:
         case HALFYEARLY:
            int months = interval == com.cyteto.v20.common.constants.TimeInterval.QUARTERLY ? 3 : 6;
            c.set( java.util.Calendar.DAY_OF_MONTH, 1 );
            c.set( java.util.Calendar.MONTH, c.get( java.util.Calendar.MONTH ) / months * months );
            break;
         case YEARLY:
            c.set( java.util.Calendar.DAY_OF_YEAR, 1 );
            break;
         default:
            break;
      }
      return c;
   }

   private static void addIntervals( java.util.Calendar c, com.cyteto.v20.common.constants.TimeInterval interval, int count ) {
      switch( interval ) {
         case WEEKLY:
            c.add( java.util.Calendar.WEEK_OF_YEAR, count );
            break;
         case MONTHLY:
            c.add( java.util.Calendar.MONTH, count );
            break;
         case QUARTERLY:
            c.add( java.util.Calendar.MONTH, 3 * count );
            break;
         case HALFYEARLY:
            c.add( java.util.Calendar.MONTH, 6 * count );
            break;
         case YEARLY:
            c.add( java.util.Calendar.YEAR, count );
            break;
         default:
            c.add( java.util.Calendar.DAY_OF_MONTH, count );
            break;
      }
   }

   /**
    * The format of the start of a period of the interval: the day for days, week and year for
    * weeks, month and year for months and longer periods, the year for years.
    */
   public static java.text.DateFormat createDateFormat( com.cyteto.v20.common.constants.TimeInterval interval, Application application ) {
      java.util.Locale locale = application == null ? java.util.Locale.getDefault() : application.getLocale();
      if( interval == null ) {
         return new java.text.SimpleDateFormat( "dd.MM.yyyy", locale );
      }
      switch( interval ) {
         case WEEKLY:
            return new java.text.SimpleDateFormat( "'W' ww/YYYY", locale );
         case MONTHLY:
         case QUARTERLY:
         case HALFYEARLY:
            return new java.text.SimpleDateFormat( "MM/yyyy", locale );
         case YEARLY:
            return new java.text.SimpleDateFormat( "yyyy", locale );
         default:
            return new java.text.SimpleDateFormat( "dd.MM.yyyy", locale );
      }
   }
}
