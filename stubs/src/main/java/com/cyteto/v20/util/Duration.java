// Stand-in for the platform's time span com.cyteto.v20.util.Duration (the platform is not
// available here): hours, shown as hours and minutes.
package com.cyteto.v20.util;

public class Duration {

   private final double hoursPerDay;
   private final double hours;

   /**
    * @param hoursPerDay the hours of one day (e.g. 8 for a working day)
    * @param hours the span in hours
    */
   public Duration( double hoursPerDay, double hours ) {
      this.hoursPerDay = hoursPerDay;
      this.hours = hours;
   }

   /**
    * The span in hours and minutes, e.g. "7:30" or "-0:15".
    */
   public String hoursString() {
      long minutes = Math.round( Math.abs( hours ) * 60 );
      return ( hours < 0 && minutes > 0 ? "-" : "" ) + minutes / 60 + ":" + ( minutes % 60 < 10 ? "0" : "" ) + minutes % 60;
   }

}
