// Stand-in for com.cyteto.v20.gui.cgi.hypergrid.impl.GridAction of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

/**
 * A field of the intro page grid that runs an action (an action object or an action text) when
 * clicked, shown under a caption if the user holds the key.
 */
public class GridAction {

   private final Color color;
   private final LocalizedString caption;
   private final Object action;
   private final AccessControlKey key;

   public GridAction( Color color, Object action, LocalizedString caption, AccessControlKey key ) {
      this( color, caption, action, key );
   }

   public GridAction( Color color, LocalizedString caption, Object action, AccessControlKey key ) {
      this.color = color;
      this.caption = caption;
      this.action = action;
      this.key = key;
   }

}
