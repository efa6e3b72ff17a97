// Stand-in for the platform's user action (a button or menu entry offered by an area, a workflow
// ballot or an intro page; host program not in this repository). Written from its callers: it keeps
// the name its listener is told, the caption shown, an argument and the icon.
package com.cyteto.v20.application;

import com.cyteto.v20.locale.LocalizedString;

public class Action {

   private final String name;
   private final LocalizedString caption;
   private final String argument;
   private final boolean enabled;
   private final boolean visible;
   private final String icon;
   private final byte kind;

   public Action( String name, LocalizedString caption, String argument, boolean enabled, boolean visible,
      Object option1, Object option2, Object option3, Object option4, String icon, Object option5, byte kind ) {
      this.name = name;
      this.caption = caption;
      this.argument = argument;
      this.enabled = enabled;
      this.visible = visible;
      this.icon = icon;
      this.kind = kind;
   }

   public Action( String name, LocalizedString caption, String argument, boolean enabled, boolean visible,
      Boolean option0, Object option1, Object option2, Object option3, Object option4, String icon, Object option5,
      byte kind ) {
      this( name, caption, argument, enabled, visible, option1, option2, option3, option4, icon, option5, kind );
   }

   /** The name the action's listener is called with. */
   public String getName() {
      return name;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   public String toString() {
      return name;
   }

}
