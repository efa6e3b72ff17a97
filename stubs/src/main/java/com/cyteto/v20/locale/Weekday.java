// Stand-in for the platform's weekday com.cyteto.v20.locale.Weekday (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.locale;

import com.cyteto.v20.util.DateTime;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A day of the week (Calendar.SUNDAY to Calendar.SATURDAY) with its captions (category
 * "Value.Weekday", the English short name as key).
 */
public class Weekday {

   private final int day;

   private Weekday( int day ) {
      this.day = day;
   }

   /** The weekday of the date. */
   public static Weekday forDate( DateTime date ) {
      return new Weekday( date.get( Calendar.DAY_OF_WEEK ) );
   }

   /** The short caption ("Mon" ... "Sun" as keys). */
   public LocalizedString getShortCaption() {
      return new LocalizedString( "Value.Weekday", new DateFormatSymbols( Locale.ENGLISH ).getShortWeekdays()[day] );
   }
}
