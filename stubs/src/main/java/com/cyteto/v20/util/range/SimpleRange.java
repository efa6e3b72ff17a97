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

   public T getLowValue() {
      return low;
   }

   public T getHighValue() {
      return high;
   }

   public boolean isLowIncluded() {
      return lowIncluded;
   }

   public boolean isHighIncluded() {
      return highIncluded;
   }

   public boolean isEmpty() {
      if( low == null || high == null ) {
         return false;
      }
      int c = low.compareTo( high );
      return c > 0 || c == 0 && !(lowIncluded && highIncluded);
   }

   public Range<T> intersection( Range<T> other ) {
      T newLow = low;
      boolean newLowIncluded = lowIncluded;
      int c = compare( other.getLowValue(), low, -1 );
      if( c > 0 ) {
         newLow = other.getLowValue();
         newLowIncluded = other.isLowIncluded();
      }
      else if( c == 0 ) {
         newLowIncluded = lowIncluded && other.isLowIncluded();
      }
      T newHigh = high;
      boolean newHighIncluded = highIncluded;
      c = compare( other.getHighValue(), high, 1 );
      if( c < 0 ) {
         newHigh = other.getHighValue();
         newHighIncluded = other.isHighIncluded();
      }
      else if( c == 0 ) {
         newHighIncluded = highIncluded && other.isHighIncluded();
      }
      return new SimpleRange<T>( newLow, newLowIncluded, newHigh, newHighIncluded );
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
