// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net;

/**
 * A value that tells its observers whenever it is set.
 */
public interface Observable<V, C> {

   V getValue();

   /**
    * Sets the value and then tells every observer, passing the context on.
    */
   void setValue( V value, C context );

   void addObserver( Observer<V, C> observer );

}
