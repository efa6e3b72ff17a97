// Stand-in for the platform's value range com.cyteto.v20.util.range.Range (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.range;

/**
 * A range of comparable values.
 */
public interface Range<T extends Comparable> {

   public boolean isInside( T value );

   /** The low bound, null when open. */
   public T getLowValue();

   /** The high bound, null when open. */
   public T getHighValue();

   public boolean isLowIncluded();

   public boolean isHighIncluded();

   /** True when no value lies inside. */
   public boolean isEmpty();

   /** The values inside both ranges (possibly empty). */
   public Range<T> intersection( Range<T> other );

}
