// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.protocol.Action (the renderer is not rebuilt
// here): a button of a web GUI toolbar raising an action on a view. Holds only the members the project
// calls.
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.action.ActionString;

public class Action {

   private final ActionString action;
   private String icon;
   private String caption;
   private boolean iconOnly;

   public Action( ActionString action ) {
      this.action = action;
   }

   public ActionString getAction() {
      return action;
   }

   public void setIcon( String icon ) {
      this.icon = icon;
   }

   public void setCaption( String caption ) {
      this.caption = caption;
   }

   public void setIconOnly( boolean iconOnly ) {
      this.iconOnly = iconOnly;
   }

}
