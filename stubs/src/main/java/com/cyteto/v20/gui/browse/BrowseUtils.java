// Stand-in for com.cyteto.v20.gui.browse.BrowseUtils of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.browse;

public class BrowseUtils {

   /**
    * The shown area browse view (the latest) of the area with the key; null without one.
    */
   public static com.cyteto.v20.area.impl.AreaBrowseView findAreaBrowseView(
      com.cyteto.v20.gui.cgi.ServletApplication application, com.cyteto.v20.build.BuildKey areaKey ) {
      if( !( application instanceof com.cyteto.v20.application.Application ) || areaKey == null ) {
         return null;
      }
      java.util.List<com.cyteto.v20.gui.View> views = ( (com.cyteto.v20.application.Application) application ).getViews();
      for( int i = views.size() - 1; i >= 0; i-- ) {
         com.cyteto.v20.gui.View view = views.get( i );
         if( view instanceof com.cyteto.v20.area.impl.AreaBrowseView
            && view.getActionListener() instanceof com.cyteto.v20.area.base.AbstractArea
            && areaKey.getName().equals( ( (com.cyteto.v20.area.base.AbstractArea) view.getActionListener() ).getKey().getName() ) ) {
            return (com.cyteto.v20.area.impl.AreaBrowseView) view;
         }
      }
      return null;
   }

}
