// Stand-in for the platform's QuickPeriod constants, written from the application's callers.
package com.cyteto.v20.common.constants;

public enum QuickPeriod
{
   DAY, WEEK, MONTH, QUARTER, YEAR;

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
