// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net;

/**
 * Told each time an observed value is set, with the context the setter gave.
 */
public interface Observer<V, C> {

   void valueChanged( Observable<V, C> value, C context );

}
