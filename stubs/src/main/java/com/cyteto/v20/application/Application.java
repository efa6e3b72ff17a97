// Stand-in for the platform's application session com.cyteto.v20.application.Application (the
// platform host is not available here). Holds only the members the project calls.
package com.cyteto.v20.application;

import com.cyteto.v20.datastore.Datastore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One running application: its datastores (the first added is the default one) and its
 * components, handed out by type.
 */
public class Application {

   private final List datastores = new ArrayList();
   private final List components = new ArrayList();

   public Application() {
   }

   public void addDatastore( Datastore datastore ) {
      datastores.add( datastore );
   }

   public void addComponent( Object component ) {
      components.add( component );
   }

   public Datastore getDefaultDatastore() {
      return datastores.isEmpty() ? null : (Datastore) datastores.get( 0 );
   }

   /**
    * The datastore of that name, or null.
    */
   public Datastore getDatastore( String name ) {
      for( Iterator i = datastores.iterator(); i.hasNext(); ) {
         Datastore datastore = (Datastore) i.next();
         if( datastore.getName().equals( name ) ) {
            return datastore;
         }
      }
      return null;
   }

   /**
    * The first registered component that is an instance of the given type, or null.
    */
   public Object getComponentOfType( Class type ) {
      for( Iterator i = components.iterator(); i.hasNext(); ) {
         Object component = i.next();
         if( type.isInstance( component ) ) {
            return component;
         }
      }
      return null;
   }

}
