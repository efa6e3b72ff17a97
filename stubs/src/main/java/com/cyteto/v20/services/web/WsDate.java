// Stand-in for the platform's web service date com.cyteto.v20.services.web.WsDate (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.services.web;

import com.cyteto.v20.util.DateTime;

import java.util.Calendar;

/**
 * A calendar day as sent over a web service: year, month (1-12) and day of month.
 */
public class WsDate {

   private int year;
   private int month;
   private int day;

   /** Made from a null date: holds no day. */
   private boolean isNull;

   public WsDate( DateTime date ) {
      if( date == null || date.isNull() ) {
         isNull = true;
      }
      else {
         year = date.get( Calendar.YEAR );
         month = date.get( Calendar.MONTH ) + 1;
         day = date.get( Calendar.DAY_OF_MONTH );
      }
   }

   /**
    * The day at midnight, or null for a WsDate of no day.
    */
   public DateTime toDateTime() {
      if( isNull ) {
         return null;
      }
      DateTime date = new DateTime();
      date.setMidnight( false );
      date.set( Calendar.YEAR, year );
      date.set( Calendar.MONTH, month - 1 );
      date.set( Calendar.DAY_OF_MONTH, day );
      return date;
   }

   public String toString() {
      return isNull ? "" : String.format( "%04d-%02d-%02d", year, month, day );
   }

}
