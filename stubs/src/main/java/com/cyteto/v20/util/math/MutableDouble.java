// Stand-in for the platform's com.cyteto.v20.util.math.MutableDouble (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.math;

/**
 * A double that can be added to, e.g. to sum up within a loop or a called method.
 */
public class MutableDouble {

   private double value;

   public MutableDouble() {
      this.value = 0.0;
   }

   public void add( double amount ) {
      value += amount;
   }

   public double doubleValue() {
      return value;
   }

}
