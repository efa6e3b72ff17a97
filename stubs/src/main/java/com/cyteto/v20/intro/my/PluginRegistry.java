// Stand-in for the platform's intro page com.cyteto.v20.intro.my.PluginRegistry (host program not in
// this repository). Holds only the members the project calls.
package com.cyteto.v20.intro.my;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.impl.PortletClass;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of portlets the user of an application may put on the intro page.
 */
public class PluginRegistry {

   private static final String KEY = PluginRegistry.class.getName();

   private final List<PortletClass> portletClasses = new ArrayList<PortletClass>();

   /**
    * The registry of the application (made on first use).
    */
   public static synchronized PluginRegistry getInstance( Application application ) {
      PluginRegistry registry = (PluginRegistry) application.getData( KEY );
      if( registry == null ) {
         registry = new PluginRegistry();
         application.putData( KEY, registry );
      }
      return registry;
   }

   public synchronized void add( PortletClass portletClass ) {
      portletClasses.add( portletClass );
   }

}
