// Stand-in for the platform's cached value com.cyteto.v20.cache.standard.StandardCacheEntry (the
// platform is not available here).
package com.cyteto.v20.cache.standard;

import com.cyteto.v20.cache.CacheEntry;

/**
 * A value held as it was given (null included).
 */
public class StandardCacheEntry<T> implements CacheEntry<T> {

   private final T value;

   public StandardCacheEntry( T value ) {
      this.value = value;
   }

   public T get() {
      return value;
   }

}
