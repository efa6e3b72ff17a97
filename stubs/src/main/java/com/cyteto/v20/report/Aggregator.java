// Stand-in for the platform's report framework (not in this repository): how a report column's
// values are aggregated in sum rows.
package com.cyteto.v20.report;

import java.util.List;

public class Aggregator {

   public enum Type {
      AGG_NO, AGG_SUM, AGG_AVG
   }

   private Aggregator() {
   }

   /** The aggregate of the numbers; null for AGG_NO. */
   public static Double aggregate( Type type, List<Double> numbers ) {
      if( type == null || type == Type.AGG_NO ) {
         return null;
      }
      double sum = 0.0;
      for( Double number : numbers ) {
         sum += number;
      }
      if( type == Type.AGG_AVG ) {
         return numbers.isEmpty() ? 0.0 : sum / numbers.size();
      }
      return sum;
   }
}
