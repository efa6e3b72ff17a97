// Stand-in for the platform's com.cyteto.v20.build.ApplicationBuilding (the platform's application
// building is not available here): the navigation tree of one application as the standard builder sets
// it up (areas; main menu with its view, areas and team menus), handed to the product's builders.
package com.cyteto.v20.build;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.build.impl.RootBuildNode;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;

public class ApplicationBuilding implements ApplicationComponent {

   private final RootBuildNode root = new RootBuildNode();

   public ApplicationBuilding() {
      root.add( new Node( StandardApplicationBuilder.AREAS_KEY ) );
      AbstractBuildNode mainMenu = new Node( StandardApplicationBuilder.MAIN_MENU_KEY );
      mainMenu.add( new Node( StandardApplicationBuilder.VIEW_MENU_KEY ) );
      mainMenu.add( new Node( StandardApplicationBuilder.AREAS_MENU_KEY ) );
      mainMenu.add( new Node( StandardApplicationBuilder.TEAM_MENU_KEY ) );
      root.add( mainMenu );
   }

   public RootBuildNode getRoot() {
      return root;
   }

   private static class Node extends AbstractBuildNode {

      Node( BuildKey key ) {
         super( key );
      }

   }

}
