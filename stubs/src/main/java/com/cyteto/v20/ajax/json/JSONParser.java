// Part of the stand-in for the platform's JSON classes (com.cyteto.v20.ajax.json, not available here):
// reads and writes JSON text for JSONObject and JSONArray.
package com.cyteto.v20.ajax.json;

class JSONParser {

   private final String text;
   private int pos;

   JSONParser( String text ) {
      if( text == null ) {
         throw new JSONException( "Null JSON text." );
      }
      this.text = text;
   }

   private JSONException error( String message ) {
      return new JSONException( message + " at " + pos + " [character " + ( pos + 1 ) + "]" );
   }

   private char peek() {
      while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
         pos++;
      }
      if( pos >= text.length() ) {
         throw error( "Unexpected end of JSON text" );
      }
      return text.charAt( pos );
   }

   private void expect( char c ) {
      if( peek() != c ) {
         throw error( "Expected '" + c + "'" );
      }
      pos++;
   }

   void end() {
      while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
         pos++;
      }
      if( pos < text.length() ) {
         throw error( "Unexpected text after JSON value" );
      }
   }

   Object next() {
      char c = peek();
      if( c == '{' ) {
         pos++;
         JSONObject object = new JSONObject();
         if( peek() == '}' ) {
            pos++;
            return object;
         }
         while( true ) {
            Object key = next();
            if( !( key instanceof String ) ) {
               throw error( "A JSONObject key must be a string" );
            }
            expect( ':' );
            object.put( (String) key, next() );
            char d = peek();
            pos++;
            if( d == '}' ) {
               return object;
            }
            if( d != ',' ) {
               throw error( "Expected a ',' or '}'" );
            }
         }
      }
      if( c == '[' ) {
         pos++;
         JSONArray array = new JSONArray();
         if( peek() == ']' ) {
            pos++;
            return array;
         }
         while( true ) {
            array.put( next() );
            char d = peek();
            pos++;
            if( d == ']' ) {
               return array;
            }
            if( d != ',' ) {
               throw error( "Expected a ',' or ']'" );
            }
         }
      }
      if( c == '"' || c == '\'' ) {
         return string( c );
      }
      int start = pos;
      while( pos < text.length() && ",:]}/\\\"[{;=#".indexOf( text.charAt( pos ) ) < 0
         && !Character.isWhitespace( text.charAt( pos ) ) ) {
         pos++;
      }
      String word = text.substring( start, pos );
      if( word.isEmpty() ) {
         throw error( "Missing value" );
      }
      if( word.equals( "true" ) ) {
         return Boolean.TRUE;
      }
      if( word.equals( "false" ) ) {
         return Boolean.FALSE;
      }
      if( word.equals( "null" ) ) {
         // JSON null is returned as Java null, not as the platform's NULL object, so
         // JSONObject.put drops the name and JSONArray stores a null that its get reports as not
         // found.
         return null;
      }
      try {
         // Ten or more characters go to Double, not Long as in the platform class: "10000000000"
         // is read as 1.0E10 and written back as 1.0E10, and "-123456789" (ten characters) becomes
         // -1.23456789E8.
         if( word.matches( "-?\\d+" ) && word.length() < 10 ) {
            return Integer.valueOf( word );
         }
         return Double.valueOf( word );
      } catch( NumberFormatException e ) {
         return word;
      }
   }

   private String string( char quote ) {
      pos++;
      StringBuilder sb = new StringBuilder();
      while( true ) {
         if( pos >= text.length() ) {
            throw error( "Unterminated string" );
         }
         char c = text.charAt( pos++ );
         if( c == quote ) {
            return sb.toString();
         }
         if( c != '\\' ) {
            sb.append( c );
            continue;
         }
         if( pos >= text.length() ) {
            throw error( "Unterminated string" );
         }
         char e = text.charAt( pos++ );
         switch( e ) {
            case 'b':
               sb.append( '\b' );
               break;
            case 't':
               sb.append( '\t' );
               break;
            case 'n':
               sb.append( '\n' );
               break;
            case 'f':
               sb.append( '\f' );
               break;
            case 'r':
               sb.append( '\r' );
               break;
            case 'u':
               if( pos + 4 > text.length() ) {
                  throw error( "Illegal escape." );
               }
               sb.append( (char) Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
               pos += 4;
               break;
            default:
               sb.append( e );
         }
      }
   }

   static String write( Object value ) {
      if( value == null ) {
         return "null";
      }
      if( value instanceof String ) {
         return quote( (String) value );
      }
      if( value instanceof Double && ( (Double) value ) == Math.rint( (Double) value )
         && !Double.isInfinite( (Double) value ) ) {
         String s = value.toString();
         return s.endsWith( ".0" ) ? s.substring( 0, s.length() - 2 ) : s;
      }
      return value.toString();
   }

   static String quote( String s ) {
      StringBuilder sb = new StringBuilder( "\"" );
      for( int i = 0; i < s.length(); i++ ) {
         char c = s.charAt( i );
         switch( c ) {
            case '"':
            case '\\':
               sb.append( '\\' ).append( c );
               break;
            case '/':
               sb.append( i > 0 && s.charAt( i - 1 ) == '<' ? "\\/" : "/" );
               break;
            case '\n':
               sb.append( "\\n" );
               break;
            case '\r':
               sb.append( "\\r" );
               break;
            case '\t':
               sb.append( "\\t" );
               break;
            default:
               if( c < ' ' ) {
                  sb.append( String.format( "\\u%04x", (int) c ) );
               } else {
                  sb.append( c );
               }
         }
      }
      return sb.append( '"' ).toString();
   }

}
