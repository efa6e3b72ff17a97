// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.action.ActionString (the renderer is not
// rebuilt here): an action of the web GUI on a view ("<view reference>|<action>"). Holds only the members
// the project calls.
package com.cyteto.v20.gui.gui5.action;

import com.cyteto.v20.gui.gui5.Gui5Ref;

public class ActionString {

   private final Gui5Ref ref;
   private final String action;

   public ActionString( Gui5Ref ref, String action ) {
      this.ref = ref;
      this.action = action;
   }

   /**
    * The action on the view, on one of its fields if a field is given.
    */
   public static ActionString action( Gui5Ref ref, String field, String action ) {
      return new ActionString( ref, field == null ? action : action + ":" + field );
   }

   public static ActionString viewAction( Gui5Ref ref, String action ) {
      return new ActionString( ref, action );
   }

   public Gui5Ref getRef() {
      return ref;
   }

   public String getAction() {
      return action;
   }

   public String toString() {
      return ref + "|" + action;
   }

}
