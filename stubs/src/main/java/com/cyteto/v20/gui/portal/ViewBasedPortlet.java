// Stand-in for com.cyteto.v20.gui.portal.ViewBasedPortlet of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

/**
 * A portlet that is itself the view it shows.
 */
public abstract class ViewBasedPortlet extends View implements com.cyteto.v20.gui.portal.Portlet {

   protected final PortalView portalView;
   protected final PortletConfig portletConfig;

   protected ViewBasedPortlet( Application application, PortalView portalView, PortletConfig portletConfig ) {
      super( application );
      this.portalView = portalView;
      this.portletConfig = portletConfig;
   }

   private boolean customize;

   public View getView() {
      return this;
   }

   /** Which portlet of its kind on the portal this is. */
   public int getInstanceIndex() {
      return portletConfig.getInstanceIndex();
   }

   /** Whether the portlet shows its settings. */
   public boolean getCustomize() {
      return customize;
   }

   public void setCustomize( boolean customize ) {
      this.customize = customize;
   }

   public boolean isCustomize() {
      return customize;
   }

   private boolean forceResultView;

   /** Whether the portlet shows its result rather than its settings. */
   public boolean isForceResultView() {
      return forceResultView;
   }

   public void setForceResultView( boolean forceResultView ) {
      this.forceResultView = forceResultView;
   }

   /** Whether the portal the portlet is on is being arranged. */
   public boolean isPortalViewCustomize() {
      return portalView != null && portalView.isCustomize();
   }

}
