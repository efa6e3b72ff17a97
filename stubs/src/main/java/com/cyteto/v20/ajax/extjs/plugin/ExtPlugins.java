// Stand-in for the platform's com.cyteto.v20.ajax.extjs.plugin.ExtPlugins (the platform AJAX layer is not
// available here): the registry of web GUI plugin backends by name, each made per id and document. Holds
// only the members the project calls.
package com.cyteto.v20.ajax.extjs.plugin;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ExtPlugins {

   private static final Map<String, String> backends = new HashMap<String, String>();
   private static final Map<String, ExtPlugin> instances = new HashMap<String, ExtPlugin>();
   private static final AtomicLong ids = new AtomicLong();

   /** Registers the backend class (by name) of the plugin of that name. */
   public static synchronized void registerBackend( String name, String className ) {
      backends.put( name, className );
   }

   /**
    * The backend of that id, or (id null or unknown) a new backend of the named plugin for the document,
    * made by its constructor (Application, Long, DocumentLink); the host makes the document it opens
    * the backend on the application's current one first (shows it unless it is current already).
    */
   public static synchronized ExtPlugin getBackend( String name, Application application, String jsonId,
      DocumentLink control ) {
      if( jsonId != null && instances.containsKey( jsonId ) ) {
         return instances.get( jsonId );
      }
      String className = backends.get( name );
      if( className == null ) {
         throw new IllegalArgumentException( "No backend registered for plugin " + name );
      }
      com.cyteto.v20.document.Document current = application.getCurrentDocument();
      if( control != null && ( current == null || !control.equals( current.createDocumentLink() ) ) ) {
         application.show( control );
      }
      Long id = jsonId == null ? Long.valueOf( ids.incrementAndGet() ) : Long.valueOf( jsonId );
      ExtPlugin backend;
      try {
         backend = (ExtPlugin) Class.forName( className )
            .getConstructor( Application.class, Long.class, DocumentLink.class )
            .newInstance( application, id, control );
      } catch( ReflectiveOperationException e ) {
         throw new IllegalStateException( "Cannot create the backend " + className + " of plugin " + name, e );
      }
      instances.put( String.valueOf( id ), backend );
      return backend;
   }

}
