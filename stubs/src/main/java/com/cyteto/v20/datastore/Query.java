// Stand-in for the platform's document query com.cyteto.v20.datastore.Query (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the stored documents of one type that meet all added expressions.
 */
public class Query {

   private String documentType;
   private final List expressions = new ArrayList();

   public Query() {
   }

   public static QueryExpression exp( String field, String operator, Value value ) {
      return new QueryExpression( field, operator, value );
   }

   public void setDocumentType( String documentType ) {
      this.documentType = documentType;
   }

   public String getDocumentType() {
      return documentType;
   }

   public void add( QueryExpression expression ) {
      expressions.add( expression );
   }

   public boolean matches( Document document ) {
      for( Iterator i = expressions.iterator(); i.hasNext(); ) {
         if( !((QueryExpression) i.next()).matches( document ) ) {
            return false;
         }
      }
      return true;
   }

}
