// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.list.RowAction (the renderer is not rebuilt
// here): an action offered on each row of a list, raising its action event for the row. Holds only the
// members the project calls.
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.locale.LocalizedString;

public class RowAction {

   private final String name;
   private final String icon;
   private final LocalizedString caption;
   private final String action;
   private boolean confirm;
   private String confirmText;

   public RowAction( String name, String icon, LocalizedString caption, String action ) {
      this.name = name;
      this.icon = icon;
      this.caption = caption;
      this.action = action;
   }

   /**
    * An action as above that the list named listName raises (with the row) when ownList, instead of
    * its view.
    */
   public RowAction( String name, String icon, LocalizedString caption, String action, boolean ownList, String listName ) {
      this( name, icon, caption, action );
      this.listName = ownList ? listName : null;
   }

   private String listName;

   public String getName() {
      return name;
   }

   public String getAction() {
      return action;
   }

   /** Whether the user confirms before the action runs. */
   public void setConfirm( boolean confirm ) {
      this.confirm = confirm;
   }

   /** The question the user confirms. */
   public void setConfirmText( String confirmText ) {
      this.confirmText = confirmText;
   }

}
