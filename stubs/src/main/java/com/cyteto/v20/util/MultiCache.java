// Stand-in for the platform's com.cyteto.v20.util.MultiCache (the platform is not available here).
package com.cyteto.v20.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's MultiCache: values stored under a category and a key.
 */
public class MultiCache {

   private final Map<Object, Map<Object, Object>> categories = new HashMap<Object, Map<Object, Object>>();

   public Object get( Object category, Object key ) {
      Map<Object, Object> values = categories.get( category );
      return values == null ? null : values.get( key );
   }

   public void put( Object category, Object key, Object value ) {
      Map<Object, Object> values = categories.get( category );
      if ( values == null ) {
         values = new HashMap<Object, Object>();
         categories.put( category, values );
      }
      values.put( key, value );
   }

}
