// Stand-in for the platform's fraction com.cyteto.v20.util.math.Quotient (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.math;

/**
 * A numerator over a denominator, kept apart so that sums of quotients add numerators and
 * denominators. A fresh quotient is 0/0.
 */
public class Quotient {

   private final double numerator;
   private final double denominator;

   public Quotient() {
      this( 0.0, 0.0 );
   }

   public Quotient( double numerator, double denominator ) {
      this.numerator = numerator;
      this.denominator = denominator;
   }

   /** A new quotient of the summed numerators over the summed denominators. */
   public Quotient add( Quotient other ) {
      return new Quotient( numerator + other.numerator, denominator + other.denominator );
   }

   public boolean divisionByZero() {
      return denominator == 0.0;
   }

   public double doubleValue() {
      return numerator / denominator;
   }

}
