// Stand-in for the platform's list of time spans com.cyteto.v20.util.TimePeriods (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Time spans of a day, written "H:mm-H:mm,H:mm-H:mm" (also separated by ";" or blanks).
 */
public class TimePeriods {

   final List<TimePeriod> periods = new ArrayList<TimePeriod>();

   /**
    * The periods of the text (see TimePeriod.parse); parts that are no period are left out, and
    * null or empty text gives none.
    */
   public static TimePeriods parse( String text ) {
      TimePeriods result = new TimePeriods();
      if( text != null ) {
         for( String part : text.split( "[,;\\s]+" ) ) {
            TimePeriod period = TimePeriod.parse( part );
            if( period != null ) {
               result.periods.add( period );
            }
         }
      }
      return result;
   }

   public TimePeriods() {
   }

   public void add( TimePeriod period ) {
      periods.add( period );
   }

   public int size() {
      return periods.size();
   }

   public TimePeriod get( int index ) {
      return periods.get( index );
   }

   public int periodCount() {
      return periods.size();
   }

   public TimePeriod getPeriod( int index ) {
      return periods.get( index );
   }

   /**
    * The sum of the periods' hours.
    */
   public double getTimeInHours() {
      double hours = 0.0;
      for( TimePeriod period : periods ) {
         hours += period.getHours();
      }
      return hours;
   }

}
