// Stand-in for the platform's cache com.cyteto.v20.cache.MemorySensitiveCache (the platform is not
// available here).
package com.cyteto.v20.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache whose values the garbage collector may drop when memory runs short; a dropped value
 * reads as null.
 */
public class MemorySensitiveCache<K, V> implements Cache<K, V> {

   private final Map<K, SoftReference<V>> values = new HashMap<K, SoftReference<V>>();

   public MemorySensitiveCache() {
   }

   public synchronized V get( K key ) {
      SoftReference<V> reference = values.get( key );
      return reference == null ? null : reference.get();
   }

   public synchronized void put( K key, V value ) {
      values.put( key, new SoftReference<V>( value ) );
   }

   public synchronized void remove( K key ) {
      values.remove( key );
   }

   public synchronized void clear() {
      values.clear();
   }

}
