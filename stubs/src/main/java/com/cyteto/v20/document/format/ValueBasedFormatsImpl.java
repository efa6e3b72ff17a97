// Stand-in for the platform's list of conditional looks
// com.cyteto.v20.document.format.ValueBasedFormatsImpl (the platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Formats tried in the order added; a format's value may name a variable as $Name.
 */
public class ValueBasedFormatsImpl implements ValueBasedFormats {

   private final List<ValueBasedFormat> formats = new ArrayList<ValueBasedFormat>();

   public ValueBasedFormatsImpl() {
   }

   /**
    * A copy of the formats of the other list (if it is one of this kind).
    */
   public ValueBasedFormatsImpl( ValueBasedFormats formats ) {
      if( formats instanceof ValueBasedFormatsImpl ) {
         this.formats.addAll( ((ValueBasedFormatsImpl) formats).formats );
      }
   }

   public void add( ValueBasedFormat format ) {
      formats.add( format );
   }

   public Iterator<ValueBasedFormat> iterator() {
      return formats.iterator();
   }

   public int size() {
      return formats.size();
   }

   public ValueBasedFormat evaluate( Value value, Map<String, Value> variables ) {
      for( ValueBasedFormat format : formats ) {
         String given = format.getValue();
         Value expected = given != null && given.startsWith( "$" ) && variables != null
                          && variables.containsKey( given.substring( 1 ) )
            ? variables.get( given.substring( 1 ) ) : new Value( given );
         if( format.getComparator().matches( value, expected ) ) {
            return format;
         }
      }
      return null;
   }

}
