// Stand-in for the platform's web service time com.cyteto.v20.services.web.WsTime (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.services.web;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import java.util.Calendar;

/**
 * A time of day as sent over a web service: hour, minute and second.
 */
public class WsTime {

   /** Seconds after midnight. */
   private int seconds;

   public WsTime() {
   }

   /**
    * The time h:m:s; fields out of their range carry over (8:-30 is 7:30).
    */
   public WsTime( int hour, int minute, int second ) {
      seconds = hour * 3600 + minute * 60 + second;
   }

   public WsTime( DateTime time ) {
      this( time.get( Calendar.HOUR_OF_DAY ), time.get( Calendar.MINUTE ), time.get( Calendar.SECOND ) );
   }

   public int getHour() {
      return seconds / 3600;
   }

   public int getMinute() {
      return seconds / 60 % 60;
   }

   /**
    * The time of day in hours and minutes.
    */
   public Time toTime() {
      return new Time( getHour(), getMinute() );
   }

   public String toString() {
      return String.format( "%02d:%02d:%02d", getHour(), getMinute(), seconds % 60 );
   }

}
