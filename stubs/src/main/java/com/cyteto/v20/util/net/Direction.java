// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net;

import java.util.Comparator;

/**
 * An ordering of values together with the distance between two of them in that ordering.
 */
public interface Direction<T, D> extends Comparator<T> {

   D getDifference( T t1, T t2 );

}
