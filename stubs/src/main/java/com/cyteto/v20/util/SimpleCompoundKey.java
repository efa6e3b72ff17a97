// Stand-in for the platform's key of several parts com.cyteto.v20.util.SimpleCompoundKey (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A map key made of several parts, given at once or added one by one; equal when all parts are
 * equal.
 */
public class SimpleCompoundKey implements Serializable {

   private static final long serialVersionUID = 1L;

   protected final List<Object> parts = new ArrayList<Object>();

   public SimpleCompoundKey( Object... parts ) {
      this.parts.addAll( Arrays.asList( parts ) );
   }

   public void add( Object part ) {
      parts.add( part );
   }

   public Object get( int index ) {
      return parts.get( index );
   }

   /** The number of parts. */
   public int size() {
      return parts.size();
   }

   public Object getKey( int index ) {
      return parts.get( index );
   }

   public boolean equals( Object o ) {
      return o != null && o.getClass() == getClass() && parts.equals( ((SimpleCompoundKey) o).parts );
   }

   public int hashCode() {
      return parts.hashCode();
   }

   public String toString() {
      return parts.toString();
   }

}
