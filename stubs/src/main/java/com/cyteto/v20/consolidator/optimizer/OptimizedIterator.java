// Stand-in for the platform's consolidator (not in this repository): restrictions (value ranges of
// fields) that let a consolidation skip documents.
package com.cyteto.v20.consolidator.optimizer;

import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRanges;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptimizedIterator {

   private final Map<String, SimpleRanges> ranges = new LinkedHashMap<>();

   /** Restricts the field to the ranges (added to those given before for it). */
   public void addRanges( String field, SimpleRanges fieldRanges ) {
      SimpleRanges given = ranges.get( field );
      if( given == null ) {
         ranges.put( field, fieldRanges );
      }
      else {
         for( Object range : fieldRanges ) {
            given.add( (Range) range );
         }
      }
   }

}
