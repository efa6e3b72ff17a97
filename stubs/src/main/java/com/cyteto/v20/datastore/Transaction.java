// Stand-in for the platform's transaction com.cyteto.v20.datastore.Transaction (the platform is
// not available here). Holds only the members the project calls: values kept for the length of
// the transaction under one key or a pair of keys.
package com.cyteto.v20.datastore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Transaction {

   private final Map<Object, Object> values = new HashMap<Object, Object>();

   public Object get( Object key ) {
      return values.get( key );
   }

   public void put( Object key, Object value ) {
      values.put( key, value );
   }

   public void remove( Object key ) {
      values.remove( key );
   }

   public Object get( Object key, Object key2 ) {
      return values.get( Arrays.asList( key, key2 ) );
   }

   public void put( Object key, Object key2, Object value ) {
      values.put( Arrays.asList( key, key2 ), value );
   }

   private com.cyteto.v20.application.WorkContext workContext;

   /**
    * Registers the context whose documents links followed in this transaction reach first.
    */
   public void setWorkContext( com.cyteto.v20.application.WorkContext workContext ) {
      this.workContext = workContext;
   }

   public com.cyteto.v20.application.WorkContext getWorkContext() {
      return workContext;
   }

}
