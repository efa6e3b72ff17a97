// Stand-in for the platform's date-time value com.cyteto.v20.util.DateTime (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A point in time in the default time zone whose calendar fields (java.util.Calendar field
 * numbers) can be shifted.
 */
public class DateTime {

   private Calendar calendar = Calendar.getInstance();

   public DateTime() {
   }

   public DateTime( Date date ) {
      calendar.setTime( date );
   }

   public DateTime( DateTime other ) {
      calendar.setTime( other.getTime() );
   }

   /** -1, 0 or 1 as this point in time is before, equal to or after the other. */
   public int compare( DateTime other ) {
      return Integer.signum( getTime().compareTo( other.getTime() ) );
   }

   /** The calendar field (java.util.Calendar field number). */
   public int get( int field ) {
      return calendar.get( field );
   }

   public void add( int field, int amount ) {
      calendar.add( field, amount );
   }

   public Date getTime() {
      return calendar.getTime();
   }

   public int compareTo( DateTime other ) {
      return getTime().compareTo( other.getTime() );
   }

}
