// Stand-in for the platform GUI's com.cyteto.v20.gui.RapidView (the renderer is not rebuilt here): the
// layout of a view read from a rapid view definition file (".rav") with the parts it defines; install
// hands it to the view for the host to lay out. Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

import java.util.Collections;
import java.util.Set;

public class RapidView {

   private final Application application;
   /** The listener of the actions of the laid-out components. */
   private final Object listener;
   private final String file;
   private final Set<String> definitions;

   /** A layout without a listener of its own. */
   public RapidView( Application application, String file ) throws java.io.IOException {
      this( application, null, file );
   }

   public RapidView( Application application, Object listener, String file ) throws java.io.IOException {
      this( application, listener, file, Collections.<String> emptySet() );
   }

   public RapidView( Application application, Object listener, String file, Set<String> definitions ) throws java.io.IOException {
      this.application = application;
      this.listener = listener;
      this.file = file;
      this.definitions = definitions;
   }

   public String getFile() {
      return file;
   }

   /** Hands the layout to the view (kept on it under this class's name). */
   public void install( View view ) {
      view.putData( RapidView.class.getName(), this );
   }

}
