// Stand-in for the platform's consolidator (not in this repository): restrictions (value ranges of
// fields) that let a consolidation skip documents.
package com.cyteto.v20.consolidator.optimizer;

import com.cyteto.v20.util.range.SimpleRanges;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptimizedIterator {

   /** The value ranges a document's field must lie in, by field name. */
   private final Map<String, SimpleRanges> ranges = new LinkedHashMap<String, SimpleRanges>();

   /** Restricts the documents to those whose field lies in one of the ranges. */
   public void addRanges( String field, SimpleRanges fieldRanges ) {
      ranges.put( field, fieldRanges );
   }
}
