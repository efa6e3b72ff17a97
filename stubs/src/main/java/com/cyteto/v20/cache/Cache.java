// Stand-in for the platform's cache com.cyteto.v20.cache.Cache (the platform is not available
// here).
package com.cyteto.v20.cache;

/**
 * Values kept under keys until dropped.
 */
public interface Cache<K, V> {

   /**
    * The value kept under the key, or null.
    */
   public V get( K key );

   public void put( K key, V value );

   public void clear();

}
