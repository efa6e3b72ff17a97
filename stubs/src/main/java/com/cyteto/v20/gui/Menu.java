// Stand-in for the platform GUI's older menu of an application (the renderer is not rebuilt here): the
// tree of menu entries, searched by name from its root.
package com.cyteto.v20.gui;

public class Menu {

   private final Root root = new Root();

   public AbstractMenuEntry getRoot() {
      return root;
   }

   private static class Root extends AbstractMenuEntry {

      Root() {
         super( null, "" );
      }

      public void click() {
      }

      public void clickSecondary() {
      }

      public boolean hasAction() {
         return false;
      }

      public boolean hasSecondaryAction() {
         return false;
      }

      public boolean getChildrenResolved() {
         return true;
      }

      public boolean getEnabled() {
         return true;
      }

      public boolean getVisible() {
         return true;
      }

   }

}
