// Stand-in for the platform's class com.cyteto.v20.util.collections.StrictHashMap (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.util.HashMap;

/**
 * A hash map as a StrictMap.
 */
public class StrictHashMap<K, V> extends HashMap<K, V> implements StrictMap<K, V> {

   public StrictHashMap() {
   }

}
