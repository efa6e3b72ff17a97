// Stand-in for com.cyteto.v20.gui.cgi.hypergrid.impl.GridInput of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

/**
 * A field of the intro page grid with an input line whose text the action gets.
 */
public class GridInput {

   private final Color color;
   private final LocalizedString caption;
   private final String name;
   private final Object action;
   private final AccessControlKey key;

   public GridInput( Color color, LocalizedString caption, String name, Object action, AccessControlKey key ) {
      this.color = color;
      this.caption = caption;
      this.name = name;
      this.action = action;
      this.key = key;
   }

}
