// Stand-in for the platform's ordered key of several parts
// com.cyteto.v20.util.SimpleCompoundComparable (the platform is not available here).
package com.cyteto.v20.util;

/**
 * A compound key ordered by its parts in turn; an empty part comes first, fewer parts before
 * more.
 */
public class SimpleCompoundComparable extends SimpleCompoundKey implements CompoundComparable {

   private static final long serialVersionUID = 1L;

   public SimpleCompoundComparable( Object... parts ) {
      super( parts );
   }

   /** The indexes of the parts ordered descending. */
   private final java.util.Set<Integer> descending = new java.util.HashSet<Integer>();

   /** Adds a part, ordered ascending or descending. */
   public void add( Object part, boolean ascending ) {
      add( part );
      if( !ascending ) {
         descending.add( Integer.valueOf( parts.size() - 1 ) );
      }
   }

   public Comparable getComparable( int index ) {
      return (Comparable) parts.get( index );
   }

   @SuppressWarnings( "unchecked" )
   public int compareTo( CompoundComparable compound ) {
      SimpleCompoundComparable other = (SimpleCompoundComparable) compound;
      for( int i = 0; i < Math.min( parts.size(), other.parts.size() ); i++ ) {
         Object a = parts.get( i );
         Object b = other.parts.get( i );
         int c;
         if( a == null || b == null ) {
            c = a == null ? (b == null ? 0 : -1) : 1;
         }
         else if( a instanceof Comparable && a.getClass().isInstance( b ) ) {
            c = ((Comparable<Object>) a).compareTo( b );
         }
         else {
            c = a.toString().compareTo( b.toString() );
         }
         if( c != 0 ) {
            return descending.contains( Integer.valueOf( i ) ) ? -c : c;
         }
      }
      return parts.size() - other.parts.size();
   }

}
