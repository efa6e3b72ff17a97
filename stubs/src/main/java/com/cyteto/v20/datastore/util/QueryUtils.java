// Stand-in for the platform's query helpers com.cyteto.v20.datastore.util.QueryUtils (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore.util;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

public class QueryUtils {

   /**
    * The list field holds one of the values (nothing matches an empty list of values).
    */
   public static QueryExpression containsOneOfCollection( String field, ValueList values ) {
      List<QueryExpression> expressions = new ArrayList<QueryExpression>();
      for( Value value : values ) {
         expressions.add( Query.exp( field, "contains", value ) );
      }
      return new QueryExpression( false, expressions );
   }

}
