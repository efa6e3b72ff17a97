// Stand-in for the platform's interface com.cyteto.v20.util.collections.StrictMap (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.util.Map;

/**
 * A map.
 */
public interface StrictMap<K, V> extends Map<K, V> {
}
