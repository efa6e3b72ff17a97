// Stand-in for the platform's time-of-day value com.cyteto.v20.util.time.Time (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * A time of day in the default time zone, kept as milliseconds since midnight.
 */
public class Time implements Comparable<Time> {

   /** Midnight, the start of the day. */
   public static final Time MIN_TIME = new Time( 0, 0 );

   /** The last millisecond of the day. */
   public static final Time MAX_TIME = new Time( 86399999L );

   private long milliSinceMidnight;

   private Time( long milliSinceMidnight ) {
      this.milliSinceMidnight = milliSinceMidnight;
   }

   /** The time of day of the point in time. */
   public Time( com.cyteto.v20.util.DateTime dateTime ) {
      this( dateTime.getTime() );
   }

   /** A copy of the given time of day. */
   public Time( Time other ) {
      milliSinceMidnight = other.milliSinceMidnight;
   }

   /**
    * The time of day of the given date.
    */
   public Time( Date date ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );
      milliSinceMidnight = ( ( calendar.get( Calendar.HOUR_OF_DAY ) * 60L
            + calendar.get( Calendar.MINUTE ) ) * 60L
            + calendar.get( Calendar.SECOND ) ) * 1000L
            + calendar.get( Calendar.MILLISECOND );
   }

   /**
    * The given hour (0 to 24) and minute of a day.
    */
   public Time( int hour, int minute ) {
      milliSinceMidnight = ( hour * 60L + minute ) * 60000L;
   }

   /**
    * The given hour (0 to 24), minute, second and millisecond of a day.
    */
   public Time( int hour, int minute, int second, int millisecond ) {
      milliSinceMidnight = ( ( hour * 60L + minute ) * 60L + second ) * 1000L + millisecond;
   }

   /** Moves this time of day on by the other's time since midnight. */
   public void add( Time other ) {
      milliSinceMidnight += other.milliSinceMidnight;
   }

   public long getMilliSinceMidnight() {
      return milliSinceMidnight;
   }

   /**
    * This time of day on the day of the given date.
    */
   public Date toDate( Date day ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( day );
      calendar.set( Calendar.HOUR_OF_DAY, 0 );
      calendar.set( Calendar.MINUTE, 0 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
      calendar.add( Calendar.MILLISECOND, ( int )milliSinceMidnight );
      return calendar.getTime();
   }

   public int getHours() {
      return (int) ( milliSinceMidnight / 3600000L );
   }

   public int getMinutes() {
      return (int) ( milliSinceMidnight / 60000L % 60 );
   }

   public int getSeconds() {
      return (int) ( milliSinceMidnight / 1000L % 60 );
   }

   /**
    * This time of day on the day of the given date.
    */
   public Date createDate( Date day ) {
      return toDate( day );
   }

   /**
    * This time of day on the day of the given date.
    */
   public Date createDate( com.cyteto.v20.util.DateTime day ) {
      return toDate( day.getTime() );
   }

   public int compareTo( Time other ) {
      return milliSinceMidnight < other.milliSinceMidnight ? -1
            : ( milliSinceMidnight == other.milliSinceMidnight ? 0 : 1 );
   }

   /** HH:mm, or HH:mm:ss with seconds (the text the REST API reads back). */
   @Override
   public String toString() {
      return getSeconds() == 0 ? String.format( "%02d:%02d", getHours(), getMinutes() )
         : String.format( "%02d:%02d:%02d", getHours(), getMinutes(), getSeconds() );
   }

}
