/*
 * Maps one REST entity type onto typed beans: a subclass fixes the module and entity name and
 * supplies newBean and getId, and every operation builds its URL with RestClient.url and sends it
 * with RestClient.call. Reply entities become beans by copying each JSON member into a fresh
 * bean's value map, so create and update return the entity as the server sent it back, not the
 * bean passed in.
 */
package de.norvovex.restclient;

import com.google.gson.JsonObject;

import de.norvovex.restclient.util.GBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List, read, create, update and delete of one entity type of the REST API.
 */
public abstract class EntityManager<T extends GBean> {

   protected RestClient client;

   private String module;

   private String entity;


   protected EntityManager( RestClient client, String module, String entity ) {
      this.client = client;
      this.module = module;
      this.entity = entity;
   }


   protected abstract T newBean();


   protected abstract String getId( T bean );


   /**
    * Params go into the query string in the map's iteration order; a null map gives a URL with no
    * query.
    */
   public List<T> list( Map<String, String> params ) {
      List<T> list = new ArrayList<T>();
      for( JsonObject json : client.list( client.url( module, entity, null, params ) ) ) {
         list.add( bean( json ) );
      }
      return list;
   }


   /**
    * Returns null when no entity has this id.
    */
   public T get( String id ) {
      // A DATA_NOT_FOUND reply arrives from call as null, and entity() turns that into null, so a
      // missing id surfaces here as null, not as an exception.
      JsonObject json = RestClient.entity( client.call( "GET", client.url( module, entity, id, null ), null ) );
      return json == null ? null : bean( json );
   }


   public T create( T bean ) {
      JsonObject reply = client.call( "POST", client.url( module, entity, null, null ), RestClient.toJson( bean ) );
      return reloaded( reply, "create" );
   }


   public T update( T bean ) {
      // The id in the URL comes from the bean through getId, and the bean's whole value map is
      // sent as the body.
      JsonObject reply = client.call( "PUT", client.url( module, entity, getId( bean ), null ), RestClient.toJson( bean ) );
      return reloaded( reply, "update" );
   }


   public void delete( String id ) {
      client.call( "DELETE", client.url( module, entity, id, null ), null );
   }


   private T reloaded( JsonObject reply, String what ) {
      JsonObject json = RestClient.entity( reply );
      // Unlike get, an empty reply is an error here, since create and update must hand back the
      // stored entity; a DATA_NOT_FOUND reply also ends here because call returned null.
      if( json == null ) {
         throw new RestClientException( "No " + entity + " in the reply to " + what );
      }
      return bean( json );
   }


   private T bean( JsonObject json ) {
      T bean = newBean();
      RestClient.fromJson( json, bean );
      return bean;
   }

}
