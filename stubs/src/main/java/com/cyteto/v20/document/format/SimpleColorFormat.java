// Stand-in for the platform's fixed background colour
// com.cyteto.v20.document.format.SimpleColorFormat (the platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;

import java.awt.Color;
import java.util.Map;

/**
 * The same background colour for every value.
 */
public class SimpleColorFormat implements ValueBasedFormats {

   private final ValueBasedFormatImpl format = new ValueBasedFormatImpl();

   public SimpleColorFormat( Color color ) {
      format.setBackgroundColor( color );
   }

   public ValueBasedFormat evaluate( Value value, Map<String, Value> variables ) {
      return format;
   }

}
