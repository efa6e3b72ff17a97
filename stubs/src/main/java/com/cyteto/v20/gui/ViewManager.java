// Stand-in for the view manager of the platform GUI (the renderer is not rebuilt here): makes views for an
// application and knows which shown views are open on which stored document. Holds only the members the
// project calls, and registerViewForDocument, by which the stand-in host records a shown view.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ViewManager {

   private final Application application;
   private final Map<DocumentLink, Set<View>> views = new HashMap<DocumentLink, Set<View>>();

   public ViewManager( Application application ) {
      this.application = application;
   }

   /** A new empty view of the application. */
   public View createView() {
      return new View( application );
   }

   /**
    * A new view of the kind named (a view definition of the document's type) on the document.
    */
   public View newView( String viewName, com.cyteto.v20.document.Document document ) {
      View view = new View( application );
      view.setName( viewName );
      view.setDocument( document );
      return view;
   }

   public synchronized void registerViewForDocument( View view, DocumentLink link ) {
      Set<View> open = views.get( link );
      if( open == null ) {
         open = new LinkedHashSet<View>();
         views.put( link, open );
      }
      open.add( view );
   }

   public synchronized void unregisterViewForDocument( View view, DocumentLink link ) {
      Set<View> open = views.get( link );
      if( open != null && open.remove( view ) && open.isEmpty() ) {
         views.remove( link );
      }
   }

   /** The views open on the document; empty if none (callers loop over it unchecked). */
   public synchronized Set<View> getViewsForDocument( DocumentLink link ) {
      Set<View> open = views.get( link );
      return open == null ? new LinkedHashSet<View>() : new LinkedHashSet<View>( open );
   }

   /** The view opened first on the document; null if none. */
   public synchronized View getViewForDocument( DocumentLink link ) {
      Set<View> open = views.get( link );
      return open == null ? null : open.iterator().next();
   }

}
