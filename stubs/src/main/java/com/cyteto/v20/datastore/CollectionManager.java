// Stand-in for the platform's value lists of a session com.cyteto.v20.datastore.CollectionManager
// (the platform is not available here).
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.Map;

/**
 * The named value lists (choice lists) of one application; a name it does not hold is looked up
 * among the server's lists.
 */
public class CollectionManager {

   private final String clientId;
   private final Map<String, Object> collections = new HashMap<String, Object>();

   public CollectionManager( String clientId ) {
      this.clientId = clientId;
   }

   /**
    * The list of that name here, else the server's, else null.
    */
   public synchronized ValueList getCollection( String name ) {
      Object collection = collections.get( name );
      if( collection instanceof ValueList ) {
         return (ValueList) collection;
      }
      return ServerCollectionManager.getInstance().getCollection( clientId, name );
   }

   /** Whether a list of that name is held here or by the server. */
   public synchronized boolean has( String name ) {
      return collections.get( name ) instanceof ValueList
         || ServerCollectionManager.getInstance().getCollection( clientId, name ) != null;
   }

   public synchronized void setCollection( String name, ValueList collection ) {
      collections.put( name, collection );
   }

   /**
    * The list of that name, as getCollection.
    */
   public synchronized ValueList get( String name ) {
      return getCollection( name );
   }

   public synchronized void put( String name, Object collection ) {
      collections.put( name, collection );
   }

   public synchronized void remove( String name ) {
      collections.remove( name );
   }

}
