// Stand-in for the platform's datastore event manager
// com.cyteto.v20.datastore.event.DatastoreEventManager (the platform is not available here).
package com.cyteto.v20.datastore.event;

import com.cyteto.v20.document.Document;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Hands the datastores' stores, changes and deletes of documents on to the registered listeners.
 * One per process; the host hands it to the components that ask for it in their constructor.
 */
public class DatastoreEventManager {

   private static final Logger logger = Logger.getLogger( "bsm.datastore.event" );

   private static final DatastoreEventManager instance = new DatastoreEventManager();

   private final List<DatastoreListener> listeners = new CopyOnWriteArrayList<DatastoreListener>();

   public static DatastoreEventManager getInstance() {
      return instance;
   }

   public void addListener( DatastoreListener listener ) {
      listeners.add( listener );
   }

   /**
    * Drops every listener (the host's stop: the next start registers its components anew).
    */
   public void reset() {
      listeners.clear();
   }

   private final java.util.Map<String, Long> lastChanges = new java.util.concurrent.ConcurrentHashMap<String, Long>();

   /**
    * When a document of the type in the datastore was last stored, changed or deleted (0: not since
    * the start).
    */
   public long getLastChange( String datastoreName, String type ) {
      Long time = lastChanges.get( datastoreName + "/" + type );
      return time == null ? 0 : time.longValue();
   }

   private void changed( Document document ) {
      lastChanges.put( document.getDatastoreName() + "/" + document.getType(), Long.valueOf( System.currentTimeMillis() ) );
   }

   public void fireCreated( Document document ) {
      changed( document );
      for( DatastoreListener listener : listeners ) {
         try {
            listener.wasCreated( document );
         } catch( RuntimeException ex ) {
            logger.error( "Listener " + listener.getClass().getName(), ex );
         }
      }
   }

   public void fireChanged( Document document ) {
      changed( document );
      for( DatastoreListener listener : listeners ) {
         try {
            listener.wasChanged( document );
         } catch( RuntimeException ex ) {
            logger.error( "Listener " + listener.getClass().getName(), ex );
         }
      }
   }

   public void fireDeleted( Document document ) {
      changed( document );
      for( DatastoreListener listener : listeners ) {
         try {
            listener.wasDeleted( document );
         } catch( RuntimeException ex ) {
            logger.error( "Listener " + listener.getClass().getName(), ex );
         }
      }
   }

}
