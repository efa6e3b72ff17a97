// Stand-in for the platform GUI's older menu of an application (the renderer is not rebuilt here): the
// entries of the menu by name, found from its root.
package com.cyteto.v20.gui;

import java.util.LinkedHashMap;
import java.util.Map;

public class Menu {

   private final Node root = new Node();

   public Node getRoot() {
      return root;
   }

   /**
    * A folder of the menu.
    */
   public static class Node {

      private final Map<String, MenuEntry> entries = new LinkedHashMap<String, MenuEntry>();

      /**
       * The entry of that name, or null.
       */
      public synchronized MenuEntry find( String name ) {
         return entries.get( name );
      }

   }

}
