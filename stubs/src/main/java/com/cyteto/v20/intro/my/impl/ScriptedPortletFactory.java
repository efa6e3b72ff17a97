// Stand-in for the platform's intro page com.cyteto.v20.intro.my.impl.ScriptedPortletFactory (host
// program not in this repository): makes portlets whose view a script fills. The script (a Java
// source run as a class, see BshUtils) is handed the portlet's view as parameter "view", with the
// portal view and the portlet's settings. Holds only the members the project calls.
package com.cyteto.v20.intro.my.impl;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;

public abstract class ScriptedPortletFactory implements PortletFactory {

   /** The script's path, relative to the application's directory. */
   public abstract String getScript();

   public abstract String getTitle();

   public Portlet createPortlet( final PortalView portalView, final PortletConfig portletConfig, boolean isNew ) {
      final View view = new View( portalView.getApplication() );
      final ContextParameters parameters = new ContextParameters( portalView.getApplication() );
      parameters.put( "view", view );
      parameters.put( "portalView", portalView );
      parameters.put( "portletConfig", portletConfig );
      Portlet portlet = new Portlet() {

         public View getView() {
            return view;
         }

         public String getTitle() {
            return ScriptedPortletFactory.this.getTitle();
         }

         public String getExtraConfig() {
            return portletConfig.getExtraConfig();
         }

         public void reloadPortlet() {
            try {
               BshUtils.runAsClass( new File( Fullname.fullname( getScript() ) ), parameters );
            }
            catch( Exception ex ) {
               portalView.getApplication().log( ex, "portlet script " + getScript() + " failed" );
            }
         }
      };
      portlet.reloadPortlet();
      return portlet;
   }

}
