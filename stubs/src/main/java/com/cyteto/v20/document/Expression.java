// Stand-in for the platform's com.cyteto.v20.document.Expression (the platform's expression language is
// not available here): a plain expression over a document. It knows numbers, texts in double quotes,
// field paths (Field or Link.Field, followed from the document of the parameter), application values
// ($Name), the operators + - * / (a + with a text joins texts) and parentheses. Holds only the members
// the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.parser.report.ParseException;

import java.util.Map;

public abstract class Expression {

   /** The value of the expression for the parameter's document; null if it has none. */
   public abstract DatedValue eval( Object context, FigureParam param, boolean accessControl, Object unused,
      Map<String, Value> applicationValues ) throws AccessException;

   public static Expression parse( String text ) throws ParseException {
      if( text == null ) {
         throw new ParseException( "No expression" );
      }
      Parser parser = new Parser( text );
      Expression expression = parser.sum();
      parser.skipBlanks();
      if( parser.position < text.length() ) {
         throw new ParseException( "Unexpected '" + text.charAt( parser.position ) + "' in " + text );
      }
      return expression;
   }

   Value value( FigureParam param, boolean accessControl, Map<String, Value> applicationValues ) throws AccessException {
      DatedValue value = eval( null, param, accessControl, null, applicationValues );
      return value == null ? new Value( Value.TYPE_STRING ) : value.getValue();
   }

   private static DatedValue dated( Value value ) {
      return new SimpleDatedValue( value, null );
   }

   private static class Parser {

      private final String text;
      private int position;

      Parser( String text ) {
         this.text = text;
      }

      void skipBlanks() {
         while( position < text.length() && Character.isWhitespace( text.charAt( position ) ) ) {
            position++;
         }
      }

      boolean next( char c ) {
         skipBlanks();
         if( position < text.length() && text.charAt( position ) == c ) {
            position++;
            return true;
         }
         return false;
      }

      Expression sum() throws ParseException {
         Expression left = product();
         while( true ) {
            if( next( '+' ) ) {
               left = new Operation( '+', left, product() );
            }
            else if( next( '-' ) ) {
               left = new Operation( '-', left, product() );
            }
            else {
               return left;
            }
         }
      }

      Expression product() throws ParseException {
         Expression left = term();
         while( true ) {
            if( next( '*' ) ) {
               left = new Operation( '*', left, term() );
            }
            else if( next( '/' ) ) {
               left = new Operation( '/', left, term() );
            }
            else {
               return left;
            }
         }
      }

      Expression term() throws ParseException {
         skipBlanks();
         if( position >= text.length() ) {
            throw new ParseException( "Expression ends too early: " + text );
         }
         char c = text.charAt( position );
         if( next( '(' ) ) {
            Expression inner = sum();
            if( !next( ')' ) ) {
               throw new ParseException( "Missing ')' in " + text );
            }
            return inner;
         }
         if( c == '"' ) {
            int end = text.indexOf( '"', position + 1 );
            if( end < 0 ) {
               throw new ParseException( "Missing '\"' in " + text );
            }
            final Value literal = new Value( text.substring( position + 1, end ) );
            position = end + 1;
            return new Constant( literal );
         }
         int start = position;
         if( Character.isDigit( c ) || c == '.' ) {
            while( position < text.length() && ( Character.isDigit( text.charAt( position ) ) || text.charAt( position ) == '.' ) ) {
               position++;
            }
            try {
               return new Constant( new Value( Double.parseDouble( text.substring( start, position ) ) ) );
            }
            catch( NumberFormatException ex ) {
               throw new ParseException( "Not a number: " + text.substring( start, position ) );
            }
         }
         if( c == '$' || Character.isLetter( c ) || c == '_' ) {
            position++;
            while( position < text.length() && ( Character.isLetterOrDigit( text.charAt( position ) )
               || text.charAt( position ) == '_' || text.charAt( position ) == '.' ) ) {
               position++;
            }
            return new Path( text.substring( start, position ) );
         }
         throw new ParseException( "Unexpected '" + c + "' in " + text );
      }
   }

   private static class Constant extends Expression {

      private final Value value;

      Constant( Value value ) {
         this.value = value;
      }

      public DatedValue eval( Object context, FigureParam param, boolean accessControl, Object unused,
         Map<String, Value> applicationValues ) {
         return dated( new Value( value ) );
      }
   }

   private static class Path extends Expression {

      private final String path;

      Path( String path ) {
         this.path = path;
      }

      public DatedValue eval( Object context, FigureParam param, boolean accessControl, Object unused,
         Map<String, Value> applicationValues ) throws AccessException {
         if( path.startsWith( "$" ) ) {
            Value value = applicationValues == null ? null : applicationValues.get( path.substring( 1 ) );
            return value == null ? null : dated( value );
         }
         Document document = param == null ? null : param.getDocument();
         String[] names = path.split( "\\." );
         for( int i = 0; i < names.length - 1 && document != null; i++ ) {
            DocumentLink link = document.documentLinkValue( names[i] );
            try {
               document = link == null ? null : document.getApplication().getDocument( link, accessControl );
            }
            catch( com.cyteto.v20.datastore.DataNotFoundException ex ) {
               document = null;
            }
         }
         return document == null || !document.hasValue( names[names.length - 1] ) ? null
            : dated( document.getValue( names[names.length - 1] ) );
      }
   }

   private static class Operation extends Expression {

      private final char operator;
      private final Expression left;
      private final Expression right;

      Operation( char operator, Expression left, Expression right ) {
         this.operator = operator;
         this.left = left;
         this.right = right;
      }

      public DatedValue eval( Object context, FigureParam param, boolean accessControl, Object unused,
         Map<String, Value> applicationValues ) throws AccessException {
         Value a = left.value( param, accessControl, applicationValues );
         Value b = right.value( param, accessControl, applicationValues );
         if( operator == '+' && ( a.getType() == Value.TYPE_STRING || b.getType() == Value.TYPE_STRING ) ) {
            return dated( new Value( ( a.isNull() ? "" : a.stringValue() ) + ( b.isNull() ? "" : b.stringValue() ) ) );
         }
         double x = a.doubleValue();
         double y = b.doubleValue();
         switch( operator ) {
            case '+':
               return dated( new Value( x + y ) );
            case '-':
               return dated( new Value( x - y ) );
            case '*':
               return dated( new Value( x * y ) );
            default:
               return dated( new Value( x / y ) );
         }
      }
   }

}
