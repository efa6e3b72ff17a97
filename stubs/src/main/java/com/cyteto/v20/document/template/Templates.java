// Stand-in for the platform's registry of document types
// com.cyteto.v20.document.template.Templates (the platform is not available here).
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The document types per datastore: global ones for every session, session ones for one
 * application, which hide a global one of the same type.
 */
public class Templates {

   private static final Map<String, Map<String, DocumentTemplate>> GLOBAL =
      new LinkedHashMap<String, Map<String, DocumentTemplate>>();
   private static final Map<Application, Map<String, Map<String, DocumentTemplate>>> SESSION =
      new WeakHashMap<Application, Map<String, Map<String, DocumentTemplate>>>();

   private Templates() {
   }

   private static Map<String, DocumentTemplate> of( Map<String, Map<String, DocumentTemplate>> byDatastore, String datastoreName ) {
      Map<String, DocumentTemplate> templates = byDatastore.get( datastoreName );
      if( templates == null ) {
         templates = new LinkedHashMap<String, DocumentTemplate>();
         byDatastore.put( datastoreName, templates );
      }
      return templates;
   }

   /** Forgets the global types (those of a server that stopped). */
   public static synchronized void reset() {
      GLOBAL.clear();
   }

   public static synchronized void addGlobalTemplate( String datastoreName, DocumentTemplate template ) {
      of( GLOBAL, datastoreName ).put( template.getType(), template );
   }

   public static synchronized DocumentTemplate getGlobalTemplate( String datastoreName, String type ) {
      return of( GLOBAL, datastoreName ).get( type );
   }

   public static synchronized Collection<DocumentTemplate> getGlobalTemplates( String datastoreName ) {
      return new ArrayList<DocumentTemplate>( of( GLOBAL, datastoreName ).values() );
   }

   public static synchronized void addSessionTemplate( Application application, String datastoreName, DocumentTemplate template ) {
      Map<String, Map<String, DocumentTemplate>> session = SESSION.get( application );
      if( session == null ) {
         session = new LinkedHashMap<String, Map<String, DocumentTemplate>>();
         SESSION.put( application, session );
      }
      of( session, datastoreName ).put( template.getType(), template );
   }

   /**
    * The types of the datastore: the global ones, each replaced by the application's session type
    * of the same name.
    */
   public static synchronized Collection<DocumentTemplate> getTemplates( Application application, String datastoreName ) {
      Map<String, DocumentTemplate> templates = new LinkedHashMap<String, DocumentTemplate>( of( GLOBAL, datastoreName ) );
      Map<String, Map<String, DocumentTemplate>> session = application == null ? null : SESSION.get( application );
      if( session != null ) {
         templates.putAll( of( session, datastoreName ) );
      }
      return new ArrayList<DocumentTemplate>( templates.values() );
   }

   /**
    * The application's session type of that name, else the global one, else null.
    */
   public static synchronized DocumentTemplate getTemplate( Application application, String datastoreName, String type ) {
      Map<String, Map<String, DocumentTemplate>> session = application == null ? null : SESSION.get( application );
      if( session != null && of( session, datastoreName ).containsKey( type ) ) {
         return of( session, datastoreName ).get( type );
      }
      return getGlobalTemplate( datastoreName, type );
   }

}
