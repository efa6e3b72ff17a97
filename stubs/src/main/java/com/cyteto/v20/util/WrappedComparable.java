// Stand-in for the platform's com.cyteto.v20.util.WrappedComparable (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * A value that sorts as the value it wraps, or in reverse order with revert; an empty value comes
 * first.
 */
public class WrappedComparable implements Comparable<WrappedComparable> {

   private final Comparable value;
   private final boolean revert;

   public WrappedComparable( Comparable value, boolean revert ) {
      this.value = value;
      this.revert = revert;
   }

   @SuppressWarnings( "unchecked" )
   public int compareTo( WrappedComparable other ) {
      int c;
      if( value == null || other.value == null ) {
         c = value == null ? (other.value == null ? 0 : -1) : 1;
      }
      else {
         c = value.compareTo( other.value );
      }
      return revert ? -c : c;
   }

   public boolean equals( Object o ) {
      return o instanceof WrappedComparable && compareTo( (WrappedComparable) o ) == 0;
   }

   public int hashCode() {
      return value == null ? 0 : value.hashCode();
   }

}
