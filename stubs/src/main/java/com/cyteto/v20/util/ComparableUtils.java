// Stand-in for the platform's helpers com.cyteto.v20.util.ComparableUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * Minimum and maximum of comparable values; null values are skipped, so the result is null only
 * when all values are null.
 */
public class ComparableUtils {

   @SuppressWarnings( "unchecked" )
   public static <T extends Comparable> T getMin( T... values ) {
      T result = null;
      for( T value : values ) {
         if( value != null && (result == null || value.compareTo( result ) < 0) ) {
            result = value;
         }
      }
      return result;
   }

   @SuppressWarnings( "unchecked" )
   public static <T extends Comparable> T getMax( T... values ) {
      T result = null;
      for( T value : values ) {
         if( value != null && (result == null || value.compareTo( result ) > 0) ) {
            result = value;
         }
      }
      return result;
   }

}
