// Stand-in for the platform's class com.cyteto.v20.util.time.PersonDayTime (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.time;

import java.util.Calendar;
import java.util.Date;

import com.cyteto.v20.util.DateTime;

/**
 * A point in a person's working time: a calendar day (its midnight in the default time zone)
 * and the part of that day's working time already passed (0.0 at the start of the day, 1.0 at
 * its end).
 */
public class PersonDayTime implements Comparable<PersonDayTime> {

   private static final long DAY_MILLIS = 86400000L;

   private final Date day;
   private final double personTime;

   public PersonDayTime( Date date, double personTime ) {
      this.day = midnight( date );
      this.personTime = personTime;
   }

   public PersonDayTime( Date date, PersonTime personTime ) {
      this( date, personTime.getTime() );
   }

   public PersonDayTime( DateTime date, double personTime ) {
      this( date.getTime(), personTime );
   }

   private static Date midnight( Date date ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );
      calendar.set( Calendar.HOUR_OF_DAY, 0 );
      calendar.set( Calendar.MINUTE, 0 );
      calendar.set( Calendar.SECOND, 0 );
      calendar.set( Calendar.MILLISECOND, 0 );
      return calendar.getTime();
   }

   /** The day (its midnight). */
   public Date getDay() {
      return new Date( day.getTime() );
   }

   /** The part of the day's working time passed, 0.0 to 1.0. */
   public double getPersonTime() {
      return personTime;
   }

   public PersonTime getTime() {
      return new PersonTime( personTime );
   }

   /** Whole calendar days from this day to the other's day (time zone shifts rounded away). */
   private int daysTo( PersonDayTime other ) {
      return ( int )Math.round( ( other.day.getTime() - day.getTime() ) / ( double )DAY_MILLIS );
   }

   /**
    * The working days from this point to the other: the days between them plus the difference
    * of their day parts; e.g. from day 1 at 0.0 to day 2 at 1.0 gives 2.0.
    */
   public double diff( PersonDayTime other ) {
      return daysTo( other ) + other.personTime - personTime;
   }

   /**
    * The same point with the day part in [0.0, 1.0): the end of a day (1.0) becomes the start of
    * the next day.
    */
   public PersonDayTime normalize() {
      int days = ( int )Math.floor( personTime );
      if( days == 0 ) {
         return this;
      }
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( day );
      calendar.add( Calendar.DAY_OF_YEAR, days );
      return new PersonDayTime( calendar.getTime(), personTime - days );
   }

   /**
    * The real point in time: the day part spread over the working time from morning to evening of
    * the day.
    */
   public Date createRealTime( Time morning, Time evening ) {
      Date start = morning.toDate( day );
      Date end = evening.toDate( day );
      return new Date( start.getTime() + Math.round( ( end.getTime() - start.getTime() ) * personTime ) );
   }

   public boolean before( PersonDayTime other ) {
      return compareTo( other ) < 0;
   }

   public boolean after( PersonDayTime other ) {
      return compareTo( other ) > 0;
   }

   public int compareTo( PersonDayTime other ) {
      int c = day.compareTo( other.day );
      return c != 0 ? c : Double.compare( personTime, other.personTime );
   }

   public boolean equals( Object o ) {
      return o instanceof PersonDayTime && compareTo( ( PersonDayTime )o ) == 0;
   }

   public int hashCode() {
      return day.hashCode() * 31 + Double.valueOf( personTime ).hashCode();
   }

   public String toString() {
      return day + " " + personTime;
   }

}
