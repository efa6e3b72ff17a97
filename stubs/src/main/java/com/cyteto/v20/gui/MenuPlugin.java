// Stand-in for com.cyteto.v20.gui.MenuPlugin of the platform GUI (renderer not rebuilt here): a menu
// entry the host makes from its class, then hands the application and the menu definition's parameter.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

public interface MenuPlugin {

   void setApplication( Application application );

   void setExtraParam( String param );

}
