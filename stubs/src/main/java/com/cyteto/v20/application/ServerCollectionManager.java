// Stand-in for the platform's registry of server-wide value lists
// com.cyteto.v20.application.ServerCollectionManager (the platform is not available here).
package com.cyteto.v20.application;

import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.Map;

/**
 * Named value lists (choice lists) shared by all clients of a server.
 */
public class ServerCollectionManager {

   private final Map collections = new HashMap();

   public ServerCollectionManager() {
   }

   public synchronized ValueList getCollection( String clientId, String name ) {
      return (ValueList) collections.get( name );
   }

   public synchronized void setCollection( String name, ValueList collection ) {
      collections.put( name, collection );
   }

}
