// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net;

/**
 * A value that becomes known at some point; until then hasResult() is false.
 */
public interface Resolvable<T> {

   boolean hasResult();

   /**
    * The value, or null while it is not resolved.
    */
   T getResult();

}
