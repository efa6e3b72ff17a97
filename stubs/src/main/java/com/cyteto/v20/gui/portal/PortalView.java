// Stand-in for com.cyteto.v20.gui.portal.PortalView of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.portal;

public class PortalView extends com.cyteto.v20.gui.View {

   private final PortalConfig portalConfig = new PortalConfig();

   private boolean customize;

   /** Whether the user arranges the portal's portlets. */
   public boolean isCustomize() {
      return customize;
   }

   public PortalConfig getPortalConfig() {
      return portalConfig;
   }

}
