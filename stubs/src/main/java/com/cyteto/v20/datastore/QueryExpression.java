// Stand-in for the platform's query condition com.cyteto.v20.datastore.QueryExpression (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One condition of a query: a field compared with a value (=, ==, !=, <, <=, >, >=, contains,
 * ~ and ~* for patterns with % or *, or for a part of the text, a link matched as the host writes it as text,
 * ^.|Datastore|Type|1|Key), a join ("Type.Field" -> "OtherType": the document the link points at
 * answers the fields "OtherType.X"), or an and/or of conditions.
 */
public class QueryExpression {

   /**
    * Reads field values for a condition: "Field", "Type.Field" or "JoinedType.Field".
    */
   interface Fields {

      Value get( String field );

   }

   private final String field;
   private final String operator;
   private final Value value;
   private final String joinType;
   private final List children;

   public QueryExpression( String field, String operator, Value value ) {
      this.field = field;
      this.operator = operator.trim().toLowerCase();
      this.value = value;
      this.joinType = null;
      this.children = null;
   }

   QueryExpression( String field, String joinType ) {
      this.field = field;
      this.operator = "->";
      this.value = null;
      this.joinType = joinType;
      this.children = null;
   }

   /**
    * A comparison given by its number: 0 =, 1 !=, 2 <, 3 <=, 4 >, 5 >=, 6 begins with, 8 holds the
    * text, 9 the list holds the element.
    */
   public QueryExpression( String field, byte comparison, Value value ) {
      this( field, operator( comparison ), comparison == 6 ? new Value( value.stringValue() + "%" )
         : comparison == 8 ? new Value( "%" + value.stringValue() + "%" ) : value );
   }

   private static String operator( byte comparison ) {
      switch( comparison ) {
         case 0: return "=";
         case 1: return "!=";
         case 2: return "<";
         case 3: return "<=";
         case 4: return ">";
         case 5: return ">=";
         case 6: return "like";
         case 8: return "like";
         case 9: return "contains";
         default: throw new IllegalArgumentException( "No comparison " + comparison );
      }
   }

   /**
    * All of the conditions (and true) or any of them (and false).
   /**
    * The conditions joined by and (true) or or (false).
    */
   public QueryExpression( boolean and, QueryExpression[] children ) {
      this( and ? "and" : "or", children );
   }

   QueryExpression( String operator, QueryExpression[] children ) {
      this.field = null;
      this.operator = operator;
      this.value = null;
      this.joinType = null;
      this.children = new ArrayList( Arrays.asList( children ) );
   }

   /** The conditions joined by and (true) or or (false), with not the whole negated. */
   public QueryExpression( boolean and, QueryExpression[] children, boolean not ) {
      this( not ? "not" : and ? "and" : "or", not ? new QueryExpression[] { new QueryExpression( and, children ) } : children );
   }

   /** The two conditions joined by and (true) or or (false). */
   public QueryExpression( boolean and, QueryExpression first, QueryExpression second ) {
      this( and, new QueryExpression[] { first, second } );
   }

   /** A comparison (by its number, see above) with a text. */
   public QueryExpression( String field, byte comparison, String value ) {
      this( field, comparison, new Value( value ) );
   }

   public QueryExpression( boolean and, List<QueryExpression> children ) {
      this( and, children.toArray( new QueryExpression[children.size()] ) );
   }

   /**
    * One comparison of the field (by its number, see above) with each of the values, to join by
    * and or or.
    */
   public static QueryExpression[] creatreQueryArray( String field, byte comparison, java.util.Collection<Value> values ) {
      QueryExpression[] expressions = new QueryExpression[values.size()];
      int i = 0;
      for( Value value : values ) {
         expressions[i++] = new QueryExpression( field, comparison, value );
      }
      return expressions;
   }

   /** The expressions of the list as an array. */
   public static QueryExpression[] toArray( List<QueryExpression> expressions ) {
      return expressions.toArray( new QueryExpression[expressions.size()] );
   }

   public String getOperator() {
      return operator;
   }

   public Value getValue() {
      return value;
   }

   /**
    * The conditions of an and/or, else null.
    */
   public List<QueryExpression> getExpressions() {
      return children;
   }

   /**
    * The condition as IDQL text: Field op literal ("text", 12, 1.5, true, null,
    * #yyyy-MM-dd HH:mm:ss.SSS#, &lt;Datastore/Type/Key&gt;), Field -&gt; Type, or ( a AND/OR b ).
    */
   public String toIdql() {
      if( isJoin() ) {
         return field + " -> " + joinType;
      }
      if( children != null ) {
         StringBuffer text = new StringBuffer( "(" );
         for( int i = 0; i < children.size(); i++ ) {
            text.append( i == 0 ? " " : " " + operator.toUpperCase() + " " ).append( ((QueryExpression) children.get( i )).toIdql() );
         }
         return text.append( " )" ).toString();
      }
      return field + " " + operator.toUpperCase() + " " + literal( value );
   }

   static String literal( Value value ) {
      if( value == null || value.isNull() ) {
         return "null";
      }
      switch( value.getType() ) {
         case Value.TYPE_INT:
         case Value.TYPE_DOUBLE:
         case Value.TYPE_BOOLEAN:
            return value.stringValue();
         case Value.TYPE_DATE:
         case Value.TYPE_DATETIME:
            return "#" + new java.text.SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" ).format( value.dateTimeValue().getTime() ) + "#";
         case Value.TYPE_DOCUMENT_LINK:
            return "<" + value.documentLinkValue() + ">";
         default:
            return "\"" + value.stringValue().replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
      }
   }

   /**
    * The expression in brackets.
    */
   public QueryExpression( QueryExpression expression ) {
      this( "and", new QueryExpression[] { expression } );
   }

   /**
    * Adds a condition to this and/or (a bracket is an and).
    */
   public void add( QueryExpression expression ) {
      if( children == null ) {
         throw new IllegalStateException( "Not an and/or: " + toIdql() );
      }
      children.add( expression );
   }

   public String getField() {
      return field;
   }

   boolean isJoin() {
      return joinType != null;
   }

   String getJoinType() {
      return joinType;
   }

   boolean matches( Fields fields ) {
      if( isJoin() ) {
         return true;
      }
      if( children != null ) {
         if( operator.equals( "not" ) ) {
            return !((QueryExpression) children.get( 0 )).matches( fields );
         }
         boolean and = operator.equals( "and" );
         if( children.isEmpty() ) {
            // a group without expressions adds no condition
            return true;
         }
         for( Iterator i = children.iterator(); i.hasNext(); ) {
            boolean m = ((QueryExpression) i.next()).matches( fields );
            if( and && !m ) {
               return false;
            }
            if( !and && m ) {
               return true;
            }
         }
         return and;
      }
      Value actual = fields.get( field );
      if( operator.equals( "contains" ) ) {
         return actual.getType() == Value.TYPE_COLLECTION ? actual.collectionValue().contains( value )
            : actual.stringValue() != null && value.stringValue() != null
              && actual.stringValue().toLowerCase().contains( value.stringValue().toLowerCase() );
      }
      if( operator.equals( "->" ) ) {
         // the field links to the document: its link, or one of the links of a list field
         return actual.getType() == Value.TYPE_COLLECTION ? actual.collectionValue().contains( value )
            : !actual.isNull() && actual.equals( value );
      }
      if( operator.equals( "~" ) || operator.equals( "~*" ) || operator.equals( "like" ) ) {
         String pattern = value == null || value.stringValue() == null ? "" : text( value );
         StringBuffer regex = new StringBuffer();
         for( int i = 0; i < pattern.length(); i++ ) {
            char c = pattern.charAt( i );
            if( c == '%' || c == '*' ) {
               regex.append( ".*" );
            }
            else if( c == '?' || c == '_' ) {
               regex.append( '.' );
            }
            else {
               regex.append( java.util.regex.Pattern.quote( String.valueOf( c ) ) );
            }
         }
         String flags = operator.equals( "~" ) ? "" : "(?is)";
         // ~ and ~* find a pattern without wildcards in a part of the text (Presence ~* "AppliedFor")
         if( !operator.equals( "like" ) && pattern.indexOf( '%' ) < 0 && pattern.indexOf( '*' ) < 0 ) {
            regex.insert( 0, ".*" ).append( ".*" );
         }
         return actual.stringValue() != null && text( actual ).matches( flags + regex );
      }
      boolean equalOp = operator.equals( "=" ) || operator.equals( "==" );
      boolean notEqualOp = operator.equals( "!=" ) || operator.equals( "<>" );
      // an empty text stands for an empty field, as in the SQL datastores
      if( actual.isNull() && value != null && "".equals( value.getObject() ) && ( equalOp || notEqualOp ) ) {
         return equalOp;
      }
      if( actual.isNull() || value == null || value.isNull() ) {
         boolean bothNull = actual.isNull() && (value == null || value.isNull());
         if( equalOp ) {
            return bothNull;
         }
         if( notEqualOp ) {
            return !bothNull;
         }
         return compare( actual.isNull() ? (bothNull ? 0 : -1) : 1 );
      }
      if( equalOp ) {
         return actual.equals( value );
      }
      if( notEqualOp ) {
         return !actual.equals( value );
      }
      return compare( actual.compareTo( value ) );
   }

   /** The value's text; a link's as the host writes it, ^.|Datastore|Type|1|Key. */
   private static String text( Value value ) {
      if( !( value.getObject() instanceof DocumentLink ) ) {
         return value.stringValue();
      }
      DocumentLink link = (DocumentLink) value.getObject();
      return "^.|" + link.getDatastoreName() + "|" + link.getType() + "|1|" + ( link.isNull() ? "" : link.getKey().stringValue() );
   }

   private boolean compare( int c ) {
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
      throw new IllegalArgumentException( "Unknown query operator " + operator );
   }

}
