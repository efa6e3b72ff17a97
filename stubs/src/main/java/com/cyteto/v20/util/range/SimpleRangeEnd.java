// Stand-in for the platform's range bound com.cyteto.v20.util.range.SimpleRangeEnd (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.range;

/**
 * One bound of a range: its value, whether the value itself belongs to the range, and whether the
 * bound is set at all (an unset bound leaves the range open).
 */
public class SimpleRangeEnd<T extends Comparable> {

   private final T value;
   private final boolean included;
   private final boolean bounded;

   public SimpleRangeEnd( T value, boolean included, boolean bounded ) {
      this.value = value;
      this.included = included;
      this.bounded = bounded && value != null;
   }

   public T getValue() {
      return bounded ? value : null;
   }

   public boolean isIncluded() {
      return included;
   }

}
