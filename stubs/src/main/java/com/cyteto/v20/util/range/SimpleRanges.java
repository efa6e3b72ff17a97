// Stand-in for the platform's set of value ranges com.cyteto.v20.util.range.SimpleRanges (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Ranges kept in the order of their low bounds.
 */
public class SimpleRanges<T extends Comparable> implements Ranges<T> {

   private final List<Range<T>> ranges = new ArrayList<Range<T>>();

   public int size() {
      return ranges.size();
   }

   @SuppressWarnings( "unchecked" )
   public void add( Range<T> range ) {
      int i = 0;
      while( i < ranges.size() && compareLow( ranges.get( i ), range ) <= 0 ) {
         i++;
      }
      ranges.add( i, range );
   }

   public Iterator<Range<T>> iterator() {
      return Collections.unmodifiableList( ranges ).iterator();
   }

   public T getLowValue() {
      T low = null;
      for( Range<T> range : ranges ) {
         if( range.getLowValue() == null ) {
            return null;
         }
         low = low == null || lower( range.getLowValue(), low ) ? range.getLowValue() : low;
      }
      return low;
   }

   public T getHighValue() {
      T high = null;
      for( Range<T> range : ranges ) {
         if( range.getHighValue() == null ) {
            return null;
         }
         high = high == null || lower( high, range.getHighValue() ) ? range.getHighValue() : high;
      }
      return high;
   }

   public Ranges<T> invert( SimpleRangeEnd<T> low, SimpleRangeEnd<T> high ) {
      SimpleRanges<T> gaps = new SimpleRanges<T>();
      T from = low.getValue();
      boolean fromIncluded = low.isIncluded();
      T to = high.getValue();
      for( Range<T> range : ranges ) {
         if( range.isEmpty() ) {
            continue;
         }
         T start = range.getLowValue();
         if( start != null && to != null && lower( to, start ) ) {
            break;
         }
         if( start != null && (from == null || lower( from, start ) ||
               from.compareTo( start ) == 0 && fromIncluded && !range.isLowIncluded()) ) {
            gaps.add( new SimpleRange<T>( from, fromIncluded, start, !range.isLowIncluded() ) );
         }
         T end = range.getHighValue();
         if( end == null ) {
            return gaps;
         }
         if( from == null || lower( from, end ) || from.compareTo( end ) == 0 && range.isHighIncluded() ) {
            from = end;
            fromIncluded = !range.isHighIncluded();
         }
      }
      if( to == null || from == null || lower( from, to ) ||
            from.compareTo( to ) == 0 && fromIncluded && high.isIncluded() ) {
         gaps.add( new SimpleRange<T>( from, fromIncluded, to, high.isIncluded() ) );
      }
      return gaps;
   }

   @SuppressWarnings( "unchecked" )
   private boolean lower( T a, T b ) {
      return a.compareTo( b ) < 0;
   }

   @SuppressWarnings( "unchecked" )
   private int compareLow( Range<T> a, Range<T> b ) {
      if( a.getLowValue() == null || b.getLowValue() == null ) {
         return a.getLowValue() == b.getLowValue() ? 0 : a.getLowValue() == null ? -1 : 1;
      }
      return a.getLowValue().compareTo( b.getLowValue() );
   }

}
