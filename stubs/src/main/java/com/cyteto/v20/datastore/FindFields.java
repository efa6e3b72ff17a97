// Stand-in for the platform's com.cyteto.v20.datastore.FindFields (the platform is not available here):
// the fields (with their value types) a find reads from each document found.
package com.cyteto.v20.datastore;

import java.util.LinkedHashMap;
import java.util.Map;

public class FindFields {

   private final Map<String, Byte> fields = new LinkedHashMap<String, Byte>();

   public void add( byte type, String name ) {
      fields.put( name, Byte.valueOf( type ) );
   }

   Map<String, Byte> getFields() {
      return fields;
   }

}
