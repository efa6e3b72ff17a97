/*
 * Binds the Sync SyncInfo entity to GSyncInfo beans and adds a search whose non-null criteria
 * become query parameters of one list call.
 */
package de.norvovex.restclient.sync;

import de.norvovex.restclient.EntityManager;
import de.norvovex.restclient.RestClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync records of the REST API (module Sync, entity SyncInfo).
 */
public class SyncInfoManager extends EntityManager<GSyncInfo> {

   public SyncInfoManager( RestClient client ) {
      super( client, "Sync", "SyncInfo" );
   }

   protected GSyncInfo newBean() {
      return new GSyncInfo();
   }

   protected String getId( GSyncInfo bean ) {
      return bean.getId();
   }

   /**
    * Records of one interface instance and message class; a null criterion is left out.
    */
   public List<GSyncInfo> find( String interfaceClass, String interfaceInstance, String messageClass,
                                String internalEntityId, String externalEntityId ) {
      // A LinkedHashMap keeps the parameters in insertion order, so the query string lists them in
      // the order below, with maxEntryCount last.
      Map<String, String> params = new LinkedHashMap<String, String>();
      put( params, "interfaceClass", interfaceClass );
      put( params, "interfaceInstance", interfaceInstance );
      put( params, "messageClass", messageClass );
      put( params, "internalEntityId", internalEntityId );
      put( params, "externalEntityId", externalEntityId );
      // Sent on every search; with all criteria null it is the only parameter, and find("X", null,
      // "M", null, null) gives "?interfaceClass=X&messageClass=M&maxEntryCount=-1".
      params.put( "maxEntryCount", "-1" );
      return list( params );
   }

   private static void put( Map<String, String> params, String name, String value ) {
      // Null values have to stay out because url() passes each value to URLEncoder.encode, which
      // throws on null.
      if( value != null ) {
         params.put( name, value );
      }
   }

}
