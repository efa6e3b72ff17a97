// Stand-in for the platform's intro page com.cyteto.v20.intro.my.PortletFactory (host program not in
// this repository). Holds only the members the project calls.
package com.cyteto.v20.intro.my;

import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;

/**
 * Makes the portlets of one kind for the intro page.
 */
public interface PortletFactory {

   public Portlet createPortlet( PortalView portalView, PortletConfig portletConfig, boolean isNew );

}
