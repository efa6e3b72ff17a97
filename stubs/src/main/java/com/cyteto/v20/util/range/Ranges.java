// Stand-in for the platform's set of value ranges com.cyteto.v20.util.range.Ranges (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.range;

/**
 * A set of ranges of comparable values, iterated in order.
 */
public interface Ranges<T extends Comparable> extends Iterable<Range<T>> {

   public int size();

   public void add( Range<T> range );

   /** The lowest bound of all ranges. */
   public T getLowValue();

   /** The highest bound of all ranges. */
   public T getHighValue();

   /** The gaps between low and high that no range covers. */
   public Ranges<T> invert( SimpleRangeEnd<T> low, SimpleRangeEnd<T> high );

}
