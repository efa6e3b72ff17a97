// Stand-in for the platform's DurationFormat constants, written from the application's callers.
package com.cyteto.v20.common.constants;

public enum DurationFormat
{
   DEFAULT, HOURS, DAYS;

   /** The name under which the constant is stored in documents. */
   public String getName()
   {
      return name();
   }

   /** Finds the constant stored under the given name. */
   public static DurationFormat forName( String name ) throws ClassNotFoundException
   {
      for ( DurationFormat constant : values() )
         if ( constant.name().equalsIgnoreCase( name ) )
            return constant;
      throw new ClassNotFoundException( "DurationFormat " + name );
   }
}
