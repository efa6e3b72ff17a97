// Stand-in for the platform's com.cyteto.v20.util.ReverseComparable (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * A value that sorts in the reverse order of the value it wraps.
 */
public class ReverseComparable implements Comparable<ReverseComparable> {

   private final Comparable value;

   public ReverseComparable( Comparable value ) {
      this.value = value;
   }

   @SuppressWarnings( "unchecked" )
   public int compareTo( ReverseComparable other ) {
      return other.value.compareTo( value );
   }

   public boolean equals( Object o ) {
      return o instanceof ReverseComparable && value.equals( ((ReverseComparable) o).value );
   }

   public int hashCode() {
      return value.hashCode();
   }

}
