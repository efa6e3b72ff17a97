// Stand-in for the platform's list of conditional looks
// com.cyteto.v20.document.format.ValueBasedFormats (the platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;

import java.util.Map;

/**
 * Chooses the look of a value.
 */
public interface ValueBasedFormats {

   /**
    * The first format whose comparison holds for the value, or null.
    *
    * @param variables named values the comparison may refer to
    */
   public ValueBasedFormat evaluate( Value value, Map<String, Value> variables );

}
