/*
 * Runs a local HTTP server for tests that answers JSON REST requests from in-memory maps, one map
 * per module/entity pair. The constructor binds a free port and routes every path under
 * /rest/json/ to handle. handle reads the module, the entity and an optional id from the path,
 * then lists, reads, creates, updates or deletes entries. add seeds test data and also serves
 * POSTs, stamping each entity with the current time. The store is only reached through
 * synchronized methods, so the test thread and the server thread take turns on it. Every reply
 * carries a statusCode, and any entries come as a JSON array.
 */
package com.cyteto.excomm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.norvovex.restclient.util.GBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test helper: serves the application's REST API JSON (/rest/json/{module}/{entity}[/{id}]) from
 * memory for the entities the sync uses, filtering lists by their query parameters.
 */
public class RestApiFake {

  private HttpServer server;

  /**
   * Ids for entities added without an id start at 100 and count up by one; an id already in the
   * entity is kept as it is.
   */
  private int nextId = 100;

  /** "Module/Entity" -> id -> entity */
  private Map<String, Map<String, JsonObject>> store = new LinkedHashMap<String, Map<String, JsonObject>>();


  public RestApiFake() throws Exception {
    // Port 0 lets the system choose a free port, so tests running in parallel get separate
    // servers; getUrl reads the real port back.
    server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
    // One context covers every module and entity; handle does all further routing by itself.
    server.createContext( "/rest/json/", exchange -> handle( exchange ) );
    server.start();
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort() + "/rest";
  }

  public void stop() {
    // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
    server.stop( 0 );
  }

  /**
   * Creates the map for a type on first use, so listing an unknown type returns empty entries
   * instead of failing; the caller gets the live map that the server thread also uses.
   */
  public synchronized Map<String, JsonObject> entities( String moduleEntity ) {
    Map<String, JsonObject> map = store.get( moduleEntity );
    if( map == null ) {
      map = new LinkedHashMap<String, JsonObject>();
      store.put( moduleEntity, map );
    }
    return map;
  }

  public synchronized JsonObject add( String moduleEntity, JsonObject entity ) {
    if( !entity.has( "id" ) ) {
      entity.addProperty( "id", String.valueOf( nextId++ ) );
    }
    // Every add, POSTs included, overwrites timestamp with the current time; an entity whose id is
    // already stored replaces the old one.
    entity.addProperty( "timestamp", System.currentTimeMillis() );
    entities( moduleEntity ).put( entity.get( "id" ).getAsString(), entity );
    return entity;
  }


  private synchronized void handle( HttpExchange exchange ) {
    try {
      // The part after /rest/json/ is split on slashes, so /rest/json/team/CalendarEntry/7 gives
      // type team/CalendarEntry and id 7; with fewer than two segments path[1] throws and the
      // reply becomes SYSTEM_ERROR.
      String[] path = exchange.getRequestURI().getPath().substring( "/rest/json/".length() ).split( "/" );
      String type = path[0] + "/" + path[1];
      String id = path.length > 2 ? URLDecoder.decode( path[2], "UTF-8" ) : null;
      Map<String, JsonObject> map = entities( type );
      String method = exchange.getRequestMethod();
      JsonObject reply = new JsonObject();
      reply.addProperty( "statusCode", "OK" );
      // The branch order matters: a list (GET without id) and a POST need no stored id, while
      // every other request first gets DATA_NOT_FOUND for an unknown id, and that reply is still
      // sent with HTTP 200.
      if( method.equals( "GET" ) && id == null ) {
        JsonArray data = new JsonArray();
        Map<String, String> query = query( exchange.getRequestURI().getRawQuery() );
        for( JsonObject entity : map.values() ) {
          if( matches( entity, query ) ) {
            data.add( entity );
          }
        }
        reply.add( "entries", data );
      } else if( method.equals( "POST" ) ) {
        // The parsed body goes through add, so it gets a generated id unless it carries one.
        reply.add( "entries", one( add( type, read( exchange.getRequestBody() ) ) ) );
      } else if( !map.containsKey( id ) ) {
        reply.addProperty( "statusCode", "DATA_NOT_FOUND" );
      } else if( method.equals( "GET" ) ) {
        reply.add( "entries", one( map.get( id ) ) );
      } else if( method.equals( "PUT" ) ) {
        JsonObject entity = map.get( id );
        // PUT merges: each field in the body replaces or adds that field, fields not sent stay as
        // they were, and the timestamp is then renewed.
        for( Map.Entry<String, JsonElement> e : read( exchange.getRequestBody() ).entrySet() ) {
          entity.add( e.getKey(), e.getValue() );
        }
        entity.addProperty( "timestamp", System.currentTimeMillis() );
        reply.add( "entries", one( entity ) );
      } else if( method.equals( "DELETE" ) ) {
        // DELETE, and any other method on a known id, replies OK with no entries.
        map.remove( id );
      }
      send( exchange, 200, reply );
    } catch( Exception ex ) {
      // Any exception while handling, including bad paths, queries or bodies, becomes HTTP 500
      // with statusCode SYSTEM_ERROR and the exception text as message.
      ex.printStackTrace();
      JsonObject reply = new JsonObject();
      reply.addProperty( "statusCode", "SYSTEM_ERROR" );
      reply.addProperty( "message", String.valueOf( ex ) );
      send( exchange, 500, reply );
    }
  }


  /**
   * Calendar entries by employeeId, startDate and endDate (days); other entities by equal fields.
   */
  private static boolean matches( JsonObject entity, Map<String, String> query ) throws Exception {
    // Every query parameter must hold for the entity to be listed, so an empty query matches all
    // entities.
    for( Map.Entry<String, String> q : query.entrySet() ) {
      String name = q.getKey();
      String value = q.getValue();
      // These two parameters are accepted but never filter.
      if( name.equals( "maxEntryCount" ) || name.equals( "showMine" ) ) {
        continue;
      } else if( name.equals( "employeeId" ) ) {
        // Matches when the quoted id appears anywhere in the JSON text of the employees array:
        // value 5 matches ["5","7"] but not ["15"]; an entity without employees throws.
        if( !entity.getAsJsonArray( "employees" ).toString().contains( "\"" + value + "\"" ) ) {
          return false;
        }
      } else if( name.equals( "startDate" ) ) {
        // An entity is dropped when it starts before the first second of startDate's day, or
        // (below) ends after the last second of endDate's day.
        if( date( entity, "start" ).before( GBean.parseDate( value + "T00:00:00" ) ) ) {
          return false;
        }
      } else if( name.equals( "endDate" ) ) {
        if( date( entity, "end" ).after( GBean.parseDate( value + "T23:59:59" ) ) ) {
          return false;
        }
      } else if( !entity.has( name ) || !value.equals( entity.get( name ).getAsString() ) ) {
        return false;
      }
    }
    return true;
  }

  private static JsonArray one( JsonObject entity ) {
    JsonArray array = new JsonArray();
    array.add( entity );
    return array;
  }

  private static Date date( JsonObject entity, String name ) {
    return GBean.parseDate( entity.get( name ).getAsString() );
  }

  private static Map<String, String> query( String raw ) throws Exception {
    Map<String, String> query = new LinkedHashMap<String, String>();
    if( raw != null ) {
      for( String p : raw.split( "&" ) ) {
        String[] kv = p.split( "=", 2 );
        // Each pair is split at its first '=', so a value may itself contain '='; a pair without
        // '=' throws, which handle turns into SYSTEM_ERROR.
        query.put( kv[0], URLDecoder.decode( kv[1], "UTF-8" ) );
      }
    }
    return query;
  }

  private static JsonObject read( InputStream in ) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    // Reads until the stream reports no more bytes; the whole body must be one JSON object, or
    // getAsJsonObject throws.
    for( int n; ( n = in.read( b ) ) > 0; ) {
      buf.write( b, 0, n );
    }
    return JsonParser.parseString( new String( buf.toByteArray(), "UTF-8" ) ).getAsJsonObject();
  }

  private static void send( HttpExchange exchange, int code, JsonObject reply ) {
    try {
      byte[] bytes = reply.toString().getBytes( "UTF-8" );
      exchange.getResponseHeaders().add( "Content-Type", "application/json" );
      // The content length is the number of UTF-8 bytes, not characters, so replies with non-ASCII
      // text are sized correctly.
      exchange.sendResponseHeaders( code, bytes.length );
      OutputStream out = exchange.getResponseBody();
      out.write( bytes );
      out.close();
    } catch( Exception ex ) {
      // Failures while sending are only printed, because the exchange can carry no second reply.
      ex.printStackTrace();
    }
  }

}
