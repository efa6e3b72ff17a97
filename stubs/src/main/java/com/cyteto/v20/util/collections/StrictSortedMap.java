// Stand-in for the platform's interface com.cyteto.v20.util.collections.StrictSortedMap (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.util.SortedMap;

/**
 * A sorted map as a StrictMap.
 */
public interface StrictSortedMap<K, V> extends StrictMap<K, V>, SortedMap<K, V> {
}
