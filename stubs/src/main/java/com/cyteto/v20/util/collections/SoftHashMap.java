// Stand-in for the platform's class com.cyteto.v20.util.collections.SoftHashMap (the platform is
// not available here). Holds only the members the project calls.
package com.cyteto.v20.util.collections;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map holding its values by soft references: the garbage collector may drop a value
 * when memory runs short, and its entry then is gone. For caches.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

   private final Map<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

   public SoftHashMap() {
   }

   public V get( Object key ) {
      SoftReference<V> ref = map.get( key );
      if( ref == null ) {
         return null;
      }
      V value = ref.get();
      if( value == null ) {
         map.remove( key );
      }
      return value;
   }

   public V put( K key, V value ) {
      SoftReference<V> old = map.put( key, new SoftReference<V>( value ) );
      return old == null ? null : old.get();
   }

   public V remove( Object key ) {
      SoftReference<V> old = map.remove( key );
      return old == null ? null : old.get();
   }

   public boolean containsKey( Object key ) {
      return get( key ) != null;
   }

   public void clear() {
      map.clear();
   }

   public int size() {
      return entrySet().size();
   }

   /** A snapshot of the entries whose values are still held. */
   public Set<Map.Entry<K, V>> entrySet() {
      Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
      for( Iterator<Map.Entry<K, SoftReference<V>>> i = map.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry<K, SoftReference<V>> entry = i.next();
         V value = entry.getValue().get();
         if( value == null ) {
            i.remove();
         }
         else {
            entries.add( new AbstractMap.SimpleEntry<K, V>( entry.getKey(), value ) );
         }
      }
      return entries;
   }

}
