// Stand-in for the platform's REST layer (com.cyteto.bsm.api.rest, not available here): the
// answer of the "local" sub-command: field values formatted and translated for the user.
package com.cyteto.bsm.api.rest;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalReply extends Reply<Object> {

   private final Map<String, String> local = new LinkedHashMap<String, String>();

   public LocalReply() {
      super( Object.class );
   }

   public LocalReply( Reply<?> other ) {
      super( other );
   }

   public void setLocal( String field, String value ) {
      local.put( field, value );
   }

   public Map<String, String> getLocal() {
      return local;
   }

}
