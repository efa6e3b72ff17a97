// Stand-in for the platform's weighted average com.cyteto.v20.util.Average (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * The average of values added with weights.
 */
public class Average {

   private double sum;
   private double weights;

   /** Adds the value with the weight (a weight of 0 adds nothing). */
   public void add( double value, double weight ) {
      sum += value * weight;
      weights += weight;
   }

   /** The weighted average; 0 while no weight was added. */
   public double getAverage() {
      return weights == 0.0 ? 0.0 : sum / weights;
   }
}
