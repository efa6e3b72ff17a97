// Stand-in for the platform's query helpers com.cyteto.v20.datastore.util.QueryUtils (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

   /**
    * One query of the document type per value, each for the documents whose field holds that
    * value; together (see perform) they find the documents holding any of the values.
    */
   public static Query[] or( String documentType, boolean accessControl, String field, Collection values ) {
      Query[] queries = new Query[values.size()];
      int i = 0;
      for( Object value : values ) {
         Query query = new Query();
         query.setDocumentType( documentType );
         query.setAccessControl( accessControl );
         query.add( field, "=", value instanceof Value ? (Value) value : new Value( String.valueOf( value ) ) );
         queries[i++] = query;
      }
      return queries;
   }

   /**
    * The documents all the queries find; a document found by several queries is listed once
    * unless duplicates is true.
    */
   public static CollectionDocument perform( Application application, Query[] queries, boolean duplicates ) {
      CollectionDocument result = new CollectionDocumentImpl( application );
      Set<DocumentLink> found = new HashSet<DocumentLink>();
      for( Query query : queries ) {
         CollectionDocument documents = application.performQuery( query );
         for( int i = 0; i < documents.getDocumentCount(); i++ ) {
            Document document = documents.getDocument( i );
            if( duplicates || found.add( document.createDocumentLink() ) ) {
               result.addDocument( document );
            }
         }
      }
      return result;
   }

}
