// Stand-in for com.cyteto.v20.gui.portal.BasePortlet of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.application.Application;

/**
 * A portlet of a portal view with its configuration.
 */
public abstract class BasePortlet implements com.cyteto.v20.gui.portal.Portlet {

   protected final Application application;
   protected final PortalView portalView;
   protected final PortletConfig portletConfig;

   protected BasePortlet( Application application, PortalView portalView, PortletConfig portletConfig ) {
      this.application = application;
      this.portalView = portalView;
      this.portletConfig = portletConfig;
   }

}
