// Stand-in for the platform's query condition com.cyteto.v20.datastore.QueryExpression (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * One condition of a query: a field compared with a value (=, !=, <, <=, >, >=, like).
 */
public class QueryExpression {

   private final String field;
   private final String operator;
   private final Value value;

   public QueryExpression( String field, String operator, Value value ) {
      this.field = field;
      this.operator = operator.trim().toLowerCase();
      this.value = value;
   }

   public String getField() {
      return field;
   }

   /**
    * Whether the document meets this condition. A field name "Type.Field" of the document's own
    * type reads "Field".
    */
   public boolean matches( Document document ) {
      String name = field;
      if( name.startsWith( document.getType() + "." ) ) {
         name = name.substring( document.getType().length() + 1 );
      }
      Value actual = document.getValue( name );
      if( operator.equals( "like" ) ) {
         String pattern = value.stringValue() == null ? "" : value.stringValue();
         String regex = pattern.replace( ".", "\\." ).replace( "%", ".*" ).replace( "*", ".*" );
         return actual.stringValue() != null && actual.stringValue().matches( "(?i)" + regex );
      }
      int c;
      if( actual.isNull() || value == null || value.isNull() ) {
         boolean bothNull = actual.isNull() && (value == null || value.isNull());
         if( operator.equals( "=" ) ) {
            return bothNull;
         }
         if( operator.equals( "!=" ) || operator.equals( "<>" ) ) {
            return !bothNull;
         }
         c = actual.isNull() ? (bothNull ? 0 : -1) : 1;
      }
      else if( operator.equals( "=" ) ) {
         return actual.equals( value );
      }
      else if( operator.equals( "!=" ) || operator.equals( "<>" ) ) {
         return !actual.equals( value );
      }
      else {
         c = actual.compareTo( value );
      }
      if( operator.equals( "<" ) ) {
         return c < 0;
      }
      if( operator.equals( "<=" ) ) {
         return c <= 0;
      }
      if( operator.equals( ">" ) ) {
         return c > 0;
      }
      if( operator.equals( ">=" ) ) {
         return c >= 0;
      }
      throw new IllegalArgumentException( "Unknown operator " + operator );
   }

}
