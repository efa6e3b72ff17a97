// Stand-in for the platform's fixed look com.cyteto.v20.document.format.StaticFormat (the platform
// is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;

import java.util.Map;

/**
 * The same look for every value.
 */
public class StaticFormat implements ValueBasedFormats {

   private final ValueBasedFormat format;

   public StaticFormat( ValueBasedFormat format ) {
      this.format = format;
   }

   public ValueBasedFormat evaluate( Value value, Map<String, Value> variables ) {
      return format;
   }

}
