// Stand-in for the platform's ordered key of several parts com.cyteto.v20.util.CompoundComparable
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * A key of several comparable parts, ordered by its parts in turn.
 */
public interface CompoundComparable extends Comparable<CompoundComparable> {

   /** The part at the given index. */
   public Comparable getComparable( int index );

   /** The part at the given index as it was given. */
   public Object get( int index );

}
