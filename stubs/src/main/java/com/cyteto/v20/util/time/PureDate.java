// Stand-in for the platform's date-without-time value com.cyteto.v20.util.time.PureDate (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * A calendar day (year, month, day) in the default time zone.
 */
public class PureDate {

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
    * The day of the given date.
    */
   public PureDate( Date date ) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );
      year = calendar.get( Calendar.YEAR );
      month = calendar.get( Calendar.MONTH ) + 1;
      day = calendar.get( Calendar.DAY_OF_MONTH );
   }

   private int compareTo( PureDate other ) {
      if( year != other.year ) {
         return year < other.year ? -1 : 1;
      }
      if( month != other.month ) {
         return month < other.month ? -1 : 1;
      }
      return day < other.day ? -1 : ( day == other.day ? 0 : 1 );
   }

   public boolean before( PureDate other ) {
      return compareTo( other ) < 0;
   }

}
