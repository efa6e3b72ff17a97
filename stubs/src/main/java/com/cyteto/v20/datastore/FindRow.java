// Stand-in for the platform's com.cyteto.v20.datastore.FindRow (the platform is not available here):
// the values of the fields a find reads, of one document found.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Value;

import java.util.Map;

public class FindRow {

   private final Map<String, Value> values;

   FindRow( Map<String, Value> values ) {
      this.values = values;
   }

   /** The value of the field (empty of its type when the document has none). */
   public Value get( String field ) {
      return values.get( field );
   }

}
