// Stand-in for the platform's holder com.cyteto.v20.util.lang.SimpleObjectAdapter (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.lang;

/**
 * Holds one object (possibly null).
 */
public class SimpleObjectAdapter<T> {

   private final T object;

   public SimpleObjectAdapter( T object ) {
      this.object = object;
   }

   public T get() {
      return object;
   }

}
