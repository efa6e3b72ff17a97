// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.ServletApplication (the renderer is not rebuilt
// here): an application shown through the web GUI servlet, with the URL of that servlet, its open views
// and the external commands the servlet runs by name. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface ServletApplication {

   /** Commands the servlet runs by name (name to the component that runs it, e.g. "pico:a.b.C"). */
   Map<String, String> EXTERNAL_COMMANDS = Collections.synchronizedMap( new HashMap<String, String>() );

   static void registerExternalCommand( String name, String command ) {
      EXTERNAL_COMMANDS.put( name, command );
   }

   /** The URL of the web GUI servlet, ending with '/'. */
   String getServletURL();

   GuiHistoryManager getGuiHistoryManager();

   Desktop getDesktop();

   String rewrite( String html );

}
