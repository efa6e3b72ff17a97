// Stand-in for the platform GUI's com.cyteto.v20.gui.tabs.AllTab (the renderer is not rebuilt here): the
// extra tab that shows all tabs at once; NONE: a view without it. Holds only the members the project calls.
package com.cyteto.v20.gui.tabs;

public class AllTab implements Tab {

   public static final AllTab NONE = null;

   private final String caption;

   public AllTab( String caption ) {
      this.caption = caption;
   }

   public String getName() {
      return "All";
   }

   public String getCaption() {
      return caption;
   }

}
