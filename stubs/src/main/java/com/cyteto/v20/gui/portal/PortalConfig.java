// Stand-in for the platform GUI's portal layout com.cyteto.v20.gui.portal.PortalConfig (renderer not
// rebuilt here): a plain stand-in, the layout is kept while the view is open.
package com.cyteto.v20.gui.portal;

public class PortalConfig {

   /** Keeps the portlets' settings (nothing to write here). */
   public void save() {
   }

}
