// Stand-in for the platform's server collection manager (host program not in this repository):
// the named collections (value lists) shared by the server, and the classes registered with it.
package com.cyteto.v20.application;

import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerCollectionManager {

   private static ServerCollectionManager instance;

   private final Map<String, Object> collections = new LinkedHashMap<String, Object>();
   private final List<Class<?>> classes = new ArrayList<Class<?>>();

   public static synchronized ServerCollectionManager getInstance() {
      if( instance == null ) {
         instance = new ServerCollectionManager();
      }
      return instance;
   }

   /**
    * The host's own lists exist from the start, empty: the collections users may edit and the
    * document types offered as new documents (modules add to them).
    */
   private ServerCollectionManager() {
      collections.put( "EditableCollections", new ValueList() );
      collections.put( "NewDocuments", new ValueList() );
   }

   static synchronized void reset() {
      instance = null;
   }

   /**
    * Registers a class whose instances the server hands out (e.g. view modes, toolbar actions).
    */
   public synchronized void add( Class<?> type ) {
      if( !classes.contains( type ) ) {
         classes.add( type );
      }
   }

   public synchronized void put( String name, Object collection ) {
      collections.put( name, collection );
   }

   public synchronized Object get( String name ) {
      return collections.get( name );
   }

   /**
    * The value list of that name (the same for every client), or null.
    */
   public synchronized ValueList getCollection( String clientId, String name ) {
      return (ValueList) collections.get( name );
   }

   public synchronized void setCollection( String name, ValueList collection ) {
      collections.put( name, collection );
   }

}
