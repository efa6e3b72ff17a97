// Stand-in for the history of open views of the platform's web GUI (the renderer is not rebuilt here):
// the views a user has open in the application, newest last. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.gui.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GuiHistoryManager {

   private final List<View> views = new ArrayList<View>();

   /** Called by the host when it shows a view. */
   public synchronized void add( View view ) {
      views.remove( view );
      views.add( view );
   }

   /** The newest open view of that class (or a subclass); null if none. */
   public synchronized View getView( Class<?> viewClass ) {
      for( int i = views.size() - 1; i >= 0; i-- ) {
         if( viewClass.isInstance( views.get( i ) ) ) {
            return views.get( i );
         }
      }
      return null;
   }

   public synchronized Collection<View> getViewsImplementing( Class<?> type ) {
      List<View> found = new ArrayList<View>();
      for( View view : views ) {
         if( type.isInstance( view ) ) {
            found.add( view );
         }
      }
      return found;
   }

   /** Closes the view and takes it out of the history. */
   public synchronized void close( View view, boolean unused, boolean unused2 ) {
      view.close();
      views.remove( view );
   }

}
