// Stand-in for the platform's com.cyteto.v20.util.lang.MemoryUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.lang;

public class MemoryUtils {

   private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

   /**
    * A byte count in the largest fitting unit of 1024, e.g. 1536 gives "1.5 KB".
    */
   public static String humanReadable( long bytes ) {
      double value = bytes;
      int unit = 0;
      while( Math.abs( value ) >= 1024 && unit < UNITS.length - 1 ) {
         value /= 1024;
         unit++;
      }
      if( unit == 0 ) {
         return bytes + " " + UNITS[0];
      }
      return String.format( "%.1f %s", value, UNITS[unit] );
   }

}
