// Stand-in for the platform's com.cyteto.v20.build.standard.StandardApplicationBuilder (the platform's
// application building is not available here): the standard keys of the navigation tree. Holds only the
// members the project calls.
package com.cyteto.v20.build.standard;

import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.SimpleBuildKey;

public class StandardApplicationBuilder {

   /** The key under which the areas of the application stand. */
   public static final BuildKey AREAS_KEY = new SimpleBuildKey( null, "areas" );

   /** The key of the application's main menu and of its standard menus. */
   public static final BuildKey MAIN_MENU_KEY = new SimpleBuildKey( null, "mainmenu" );
   public static final BuildKey VIEW_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "viewmenu" );
   public static final BuildKey AREAS_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "areasmenu" );
   public static final BuildKey TEAM_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "teammenu" );

}
