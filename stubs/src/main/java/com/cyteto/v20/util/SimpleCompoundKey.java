// Stand-in for the platform's key of several parts com.cyteto.v20.util.SimpleCompoundKey (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A map key made of several parts; equal when all parts are equal.
 */
public class SimpleCompoundKey implements Serializable {

   private static final long serialVersionUID = 1L;

   private final Object[] parts;

   public SimpleCompoundKey( Object... parts ) {
      this.parts = parts.clone();
   }

   public Object get( int index ) {
      return parts[index];
   }

   public boolean equals( Object o ) {
      return o != null && o.getClass() == getClass() && Arrays.equals( parts, ((SimpleCompoundKey) o).parts );
   }

   public int hashCode() {
      return Arrays.hashCode( parts );
   }

   public String toString() {
      return Arrays.toString( parts );
   }

}
