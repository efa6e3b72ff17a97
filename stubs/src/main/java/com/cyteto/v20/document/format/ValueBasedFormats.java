// Stand-in for the platform's list of conditional looks
// com.cyteto.v20.document.format.ValueBasedFormats (the platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Chooses the look of a value.
 */
public interface ValueBasedFormats extends Iterable<ValueBasedFormat> {

   /**
    * The first format whose comparison holds for the value, or null.
    *
    * @param variables named values the comparison may refer to
    */
   public ValueBasedFormat evaluate( Value value, Map<String, Value> variables );

   /**
    * The listed formats in their order; none for a look computed from the value alone.
    */
   public default Iterator<ValueBasedFormat> iterator() {
      return Collections.emptyIterator();
   }

}
