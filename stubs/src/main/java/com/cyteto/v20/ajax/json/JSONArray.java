// Stand-in for the platform's com.cyteto.v20.ajax.json.JSONArray (the platform AJAX layer is not
// available here): an ordered list of JSON values that parses and writes JSON text. Holds only the
// members the project calls.
package com.cyteto.v20.ajax.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray {

   private final List<Object> values = new ArrayList<Object>();

   public JSONArray() {
   }

   public JSONArray( String json ) {
      JSONParser parser = new JSONParser( json );
      Object value = parser.next();
      if( !( value instanceof JSONArray ) ) {
         throw new JSONException( "A JSONArray text must start with '['" );
      }
      parser.end();
      values.addAll( ( (JSONArray) value ).values );
   }

   public JSONArray( Collection<?> collection ) {
      for( Object value : collection ) {
         put( value );
      }
   }

   public JSONArray put( Object value ) {
      values.add( JSONObject.wrap( value ) );
      return this;
   }

   public int length() {
      return values.size();
   }

   /**
    * A JSON null read by JSONParser is held here as Java null, so for "[1,null]" get(1) throws not
    * found, where the platform class holds its NULL object and returns it.
    */
   public Object get( int index ) {
      if( index < 0 || index >= values.size() || values.get( index ) == null ) {
         throw new JSONException( "JSONArray[" + index + "] not found." );
      }
      return values.get( index );
   }

   public String getString( int index ) {
      return get( index ).toString();
   }

   public JSONObject getJSONObject( int index ) {
      Object value = get( index );
      if( !( value instanceof JSONObject ) ) {
         throw new JSONException( "JSONArray[" + index + "] is not a JSONObject." );
      }
      return (JSONObject) value;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder( "[" );
      for( Object value : values ) {
         if( sb.length() > 1 ) {
            sb.append( ',' );
         }
         sb.append( JSONParser.write( value ) );
      }
      return sb.append( ']' ).toString();
   }

}
