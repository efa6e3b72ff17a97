// Stand-in for the platform's NamedPeriod constants, written from the application's callers.
package com.cyteto.v20.common.constants;

public enum NamedPeriod
{
   TODAY, UNTIL_NOW, UNTIL_YESTERDAY, FROM_NOW,
   THIS_WEEK, LAST_WEEK, NEXT_WEEK, THIS_CALENDAR_WEEK, LAST_CALENDAR_WEEK, NEXT_CALENDAR_WEEK,
   THIS_MONTH, NEXT_MONTH, THIS_CALENDAR_MONTH, LAST_CALENDAR_MONTH,
   THIS_QUARTER, LAST_QUARTER, THIS_HALFYEAR, THIS_YEAR, LAST_YEAR, NEXT_YEAR;

   /** The name under which the constant is stored in documents. */
   public String getName()
   {
      return name();
   }

   /** Finds the constant stored under the given name. */
   public static NamedPeriod forName( String name ) throws ClassNotFoundException
   {
      for ( NamedPeriod constant : values() )
         if ( constant.name().equalsIgnoreCase( name ) )
            return constant;
      throw new ClassNotFoundException( "NamedPeriod " + name );
   }
}
