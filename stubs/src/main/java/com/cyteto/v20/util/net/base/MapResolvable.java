// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net.base;

import java.util.Map;

import com.cyteto.v20.util.net.Resolvable;

/**
 * Resolved as soon as the shared map holds a value for the key; reads the map each time, so
 * values put there later become visible.
 */
public class MapResolvable<K, V> implements Resolvable<V> {

   protected final Map<K, V> map;
   protected final K key;

   public MapResolvable( Map<K, V> map, K key ) {
      this.map = map;
      this.key = key;
   }

   @Override
   public boolean hasResult() {
      return map.get( key ) != null;
   }

   @Override
   public V getResult() {
      return map.get( key );
   }

   @Override
   public String toString() {
      return key + "->" + map.get( key );
   }

}
