// Stand-in for the platform's QuickPeriod constants, written from the application's callers: the
// parts of a year a user picks quickly (a month, a quarter, a half year, the whole year).
package com.cyteto.v20.common.constants;

import java.util.Calendar;

public enum QuickPeriod
{
   JANUARY( 0, 1 ), FEBRUARY( 1, 1 ), MARCH( 2, 1 ), APRIL( 3, 1 ), MAY( 4, 1 ), JUNE( 5, 1 ),
   JULY( 6, 1 ), AUGUST( 7, 1 ), SEPTEMBER( 8, 1 ), OCTOBER( 9, 1 ), NOVEMBER( 10, 1 ), DECEMBER( 11, 1 ),
   FIRST_QUARTER( 0, 3 ), SECOND_QUARTER( 3, 3 ), THIRD_QUARTER( 6, 3 ), FOURTH_QUARTER( 9, 3 ),
   FIRST_HALFYEAR( 0, 6 ), SECOND_HALFYEAR( 6, 6 ),
   YEAR( 0, 12 );

   private final int firstMonth;
   private final int months;

   private QuickPeriod( int firstMonth, int months )
   {
      this.firstMonth = firstMonth;
      this.months = months;
   }

   /** The first month (java.util.Calendar month number). */
   public int getFirstMonth()
   {
      return firstMonth;
   }

   /** The length in months. */
   public int getMonths()
   {
      return months;
   }

   /** The name under which the constant is stored in documents. */
   public String getName()
   {
      return name();
   }

   /** Finds the constant stored under the given name. */
   public static QuickPeriod forName( String name ) throws ClassNotFoundException
   {
      for ( QuickPeriod constant : values() )
         if ( constant.name().equalsIgnoreCase( name ) )
            return constant;
      throw new ClassNotFoundException( "QuickPeriod " + name );
   }
}
