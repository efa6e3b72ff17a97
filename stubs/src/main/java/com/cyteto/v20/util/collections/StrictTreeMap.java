// Stand-in for the platform's class com.cyteto.v20.util.collections.StrictTreeMap (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.util.TreeMap;

/**
 * A tree map (keys in their natural order) as a StrictSortedMap.
 */
public class StrictTreeMap<K, V> extends TreeMap<K, V> implements StrictSortedMap<K, V> {

   public StrictTreeMap() {
   }

}
