// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.hypergrid.impl.HypergridUtils (the renderer is
// not rebuilt here): helpers to build the intro grid: shades of the cell colors and access keys by
// caption. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.gui.cgi.hypergrid.access.NamedHypergridKey;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

public class HypergridUtils {

   /** The color moved by percent of the way towards black. */
   public static Color darker( Color color, int percent ) {
      return new Color( shade( color.getRed(), 0, percent ), shade( color.getGreen(), 0, percent ),
         shade( color.getBlue(), 0, percent ) );
   }

   /** The color moved by percent of the way towards white. */
   public static Color brighter( Color color, int percent ) {
      return new Color( shade( color.getRed(), 255, percent ), shade( color.getGreen(), 255, percent ),
         shade( color.getBlue(), 255, percent ) );
   }

   private static int shade( int value, int target, int percent ) {
      return value + ( target - value ) * percent / 100;
   }

   /** The access key of the cell with that caption (named by its category and text). */
   public static NamedHypergridKey namedKey( LocalizedString caption ) {
      return new NamedHypergridKey( caption.getCategory() + "." + caption, caption );
   }

}
