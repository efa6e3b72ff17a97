// Stand-in for the platform's duration helpers com.cyteto.v20.util.time.DurationUtils (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.time;

public class DurationUtils {

   private DurationUtils() {
   }

   /**
    * The hours as whole minutes, rounded (1.5 gives 90).
    */
   public static int hoursToMinutes( double hours ) {
      return (int) Math.round( hours * 60.0 );
   }

}
