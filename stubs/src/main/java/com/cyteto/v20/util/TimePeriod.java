// Stand-in for the platform's time span com.cyteto.v20.util.TimePeriod (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A span of time from a start to an end; written and parsed as "HH:mm-HH:mm" on its day.
 */
public class TimePeriod implements Comparable<TimePeriod> {

   private DateTime start;
   private DateTime end;

   /** The industrial hours booked for the span; null where none are. */
   private Double industrialHours;

   public TimePeriod( DateTime start, DateTime end ) {
      this.start = start;
      this.end = end;
   }

   public TimePeriod( Date start, Date end ) {
      this( new DateTime( start ), new DateTime( end ) );
   }

   public TimePeriod( TimePeriod period ) {
      this( period.getStart().getTime(), period.getEnd().getTime() );
   }

   public DateTime getStart() {
      return start;
   }

   public DateTime getEnd() {
      return end;
   }

   public void setStart( DateTime start ) {
      this.start = start;
   }

   public void setEnd( DateTime end ) {
      this.end = end;
   }

   public Double getIndustrialHours() {
      return industrialHours;
   }

   public void setIndustrialHours( Double industrialHours ) {
      this.industrialHours = industrialHours;
   }

   public long getMsecs() {
      return getEnd().getTime().getTime() - getStart().getTime().getTime();
   }

   public double getHours() {
      return getMsecs() / 3600000.0;
   }

   /**
    * Moves the end so that the period lasts that many hours from its start.
    */
   public void setTimeInHours( double hours ) {
      end = new DateTime( new Date( getStart().getTime().getTime() + Math.round( hours * 3600000.0 ) ) );
   }

   public void setTimeInHours( Double hours ) {
      setTimeInHours( hours.doubleValue() );
   }

   /**
    * Moves start and end by that many hours.
    */
   public void shiftByHours( double hours ) {
      long shift = Math.round( hours * 3600000.0 );
      start = new DateTime( new Date( getStart().getTime().getTime() + shift ) );
      end = new DateTime( new Date( getEnd().getTime().getTime() + shift ) );
   }

   /**
    * Start to end inclusive.
    */
   public boolean isInside( Date date ) {
      return !date.before( getStart().getTime() ) && !date.after( getEnd().getTime() );
   }

   public boolean isInside( DateTime date ) {
      return isInside( date.getTime() );
   }

   /**
    * The date lies before the period (before its start).
    */
   public boolean isBefore( DateTime date ) {
      return date.getTime().before( getStart().getTime() );
   }

   /**
    * The date lies after the period (after its end).
    */
   public boolean isAfter( DateTime date ) {
      return date.getTime().after( getEnd().getTime() );
   }

   public boolean overlaps( TimePeriod other ) {
      return !other.getEnd().getTime().before( getStart().getTime() ) && !other.getStart().getTime().after( getEnd().getTime() );
   }

   /**
    * The part both periods share; null where they don't overlap.
    */
   public TimePeriod cut( TimePeriod other ) {
      if( !overlaps( other ) ) {
         return null;
      }
      Date from = getStart().getTime().after( other.getStart().getTime() ) ? getStart().getTime() : other.getStart().getTime();
      Date to = getEnd().getTime().before( other.getEnd().getTime() ) ? getEnd().getTime() : other.getEnd().getTime();
      return new TimePeriod( from, to );
   }

   /**
    * What is left of this period outside the other: the part before it and the part after it
    * (none, one or two periods; the whole period where they don't overlap).
    */
   public TimePeriods cutOut( TimePeriod other ) {
      TimePeriods rest = new TimePeriods();
      if( !overlaps( other ) ) {
         rest.periods.add( new TimePeriod( getStart().getTime(), getEnd().getTime() ) );
         return rest;
      }
      if( other.getStart().getTime().after( getStart().getTime() ) ) {
         rest.periods.add( new TimePeriod( getStart().getTime(), other.getStart().getTime() ) );
      }
      if( other.getEnd().getTime().before( getEnd().getTime() ) ) {
         rest.periods.add( new TimePeriod( other.getEnd().getTime(), getEnd().getTime() ) );
      }
      return rest;
   }

   public int compareTo( TimePeriod other ) {
      int result = getStart().getTime().compareTo( other.getStart().getTime() );
      return result != 0 ? result : getEnd().getTime().compareTo( other.getEnd().getTime() );
   }

   public boolean equals( Object o ) {
      return o instanceof TimePeriod && compareTo( (TimePeriod) o ) == 0;
   }

   public int hashCode() {
      return getStart().getTime().hashCode() * 31 + getEnd().getTime().hashCode();
   }

   /**
    * "HH:mm-HH:mm".
    */
   public String toString() {
      return time( getStart() ) + "-" + time( getEnd() );
   }

   /**
    * The span as text in a style; the stand-in writes every style as "HH:mm-HH:mm".
    */
   public String toString( byte style ) {
      return time( getStart() ) + "-" + time( getEnd() );
   }

   private static String time( DateTime date ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date.getTime() );
      return String.format( "%02d:%02d", calendar.get( Calendar.HOUR_OF_DAY ), calendar.get( Calendar.MINUTE ) );
   }

   /**
    * As parse( text, null ).
    */
   public static TimePeriod parse( String text ) {
      return parse( text, null );
   }

   /**
    * With field Calendar.DATE (5) a period of whole days "date-date" (d.M.yyyy or the locale's
    * date form), the end day included; else as parse( text, date ). Null where the text is no such
    * period.
    */
   public static TimePeriod parse( String text, DateTime date, byte field ) {
      if( field != Calendar.DATE ) {
         return parse( text, date );
      }
      if( text == null || text.indexOf( '-' ) < 0 ) {
         return null;
      }
      try {
         DateTime from = day( text.substring( 0, text.indexOf( '-' ) ) );
         DateTime to = day( text.substring( text.indexOf( '-' ) + 1 ) );
         from.setMidnight( false );
         to.setMidnight( true );
         return new TimePeriod( from, to );
      }
      catch( com.cyteto.v20.application.BsmException ex ) {
         return null;
      }
   }

   private static DateTime day( String text ) throws com.cyteto.v20.application.BsmException {
      try {
         return new DateTime( text, true );
      }
      catch( com.cyteto.v20.application.BsmException ex ) {
         return new DateTime( text, false );
      }
   }

   /**
    * "H[:mm]-H[:mm]" on the day of date (on 1 January 1970 without one); an end before the start
    * lies on the next day (a period over midnight); null where the text is no such period.
    */
   public static TimePeriod parse( String text, DateTime date ) {
      if( text == null ) {
         return null;
      }
      String[] parts = text.trim().split( "-" );
      if( parts.length != 2 ) {
         return null;
      }
      Date day = date == null ? new Date( 0 ) : date.getTime();
      Date from = atTime( day, parts[0] );
      Date to = atTime( day, parts[1] );
      if( from == null || to == null ) {
         return null;
      }
      if( to.before( from ) ) {
         // the period runs over midnight: its end lies on the next day
         Calendar calendar = Calendar.getInstance();
         calendar.setTime( to );
         calendar.add( Calendar.DAY_OF_MONTH, 1 );
         to = calendar.getTime();
      }
      return new TimePeriod( from, to );
   }

   private static Date atTime( Date day, String text ) {
      String[] fields = text.trim().split( ":" );
      try {
         int hour = Integer.parseInt( fields[0].trim() );
         int minute = fields.length > 1 ? Integer.parseInt( fields[1].trim() ) : 0;
         if( fields.length > 2 || hour < 0 || hour > 24 || minute < 0 || minute > 59 ) {
            return null;
         }
         Calendar calendar = Calendar.getInstance();
         calendar.setTime( day );
         calendar.set( Calendar.HOUR_OF_DAY, 0 );
         calendar.set( Calendar.MINUTE, 0 );
         calendar.set( Calendar.SECOND, 0 );
         calendar.set( Calendar.MILLISECOND, 0 );
         calendar.add( Calendar.MINUTE, hour * 60 + minute );
         return calendar.getTime();
      }
      catch( NumberFormatException ex ) {
         return null;
      }
   }

}
