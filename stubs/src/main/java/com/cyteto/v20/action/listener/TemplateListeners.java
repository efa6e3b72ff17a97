// Part of the stand-in for the platform's template listeners (com.cyteto.v20.action.listener, the platform
// is not available here): the host binds the listeners of a document type by their class names
// (<package>.ActionListener_<Type>, <package>.BackendListener_<Type> in the packages the host registers;
// for a view <package>.ActionListener_<Type> or <package>.FrontendListener_<Type>)
// and raises the events of a document on them ("AfterCreate", "ValidityChecking", "BeforeInsert",
// "OnChange_<Field>" ...).
package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateListeners {

   private static final String[] PREFIXES = { "ActionListener_", "BackendListener_" };
   private static final String[] VIEW_PREFIXES = { "ActionListener_", "FrontendListener_" };
   /** The packages whose listeners may also implement ExtendedActionListener directly. */
   private static final String APPLICATION = "de.norvovex.templates.application";
   private static final String SETTINGS = "de.norvovex.templates.settings";
   /** The package of the document views' listeners. */
   private static final String VIEWS = "de.norvovex.views";
   /**
    * The host's own datastore: its documents (the host's document templates, access rules, the
    * installed modules' "Module" documents) are not of the product's document types and raise no
    * product listener.
    */
   private static final String HOST_DATASTORE = com.cyteto.v20.application.components.ConfigDatastore.DATASTORE_NAME;

   private static final List<String> packages = new ArrayList<String>();
   private static final Map<String, List<ExtendedActionListener>> listeners =
      new HashMap<String, List<ExtendedActionListener>>();

   /** Adds a package whose listener classes are bound to document types by their names. */
   public static synchronized void addListenerPackage( String name ) {
      if( !packages.contains( name ) ) {
         packages.add( name );
         listeners.clear();
      }
   }

   /** Unbinds all listeners (the host does so when it stops). */
   public static synchronized void reset() {
      packages.clear();
      listeners.clear();
   }

   /** The listeners of the document type, created once each. */
   public static synchronized List<ExtendedActionListener> getListeners( String documentType ) {
      List<ExtendedActionListener> found = listeners.get( documentType );
      if( found == null ) {
         found = new ArrayList<ExtendedActionListener>();
         for( String name : packages ) {
            for( String prefix : PREFIXES ) {
               Class<?> type;
               try {
                  type = Class.forName( name + "." + prefix + documentType );
               } catch( ClassNotFoundException e ) {
                  continue;
               }
               if( DefaultTemplateActionListener.class.isAssignableFrom( type ) || ( name.equals( APPLICATION )
                  || name.equals( SETTINGS ) ) && ExtendedActionListener.class.isAssignableFrom( type ) ) {
                  try {
                     found.add( (ExtendedActionListener) type.newInstance() );
                  } catch( ReflectiveOperationException e ) {
                     throw new IllegalStateException( "Cannot create the listener " + type.getName(), e );
                  }
               }
            }
         }
         listeners.put( documentType, found );
      }
      return found;
   }

   /**
    * The view listener of the document type: the first ActionListener_&lt;Type&gt; or
    * FrontendListener_&lt;Type&gt; of the registered packages that is a view listener (in the views
    * package also one taking the view's events directly), created anew; null if there is none.
    */
   public static synchronized ExtendedActionListener createViewListener( String documentType ) {
      for( String name : packages ) {
         for( String prefix : VIEW_PREFIXES ) {
            try {
               Class<?> type = Class.forName( name + "." + prefix + documentType );
               if( DefaultViewActionListener.class.isAssignableFrom( type )
                  || name.equals( VIEWS ) && ExtendedActionListener.class.isAssignableFrom( type ) ) {
                  return (ExtendedActionListener) type.newInstance();
               }
            } catch( ClassNotFoundException e ) {
               // not in this package
            } catch( ReflectiveOperationException e ) {
               throw new IllegalStateException( "Cannot create the listener of " + documentType, e );
            }
         }
      }
      return null;
   }

   /**
    * Raises the event on the listeners of the document's type, the document as its source (none for
    * a document of the host's own datastore).
    */
   public static void raise( Document document, String command ) throws Exception {
      if( HOST_DATASTORE.equals( document.getDatastoreName() ) ) {
         return;
      }
      for( ExtendedActionListener listener : getListeners( document.getType() ) ) {
         listener.actionPerformed( new ActionEvent( document, ActionEvent.ACTION_PERFORMED, command ) );
      }
   }

   /**
    * Raises "ValidityChecking" on the listeners of the document's type and tells whether the document
    * may be saved after it (no error in its validity).
    */
   public static boolean checkValidity( Document document ) throws Exception {
      raise( document, "ValidityChecking" );
      return document.getValidity() == null || document.getValidity().isSaveable();
   }

}
