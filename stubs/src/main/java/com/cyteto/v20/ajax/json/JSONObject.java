// Stand-in for the platform's com.cyteto.v20.ajax.json.JSONObject (the platform AJAX layer is not
// available here): a JSON object of named values (strings, numbers, booleans, objects, arrays) that
// parses and writes JSON text. Holds only the members the project calls.
package com.cyteto.v20.ajax.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONObject {

   private final Map<String, Object> values = new LinkedHashMap<String, Object>();

   public JSONObject() {
   }

   public JSONObject( String json ) {
      JSONParser parser = new JSONParser( json );
      Object value = parser.next();
      if( !( value instanceof JSONObject ) ) {
         throw new JSONException( "A JSON object text must begin with '{'" );
      }
      parser.end();
      values.putAll( ( (JSONObject) value ).values );
   }

   public JSONObject( Map<?, ?> map ) {
      for( Map.Entry<?, ?> entry : map.entrySet() ) {
         put( String.valueOf( entry.getKey() ), entry.getValue() );
      }
   }

   /**
    * Maps and collections become JSON objects and arrays, numbers and booleans stay, null removes the
    * name; anything else is held as its text.
    */
   static Object wrap( Object value ) {
      if( value == null || value instanceof JSONObject || value instanceof JSONArray || value instanceof String
         || value instanceof Number || value instanceof Boolean ) {
         return value;
      }
      if( value instanceof Map ) {
         return new JSONObject( (Map<?, ?>) value );
      }
      if( value instanceof Collection ) {
         return new JSONArray( (Collection<?>) value );
      }
      return value.toString();
   }

   public JSONObject put( String name, Object value ) {
      if( name == null ) {
         throw new JSONException( "Null key." );
      }
      // NaN and infinite doubles are kept and later written as NaN or Infinity, which is not valid
      // JSON text, where the platform class refuses them with a JSONException.
      Object wrapped = wrap( value );
      if( wrapped == null ) {
         values.remove( name );
      } else {
         values.put( name, wrapped );
      }
      return this;
   }

   /**
    * A name whose value was JSON null in parsed text is not stored, so for {"a":null} has("a") is
    * false and get("a") throws, unlike the platform class, which keeps its NULL object under the
    * name.
    */
   public boolean has( String name ) {
      return values.containsKey( name );
   }

   public Object remove( String name ) {
      return values.remove( name );
   }

   public Object opt( String name ) {
      return values.get( name );
   }

   public Object get( String name ) {
      Object value = values.get( name );
      if( value == null ) {
         throw new JSONException( "JSONObject[" + JSONParser.quote( name ) + "] not found." );
      }
      return value;
   }

   public String getString( String name ) {
      return get( name ).toString();
   }

   public boolean getBoolean( String name ) {
      Object value = get( name );
      if( value instanceof Boolean ) {
         return (Boolean) value;
      }
      if( "true".equalsIgnoreCase( value.toString() ) || "false".equalsIgnoreCase( value.toString() ) ) {
         return Boolean.parseBoolean( value.toString() );
      }
      throw new JSONException( "JSONObject[" + JSONParser.quote( name ) + "] is not a Boolean." );
   }

   public double getDouble( String name ) {
      Object value = get( name );
      try {
         return value instanceof Number ? ( (Number) value ).doubleValue() : Double.parseDouble( value.toString() );
      } catch( NumberFormatException e ) {
         throw new JSONException( "JSONObject[" + JSONParser.quote( name ) + "] is not a number." );
      }
   }

   public int getInt( String name ) {
      return (int) getDouble( name );
   }

   /**
    * A value that is present but not a number throws here instead of giving 0 as the platform
    * class does: for {"n":"x"}, getDouble fails and a JSONException leaves optInt("n").
    */
   public int optInt( String name ) {
      return has( name ) ? getInt( name ) : 0;
   }

   public JSONObject getJSONObject( String name ) {
      Object value = get( name );
      if( !( value instanceof JSONObject ) ) {
         throw new JSONException( "JSONObject[" + JSONParser.quote( name ) + "] is not a JSONObject." );
      }
      return (JSONObject) value;
   }

   public JSONArray getJSONArray( String name ) {
      Object value = get( name );
      if( !( value instanceof JSONArray ) ) {
         throw new JSONException( "JSONObject[" + JSONParser.quote( name ) + "] is not a JSONArray." );
      }
      return (JSONArray) value;
   }

   public Iterator<String> keys() {
      return values.keySet().iterator();
   }

   public int length() {
      return values.size();
   }

   /** The names of this object as an array; null if it has none. */
   public JSONArray names() {
      return values.isEmpty() ? null : new JSONArray( values.keySet() );
   }

   /** The names of the object; null if it has none. */
   public static String[] getNames( JSONObject object ) {
      List<String> names = new ArrayList<String>( object.values.keySet() );
      return names.isEmpty() ? null : names.toArray( new String[names.size()] );
   }

   public String toString() {
      StringBuilder sb = new StringBuilder( "{" );
      for( Map.Entry<String, Object> entry : values.entrySet() ) {
         if( sb.length() > 1 ) {
            sb.append( ',' );
         }
         sb.append( JSONParser.quote( entry.getKey() ) ).append( ':' ).append( JSONParser.write( entry.getValue() ) );
      }
      return sb.append( '}' ).toString();
   }

}
