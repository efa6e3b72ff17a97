// Stand-in for the platform's cached value com.cyteto.v20.cache.CacheEntry (the platform is not
// available here).
package com.cyteto.v20.cache;

/**
 * One value held by a cache.
 */
public interface CacheEntry<T> {

   public T get();

}
