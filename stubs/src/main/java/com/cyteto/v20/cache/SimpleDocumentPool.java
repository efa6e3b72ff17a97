// Stand-in for the platform's pool of loaded documents com.cyteto.v20.cache.SimpleDocumentPool (the
// platform is not available here).
package com.cyteto.v20.cache;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A pool per application that keeps the captions put for documents.
 */
public class SimpleDocumentPool implements DocumentPool {

   private static final Map<Application, SimpleDocumentPool> POOLS = new WeakHashMap<Application, SimpleDocumentPool>();

   private final Map<String, String> captions = new HashMap<String, String>();
   private boolean active = true;

   private static SimpleDocumentPool shared;

   /**
    * The pool of the whole process (DocumentPool.getInstance()).
    */
   static synchronized SimpleDocumentPool getShared() {
      if( shared == null ) {
         shared = new SimpleDocumentPool( null );
      }
      return shared;
   }

   public SimpleDocumentPool( DocumentPoolConfig config ) {
   }

   /**
    * The application's pool, made on first use.
    */
   public static synchronized SimpleDocumentPool getInstance( Application application, DocumentPoolConfig config ) {
      SimpleDocumentPool pool = POOLS.get( application );
      if( pool == null ) {
         pool = new SimpleDocumentPool( config );
         POOLS.put( application, pool );
      }
      return pool;
   }

   public synchronized void activate( boolean active ) {
      this.active = active;
      if( !active ) {
         captions.clear();
      }
   }

   private static String key( String clientId, String language, DocumentLink link ) {
      return clientId + "|" + language + "|" + link;
   }

   public synchronized void putCaption( String clientId, String language, DocumentLink link, String caption ) {
      if( active ) {
         captions.put( key( clientId, language, link ), caption );
      }
   }

   public synchronized String getCaption( String clientId, String language, DocumentLink link ) {
      return captions.get( key( clientId, language, link ) );
   }

   public synchronized void clear() {
      captions.clear();
   }

}
