// Stand-in for com.cyteto.v20.gui.portal.Portlet of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.portal;

/**
 * A box of the intro page (portal): its title, its configuration text and the view it shows.
 */
public interface Portlet {

   public com.cyteto.v20.gui.View getView();

   public String getTitle();

   /** The text the portlet keeps in its configuration (null: none). */
   public String getExtraConfig();

   /** Loads the portlet's data again. */
   public void reloadPortlet();

}
