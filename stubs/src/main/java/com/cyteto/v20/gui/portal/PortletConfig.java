// Stand-in for com.cyteto.v20.gui.portal.PortletConfig of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.portal;

/**
 * The settings of one portlet on a portal: which one of its kind it is and the text it keeps.
 */
public class PortletConfig {

   private final int instanceIndex;
   private String extraConfig;

   public PortletConfig( int instanceIndex ) {
      this.instanceIndex = instanceIndex;
   }

   public int getInstanceIndex() {
      return instanceIndex;
   }

   public String getExtraConfig() {
      return extraConfig;
   }

   public void setExtraConfig( String extraConfig ) {
      this.extraConfig = extraConfig;
   }

}
