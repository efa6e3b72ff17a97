// Stand-in for the platform's date-without-time value com.cyteto.v20.util.time.PureDate (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * A calendar day (year, month, day) in the default time zone.
 */
public class PureDate implements Comparable<PureDate> {

   private final int year;
   private final int month;
   private final int day;

   /**
    * Today.
    */
   public PureDate() {
      Calendar calendar = Calendar.getInstance();
      year = calendar.get( Calendar.YEAR );
      month = calendar.get( Calendar.MONTH ) + 1;
      day = calendar.get( Calendar.DAY_OF_MONTH );
   }

   /**
    * The day of the given date; no day (isNull) for null.
    */
   public PureDate( Date date ) {
      if( date == null ) {
         year = 0;
         month = 0;
         day = 0;
      }
      else {
         Calendar calendar = Calendar.getInstance();
         calendar.setTime( date );
         year = calendar.get( Calendar.YEAR );
         month = calendar.get( Calendar.MONTH ) + 1;
         day = calendar.get( Calendar.DAY_OF_MONTH );
      }
   }

   /**
    * The day of the given date; no day (isNull) for null.
    */
   public PureDate( com.cyteto.v20.util.DateTime date ) {
      this( date == null ? null : date.getTime() );
   }

   public boolean isNull() {
      return year == 0 && month == 0 && day == 0;
   }

   public boolean after( PureDate other ) {
      return compareTo( other ) > 0;
   }

   public boolean equals( Object o ) {
      return o instanceof PureDate && compareTo( (PureDate) o ) == 0;
   }

   public int hashCode() {
      return (year * 13 + month) * 32 + day;
   }

   /**
    * Milliseconds of the start of this day.
    */
   public long getTime() {
      Calendar calendar = Calendar.getInstance();
      calendar.clear();
      calendar.set( year, month - 1, day );
      return calendar.getTimeInMillis();
   }

   /**
    * The day as a date and time at its midnight.
    */
   public com.cyteto.v20.util.DateTime getDateTime() {
      return new com.cyteto.v20.util.DateTime( getDate() );
   }

   /**
    * The start of this day.
    */
   public Date getDate() {
      return new Date( getTime() );
   }

   public int compareTo( PureDate other ) {
      if( year != other.year ) {
         return year < other.year ? -1 : 1;
      }
      if( month != other.month ) {
         return month < other.month ? -1 : 1;
      }
      return day < other.day ? -1 : ( day == other.day ? 0 : 1 );
   }

   /**
    * The number of days from this day to the other (negative when the other lies before).
    */
   public int diff( PureDate other ) {
      return (int) Math.round( ( other.getTime() - getTime() ) / 86400000.0 );
   }

   /**
    * The number of days from this day to the other, as diff.
    */
   public int distance( PureDate other ) {
      return diff( other );
   }

   /**
    * The day the given number of days after this one.
    */
   public PureDate addDays( int days ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis( getTime() );
      calendar.add( Calendar.DAY_OF_MONTH, days );
      return new PureDate( calendar.getTime() );
   }

   public boolean before( PureDate other ) {
      return compareTo( other ) < 0;
   }

   /** yyyy-MM-dd (the text the REST API reads back). */
   @Override
   public String toString() {
      return String.format( "%04d-%02d-%02d", year, month, day );
   }

}
