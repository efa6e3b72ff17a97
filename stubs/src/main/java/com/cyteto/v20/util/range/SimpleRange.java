// Stand-in for the platform's value range com.cyteto.v20.util.range.SimpleRange (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.util.range;

/**
 * The values between a low and a high bound, each included or not; a null bound leaves the range
 * open on that side. Ranges sort by their low bound, then by their high bound (open bounds outermost).
 */
public class SimpleRange<T extends Comparable> implements Range<T>, Comparable<SimpleRange<T>> {

   private final T low;
   private final boolean lowIncluded;
   private final T high;
   private final boolean highIncluded;

   public SimpleRange( T low, boolean lowIncluded, T high, boolean highIncluded ) {
      this.low = low;
      this.lowIncluded = lowIncluded;
      this.high = high;
      this.highIncluded = highIncluded;
   }

   public T getLowValue() {
      return low;
   }

   public T getHighValue() {
      return high;
   }

   public boolean isInside( T value ) {
      if( low != null ) {
         int c = value.compareTo( low );
         if( c < 0 || c == 0 && !lowIncluded ) {
            return false;
         }
      }
      if( high != null ) {
         int c = value.compareTo( high );
         if( c > 0 || c == 0 && !highIncluded ) {
            return false;
         }
      }
      return true;
   }

   public int compareTo( SimpleRange<T> other ) {
      int c = compare( low, other.low, -1 );
      return c != 0 ? c : compare( high, other.high, 1 );
   }

   private static int compare( Comparable a, Comparable b, int open ) {
      if( a == null || b == null ) {
         return a == b ? 0 : a == null ? open : -open;
      }
      return a.compareTo( b );
   }

}
