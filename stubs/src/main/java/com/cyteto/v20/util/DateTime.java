// Stand-in for the platform's date-time value com.cyteto.v20.util.DateTime (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A point in time in the default time zone whose calendar fields (java.util.Calendar field
 * numbers) can be shifted.
 */
public class DateTime extends FixDateTime implements Comparable<DateTime> {

   private Calendar calendar = Calendar.getInstance();

   /** Made from a null date: holds no point in time. */
   private boolean isNull;

   public DateTime() {
   }

   public DateTime( Date date ) {
      if( date == null ) {
         isNull = true;
      }
      else {
         calendar.setTime( date );
      }
   }

   /** The point in time given in milliseconds since 1970-01-01 UTC. */
   public DateTime( long millis ) {
      calendar.setTimeInMillis( millis );
   }

   /** The start of the given day; no point in time for a null day. */
   public DateTime( com.cyteto.v20.util.time.PureDate date ) {
      this( date == null || date.isNull() ? null : date.getDate() );
   }

   /** The time of day of this point in time. */
   public com.cyteto.v20.util.time.Time getTimeOnly() {
      return new com.cyteto.v20.util.time.Time( getTime() );
   }

   public long getTimeMillis() {
      return calendar.getTimeInMillis();
   }

   /** A new value on the same day at midnight. */
   public DateTime dateOnly() {
      DateTime day = new DateTime( this );
      day.setMidnight( false );
      return day;
   }

   /** The calendar this value is held in. */
   public Calendar getCalendar() {
      return calendar;
   }

   /** Sets the time of day, keeping the day. */
   public void setTime( com.cyteto.v20.util.time.Time time ) {
      setMidnight( false );
      calendar.add( Calendar.MILLISECOND, ( int )time.getMilliSinceMidnight() );
   }

   public boolean isNull() {
      return isNull;
   }

   /** Whole calendar days from this day to the other's day (negative if it is earlier). */
   public int daysTill( DateTime other ) {
      long thisDay = new com.cyteto.v20.util.time.PureDate( this ).getDate().getTime();
      long otherDay = new com.cyteto.v20.util.time.PureDate( other ).getDate().getTime();
      return ( int )Math.round( ( otherDay - thisDay ) / 86400000.0 );
   }

   /** Whole calendar days from this day to the other's day (negative if it is earlier). */
   public int daysUntil( DateTime other ) {
      return daysTill( other );
   }

   /** The time of day in the default locale's short form. */
   public String getTimeString() {
      return java.text.DateFormat.getTimeInstance( java.text.DateFormat.SHORT ).format( getTime() );
   }

   /** The date in the default locale's medium form and the time of day in its short form. */
   public String getDateTimeString() {
      return java.text.DateFormat.getDateTimeInstance( java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT ).format( getTime() );
   }

   /** The day at that time of day. */
   public DateTime( com.cyteto.v20.util.time.PureDate day, com.cyteto.v20.util.time.Time time ) {
      calendar.setTime( day.getDate() );
      setTime( time );
   }

   /**
    * The point in time written in text: with fixedFormat as d.M.yyyy with an optional H:mm:ss or
    * H:mm time, otherwise in the default locale's forms that getDateTimeString and getDateString
    * write. Text in neither form is a platform error (BsmException).
    */
   public DateTime( String text, boolean fixedFormat ) throws com.cyteto.v20.application.BsmException {
      java.text.DateFormat[] formats = fixedFormat ? new java.text.DateFormat[] {
         new java.text.SimpleDateFormat( "d.M.yyyy H:mm:ss" ), new java.text.SimpleDateFormat( "d.M.yyyy H:mm" ),
         new java.text.SimpleDateFormat( "d.M.yyyy" ) } : new java.text.DateFormat[] {
         java.text.DateFormat.getDateTimeInstance( java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT ),
         java.text.DateFormat.getDateInstance( java.text.DateFormat.MEDIUM ) };
      for( java.text.DateFormat format : formats ) {
         format.setLenient( false );
         java.text.ParsePosition position = new java.text.ParsePosition( 0 );
         Date date = format.parse( text.trim(), position );
         if( date != null && position.getIndex() == text.trim().length() ) {
            calendar.setTime( date );
            return;
         }
      }
      throw new com.cyteto.v20.application.BsmException( "Not a date: " + text );
   }

   /** Sets the point in time to the one written in text (the forms of DateTime( text, fixedFormat )). */
   public void setTimeFromDateTimeString( String text, boolean fixedFormat ) throws com.cyteto.v20.application.BsmException {
      calendar.setTime( new DateTime( text, fixedFormat ).getTime() );
   }

   /** The date and time as getDateTimeString writes them. */
   public String toString() {
      return getDateTimeString();
   }

   /** A copy of the other point in time; no point in time for a null one. */
   public DateTime( DateTime other ) {
      this( other == null ? null : other.getTime() );
   }

   public DateTime( FixDateTime other ) {
      this( (DateTime) other );
   }

   /** Midnight of the day (month counted from 0, as java.util.Calendar does). */
   public DateTime( int year, int month, int day ) {
      calendar.clear();
      calendar.set( year, month, day );
   }

   /** That moment (month counted from 0, as java.util.Calendar does). */
   public DateTime( int year, int month, int day, int hour, int minute, int second, int millisecond ) {
      calendar.clear();
      calendar.set( year, month, day, hour, minute, second );
      calendar.set( java.util.Calendar.MILLISECOND, millisecond );
   }

   /** -1, 0 or 1 as this point in time is before, equal to or after the other. */
   public int compare( DateTime other ) {
      return Integer.signum( getTime().compareTo( other.getTime() ) );
   }

   /** The calendar field (java.util.Calendar field number). */
   public int get( int field ) {
      return calendar.get( field );
   }

   /** Sets the calendar field (java.util.Calendar field number). */
   public void set( int field, int value ) {
      calendar.set( field, value );
   }

   /** Moves to the midnight that starts the day, or with end to the one that ends it (24:00, the next day's start). */
   public void setMidnight( boolean end ) {
      calendar.set( Calendar.HOUR_OF_DAY, 0 );
      calendar.set( Calendar.MINUTE, 0 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
      if( end ) {
         calendar.add( Calendar.DAY_OF_MONTH, 1 );
      }
   }

   /**
    * The date ("dd.MM.yyyy") and the time of day ("HH:mm", with seconds ":ss") as asked for, as a
    * user enters them; the time is left out (empty) at midnight, a date without a time.
    */
   public String getManualDateTimeString( boolean withDate, boolean withTime, boolean withSeconds ) {
      StringBuilder text = new StringBuilder();
      if( withDate ) {
         text.append( new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( getTime() ) );
      }
      boolean midnight = calendar.get( java.util.Calendar.HOUR_OF_DAY ) == 0 && calendar.get( java.util.Calendar.MINUTE ) == 0
         && calendar.get( java.util.Calendar.SECOND ) == 0;
      if( withTime && !midnight ) {
         text.append( text.length() > 0 ? " " : "" );
         text.append( new java.text.SimpleDateFormat( withSeconds ? "HH:mm:ss" : "HH:mm" ).format( getTime() ) );
      }
      return text.toString();
   }

   /** The date in the default locale's medium form. */
   public String getDateString() {
      return java.text.DateFormat.getDateInstance( java.text.DateFormat.MEDIUM ).format( getTime() );
   }

   public void add( int field, int amount ) {
      calendar.add( field, amount );
   }

   public Date getTime() {
      return calendar.getTime();
   }

   /**
    * Rounds to the calendar field (java.util.Calendar, e.g. 13 seconds): the finer fields are cut
    * off when down, else rounded half up.
    */
   public void round( int field, boolean down ) {
      long unit;
      switch( field ) {
         case java.util.Calendar.SECOND:
            unit = 1000L;
            break;
         case java.util.Calendar.MINUTE:
            unit = 60000L;
            break;
         case java.util.Calendar.HOUR_OF_DAY:
         case java.util.Calendar.HOUR:
            unit = 3600000L;
            break;
         default:
            unit = 1L;
      }
      long millis = calendar.getTimeInMillis();
      long rest = Math.floorMod( millis, unit );
      calendar.setTimeInMillis( millis - rest + ( !down && rest * 2 >= unit ? unit : 0 ) );
   }

   public int compareTo( DateTime other ) {
      return getTime().compareTo( other.getTime() );
   }

   /** Equal when both stand for the same point in time (used as map keys). */
   public boolean equals( Object other ) {
      return other instanceof DateTime && ((DateTime) other).getTime().equals( getTime() );
   }

   public int hashCode() {
      return getTime().hashCode();
   }

}
