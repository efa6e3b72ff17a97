// Stand-in for the platform's numeric helpers com.cyteto.v20.util.MathUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.math.BigDecimal;

/**
 * Comparisons of doubles within a tolerance, and a product without binary rounding noise.
 */
public class MathUtils {

   /** True when a and b differ by no more than epsilon. */
   public static boolean equal( double a, double b, double epsilon ) {
      return Math.abs( a - b ) <= epsilon;
   }

   /**
    * Whether the numbers differ by at most epsilon; with nullAsZero a missing number counts as 0,
    * else it equals only another missing one.
    */
   public static boolean equal( Double a, Double b, boolean nullAsZero, double epsilon ) {
      if( a == null || b == null ) {
         if( !nullAsZero ) {
            return a == b;
         }
         return equal( a == null ? 0 : a.doubleValue(), b == null ? 0 : b.doubleValue(), epsilon );
      }
      return equal( a.doubleValue(), b.doubleValue(), epsilon );
   }

   /** True when a exceeds b by more than epsilon. */
   public static boolean greater( double a, double b, double epsilon ) {
      return a - b > epsilon;
   }

   /** The product of a and b computed on their decimal forms. */
   public static double multiply( double a, double b ) {
      return BigDecimal.valueOf( a ).multiply( BigDecimal.valueOf( b ) ).doubleValue();
   }

}
