// Stand-in for the platform's chart framework (not in this repository): a palette of distinct
// colours for chart series.
package com.cyteto.v20.chart;

import java.awt.Color;

public class NiceColors {

   private static final Color[] COLORS = {
      new Color( 0x4e79a7 ), new Color( 0xf28e2b ), new Color( 0xe15759 ), new Color( 0x76b7b2 ),
      new Color( 0x59a14f ), new Color( 0xedc948 ), new Color( 0xb07aa1 ), new Color( 0xff9da7 ),
      new Color( 0x9c755f ), new Color( 0xbab0ac )
   };

   public NiceColors() {
   }

   /** The colour of series index (repeating after the palette's end). */
   public static Color getColor( int index ) {
      return COLORS[Math.abs( index ) % COLORS.length];
   }
}
