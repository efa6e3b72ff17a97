// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net.base;

import java.util.Comparator;
import java.util.List;

/**
 * Yields the greatest result of its nodes in the order of the comparator; null without nodes.
 */
public class MaximumResolvable<T> extends AbstractCompoundResolvable<T> {

   protected final Comparator<T> comparator;

   public MaximumResolvable( Compound compound, Comparator<T> comparator ) {
      super( compound );
      this.comparator = comparator;
   }

   @Override
   protected T combine( List<T> results ) {
      T max = null;
      for ( T result : results )
         if ( max == null || comparator.compare( result, max ) > 0 )
            max = result;
      return max;
   }

}
