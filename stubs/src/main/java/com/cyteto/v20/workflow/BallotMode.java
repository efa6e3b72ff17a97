// Stand-in for the platform's ballot modes (how many voters decide a side), written from the application's callers.
package com.cyteto.v20.workflow;

public enum BallotMode
{
   /** One vote of the side decides. */
   SOME,
   /** Every registered voter must vote for the side. */
   ALL;

   /** Finds the mode stored under the given name. */
   public static BallotMode forName( String name ) throws ClassNotFoundException
   {
      for ( BallotMode mode : values() )
         if ( mode.name().equalsIgnoreCase( name ) )
            return mode;
      throw new ClassNotFoundException( "BallotMode " + name );
   }
}
