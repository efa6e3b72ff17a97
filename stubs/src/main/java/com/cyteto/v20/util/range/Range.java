// Stand-in for the platform's value range com.cyteto.v20.util.range.Range (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.range;

/**
 * A range of comparable values.
 */
public interface Range<T extends Comparable> {

   public boolean isInside( T value );

   /** The lower bound (null: open). */
   public T getLowValue();

   /** The upper bound (null: open). */
   public T getHighValue();

}
