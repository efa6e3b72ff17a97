/*
 * Builds API URLs, sends one HTTP request per call with optional Basic authentication and a JSON
 * body, and parses the reply into a JsonObject whose statusCode decides between returning it,
 * returning null for not found, or throwing RestClientException. Static helpers then take the
 * "entries" array out of a reply and copy values between JSON and a GBean's value map, turning
 * arrays into lists, objects into maps and dates into GBean's text format. An instance holds only
 * the base URL and the credentials, set once in the constructor.
 */
package de.norvovex.restclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.norvovex.restclient.util.GBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * HTTP client of the application's REST API ({base}/json/{module}/{entity}[/{id}]) with JSON
 * bodies. A reply is an object with statusCode and message, carrying the entities it is about
 * (the listed ones, or the one read, created or updated) as "entries"; a reply whose statusCode is
 * neither OK nor empty is an error.
 */
public class RestClient {

   /**
    * The statusCode value that call reports as a null reply instead of an error.
    */
   public static final String DATA_NOT_FOUND = "DATA_NOT_FOUND";

   private String baseUrl;

   private String user;

   private String password;


   public RestClient( String baseUrl, String user, String password ) {
      // One trailing slash is cut so that url() can always append "/json/" without doubling it.
      this.baseUrl = baseUrl.endsWith( "/" ) ? baseUrl.substring( 0, baseUrl.length() - 1 ) : baseUrl;
      this.user = user;
      this.password = password;
   }


   public String url( String module, String entity, String id, Map<String, String> params ) {
      try {
         StringBuilder url = new StringBuilder( baseUrl ).append( "/json/" ).append( module )
            .append( '/' ).append( entity );
         if( id != null ) {
            // URLEncoder encodes for form data, so in the id a space becomes "+" and a "/" becomes
            // "%2F".
            url.append( '/' ).append( URLEncoder.encode( id, "UTF-8" ) );
         }
         // The first parameter gets '?', every later one '&'; only values are encoded, keys go in
         // as given, e.g. {a=1, b=x y} gives "?a=1&b=x+y".
         char sep = '?';
         if( params != null ) {
            for( Map.Entry<String, String> p : params.entrySet() ) {
               url.append( sep ).append( p.getKey() ).append( '=' )
                  .append( URLEncoder.encode( p.getValue(), "UTF-8" ) );
               sep = '&';
            }
         }
         return url.toString();
      } catch( IOException ex ) {
         // UTF-8 is always supported by Java, so this catch only covers the checked
         // UnsupportedEncodingException.
         throw new RestClientException( ex.getMessage(), ex );
      }
   }


   /**
    * Sends one request and returns the reply object, or null when the API reports the entity as
    * not found (statusCode DATA_NOT_FOUND).
    */
   public JsonObject call( String method, String url, JsonObject body ) {
      try {
         HttpURLConnection con = (HttpURLConnection)new URL( url ).openConnection();
         con.setRequestMethod( method );
         con.setRequestProperty( "Accept", "application/json" );
         // Credentials are sent only when a user is set; a null password is sent as empty.
         if( user != null ) {
            String auth = user + ":" + ( password == null ? "" : password );
            con.setRequestProperty( "Authorization",
               "Basic " + Base64.encodeBase64String( auth.getBytes( "UTF-8" ) ) );
         }
         // With no body nothing is written, as for the GET and DELETE calls here; setDoOutput has
         // to come before getOutputStream.
         if( body != null ) {
            con.setDoOutput( true );
            con.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
            OutputStream out = con.getOutputStream();
            out.write( body.toString().getBytes( "UTF-8" ) );
            out.close();
         }
         int code = con.getResponseCode();
         // From status 400 on, getInputStream throws, so the error stream is read, whose body may
         // still be a JSON reply with statusCode and message; a null error stream counts as empty
         // text.
         InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
         String text = in == null ? "" : read( in );
         // An empty body counts as an empty object, which has no statusCode and so passes as
         // success when the code is below 400; text that is not JSON, or JSON that is not an
         // object, throws with the raw text.
         JsonElement json = text.trim().length() == 0 ? new JsonObject() : parse( text );
         if( json == null || !json.isJsonObject() ) {
            throw new RestClientException( method + " " + url + ": " + code + " " + text );
         }
         JsonObject reply = json.getAsJsonObject();
         String status = string( reply.get( "statusCode" ) );
         // Checked before the HTTP code, so a not-found reply gives null even when it comes with
         // an error status.
         if( DATA_NOT_FOUND.equals( status ) ) {
            return null;
         }
         // For example, code 200 with statusCode "ERROR" throws, while code 200 with statusCode
         // "OK", empty or absent returns the reply.
         if( code >= 400 || ( status != null && status.length() > 0 && !"OK".equals( status ) ) ) {
            throw new RestClientException( method + " " + url + ": " + code + " " + status + " "
               + string( reply.get( "message" ) ) );
         }
         return reply;
      } catch( IOException ex ) {
         throw new RestClientException( method + " " + url + ": " + ex, ex );
      }
   }


   public List<JsonObject> list( String url ) {
      return entries( call( "GET", url, null ) );
   }


   /**
    * A null reply or one without an "entries" array gives an empty list; an element that is not an
    * object makes getAsJsonObject throw.
    */
   public static List<JsonObject> entries( JsonObject reply ) {
      List<JsonObject> list = new ArrayList<JsonObject>();
      JsonElement entries = reply == null ? null : reply.get( "entries" );
      if( entries != null && entries.isJsonArray() ) {
         for( JsonElement e : entries.getAsJsonArray() ) {
            list.add( e.getAsJsonObject() );
         }
      }
      return list;
   }


   /**
    * The entity a reply is about, or null.
    */
   public static JsonObject entity( JsonObject reply ) {
      // Only the first entry is used; any further ones are ignored.
      List<JsonObject> entries = entries( reply );
      return entries.isEmpty() ? null : entries.get( 0 );
   }


   /**
    * Keys are added or overwritten; keys already in the bean but absent from the JSON stay as they
    * were.
    */
   public static void fromJson( JsonObject json, GBean bean ) {
      for( Map.Entry<String, JsonElement> e : json.entrySet() ) {
         bean.getValues().put( e.getKey(), value( e.getValue() ) );
      }
   }


   /**
    * Keys whose value is null are written as JSON null, not left out.
    */
   public static JsonObject toJson( GBean bean ) {
      JsonObject json = new JsonObject();
      for( Map.Entry<String, Object> e : bean.getValues().entrySet() ) {
         json.add( e.getKey(), json( e.getValue() ) );
      }
      return json;
   }


   private static Object value( JsonElement e ) {
      if( e == null || e.isJsonNull() ) {
         return null;
      }
      if( e.isJsonArray() ) {
         List<Object> list = new ArrayList<Object>();
         for( JsonElement i : e.getAsJsonArray() ) {
            list.add( value( i ) );
         }
         return list;
      }
      if( e.isJsonObject() ) {
         Map<String, Object> map = new LinkedHashMap<String, Object>();
         for( Map.Entry<String, JsonElement> i : e.getAsJsonObject().entrySet() ) {
            map.put( i.getKey(), value( i.getValue() ) );
         }
         return map;
      }
      JsonPrimitive p = e.getAsJsonPrimitive();
      if( p.isBoolean() ) {
         return p.getAsBoolean();
      }
      if( p.isNumber() ) {
         double d = p.getAsDouble();
         // Whole numbers become Long and others Double, e.g. 3.0 gives 3L and 2.5 stays 2.5;
         // GBean.getLong and getDate accept either.
         return d == Math.rint( d ) ? (Object)p.getAsLong() : (Object)d;
      }
      return p.getAsString();
   }


   @SuppressWarnings( "unchecked" )
   private static JsonElement json( Object value ) {
      if( value == null ) {
         return JsonNull.INSTANCE;
      }
      // Written as text in GBean.DATE_FORMAT in the JVM's default time zone, without milliseconds,
      // which is what parseDate reads back.
      if( value instanceof Date ) {
         return new JsonPrimitive( GBean.formatDate( (Date)value ) );
      }
      if( value instanceof Number ) {
         return new JsonPrimitive( (Number)value );
      }
      if( value instanceof Boolean ) {
         return new JsonPrimitive( (Boolean)value );
      }
      if( value instanceof Iterable ) {
         JsonArray array = new JsonArray();
         for( Object o : (Iterable<Object>)value ) {
            array.add( json( o ) );
         }
         return array;
      }
      if( value instanceof Map ) {
         JsonObject object = new JsonObject();
         for( Map.Entry<String, Object> e : ( (Map<String, Object>)value ).entrySet() ) {
            object.add( e.getKey(), json( e.getValue() ) );
         }
         return object;
      }
      // Anything else, strings included, is sent as its toString text.
      return new JsonPrimitive( value.toString() );
   }


   private static JsonElement parse( String text ) {
      try {
         return JsonParser.parseString( text );
      } catch( RuntimeException ex ) {
         // A parse failure becomes null so that call can report it together with the HTTP code and
         // the raw text.
         return null;
      }
   }


   private static String string( JsonElement e ) {
      return e == null || e.isJsonNull() ? null : e.getAsString();
   }


   private static String read( InputStream in ) throws IOException {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      // Reads to the end of the stream, closes it, and decodes the bytes as UTF-8 whatever charset
      // the reply declares.
      for( int n; ( n = in.read( b ) ) > 0; ) {
         buf.write( b, 0, n );
      }
      in.close();
      return new String( buf.toByteArray(), "UTF-8" );
   }

}
